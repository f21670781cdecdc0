/*
 * Shows the cropped bitmap and uploads it once to each receiver in CommonData's receiver list
 * through a SOAP call. saveFileUpload checks the receivers, then waits on a ReceiverIDGetter
 * callback before saving the bitmap as a TIFF at a fixed temp path and Base64-encoding it.
 * startUpload takes the head of receiverlist and builds the request on a worker thread; link is
 * posted back through mHandler after one second. processFinish removes the finished receiver and
 * repeats until the list is empty, then hands the generated file names to CommonData and closes
 * the activity. An empty result switches to the next server address in SCApplication's shared
 * state and retries.
 */
package me.pqpo.i_scan.ImageCropper;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import me.pqpo.i_scan.AdditionalFunctions.ReceiverIDGetter;
import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.Conn.ReceiverID.ObjectReceiverInfo;
import me.pqpo.i_scan.ImageHandleActivity;
import me.pqpo.i_scan.R;
import me.pqpo.i_scan.SharedPreferences.SharedPreferencesUtil;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.ImageFormatUtil;
import me.pqpo.i_scan.Util.TimeUtils;
import me.pqpo.i_scan.common.SCApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class CropedFragment extends Fragment implements ConnectionManager.AsyncResponse {
    private String TAG = "CropedFragment";

    private Context context;
    private RelativeLayout imgLayout;
    private ImageView imgCroped;
    private Bitmap bmpCroped;

    private File fileRoot;
    private File mFile;

    /**
     * Holds a private copy of the receiver IDs that still need the file; its head is the receiver
     * currently being uploaded to, and it shrinks by one per successful response.
     */
    private List<String> receiverlist;
    private ProgressDialog pDlg;
    private String mFileBase64;
    private String mFileName;
    private List<String> mFileNameList;

    private CommonData commonData;

    /**
     * Created in onResume, so an upload started before the first onResume finds it null; the
     * TreeMap keeps the SOAP parameters in key order.
     */
    private TreeMap<String, String> mSoapPropertyMap;

    private static final int FILE_UPLOAD = 1;
    /**
     * The no-argument Handler binds to the thread that runs onCreate, so work posted here from the
     * upload thread runs on that thread.
     */
    private Handler mHandler;

    public static CropedFragment newInstance(Bitmap bmp){
        CropedFragment fragment = new CropedFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("croped_bitmap", bmp);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        bmpCroped = getArguments().getParcelable("croped_bitmap");

        commonData =  CommonData.getInstance();

        mHandler = new Handler();

        prepareReceiverList();
    }

    /**
     * The receivers are copied so that removing finished ones does not change CommonData's list;
     * calling this again also clears the names collected so far.
     */
    private void prepareReceiverList(){
        receiverlist = new ArrayList<>();

        mFileNameList = new ArrayList<>();

        // 複製 m_receiverList 清單內容
        for(String receiverID:CommonData.getInstance().getmReceiverList()){
            receiverlist.add(receiverID);
        }

        Log.d(TAG, "==== onCreate ==== receiverlist size: " + receiverlist.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "==== onResume ====");

        mSoapPropertyMap = new TreeMap<>();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(context).inflate(R.layout.send_croped_fragment,container,false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findView();
    }

    private void findView() {
        imgLayout = getView().findViewById(R.id.imgLayout);
        imgCroped = getView().findViewById(R.id.imgCroped);


        // The same fixed name is reused for every upload, so each save overwrites the previous
        // temp TIFF; getFileSrrial also scans this directory.
        mFile =  new File(CommonData.getInstance().getmFilePath(), "z9001.z9001.20180123000000-0000.tif");

        imgCroped.setImageBitmap(bmpCroped);

    }

    public void deleteTempFile(){
        if(mFile.exists()){
            mFile.delete();
        }
    }

    /**
     * With no receivers it shows a toast, opens the receiver picker and returns false, so
     * saveFileUpload stops and the user has to start the upload again once receivers are chosen.
     */
    private boolean checkReceiverID(){
        if(CommonData.getInstance().getmReceiverList() == null || CommonData.getInstance().getmReceiverList().size() == 0){
            Toast.makeText(context, "還沒指定傳送者", Toast.LENGTH_SHORT).show();

            mHandler.post(new ReceiverIDGetter(context, true, new ReceiverIDGetter.DialogInterface() {
                @Override
                public void isShowDialog(boolean isShow, ArrayList<ObjectReceiverInfo> iDList) {

                    ImageHandleActivity hostActivity = (ImageHandleActivity) requireActivity();
                }
            }));

            return false;
        } else {
            prepareReceiverList();

            return true;
        }


    }

    /**
     * The host's dialog stays up until the ReceiverIDGetter callback; isShow false continues to
     * save and upload, while true only closes that dialog.
     */
    public void saveFileUpload(){
        if(checkReceiverID()){

            final ImageHandleActivity hostActivity = (ImageHandleActivity) requireActivity();
            hostActivity.showDialog();

            mHandler.post(new ReceiverIDGetter(context, false, new ReceiverIDGetter.DialogInterface() {
                @Override
                public void isShowDialog(boolean isShow, ArrayList<ObjectReceiverInfo> iDList) {

                    if (!isShow) {
                        hostActivity.cancelDialog();
                        showDialog();

                        // If the TIFF cannot be written, the progress dialog is dismissed and
                        // nothing is sent.
                        if (ImageFormatUtil.saveBitmap2Tiff(bmpCroped, mFile.getPath())) {

                            mFileBase64 = getStringFile(mFile);

                            startUpload();

                        } else {
                            if (pDlg.isShowing()) {
                                pDlg.dismiss();
                            }
                        }

                    } else {
                        hostActivity.cancelDialog();
                    }
                }
            }));
        }
    }

    // 顯示上傳中diolog
    public void showDialog() {
        pDlg = new ProgressDialog(context);
        pDlg.setTitle("檔案上傳中...");
        pDlg.setIndeterminate(true); // 設定為無限進度
        pDlg.setCancelable(false);
        pDlg.show();
    }

    /**
     * Writes the bitmap as JPEG at quality 100 and returns false when the file cannot be opened or
     * the stream fails to close.
     */
    private boolean saveBitmapToJPG(File file) {

        FileOutputStream out = null;
        boolean saved = false;

        try {
            out = new FileOutputStream(file);
            bmpCroped.compress(Bitmap.CompressFormat.JPEG, 100, out);

            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } finally {
            try {
                // 關閉 FileOutputStream
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return saved;
    }

    //開始上傳
    private void startUpload(){
        Log.d("iScan", "==== id ====: " + receiverlist.get(0));
        commonData.setStrReceiverID(receiverlist.get(0));
        commonData.setStrCCFromID(receiverlist.get(0));

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    OneFileUpload_M();
                } catch (Exception e) {
                    e.printStackTrace();
                    closeDialog();
                }
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    // 決定檔名
    public String decideFileName() {
        String strUUserID = commonData.getStrUUserID();
        String strReceiverID = commonData.getStrReceiverID();

        return strUUserID + "." + strReceiverID + "." + TimeUtils.getCurrentTime() + "-" + new DecimalFormat("0000").format(getFileSrrial(strUUserID, strReceiverID)) + ".tif";
    }

    // 上傳一個檔案
    private void OneFileUpload_M() {

        mFileName = decideFileName();

        mSoapPropertyMap.put("fs", mFileBase64);
        mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        mSoapPropertyMap.put("strDBName", "iScan_M");
        mSoapPropertyMap.put("strReceiverID", commonData.getStrReceiverID());
        mSoapPropertyMap.put("strUUserID", commonData.getStrUUserID());
        mSoapPropertyMap.put("fileName", mFileName);
        mSoapPropertyMap.put("strCCFromID", commonData.getStrCCFromID());

        // 延遲一秒後送出請求
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                link();
            }
        }, 1000);

    }

    /**
     * Streams the file through a NO_WRAP Base64 encoder into memory, giving one line with no
     * breaks. b64Out must be closed before toString so that the final block and its padding are
     * written. On an I/O error it returns an empty string or whatever was encoded before the
     * failure.
     */
    public String getStringFile(File f) {

        String fileBase64 = "";

        try {

            FileInputStream inputStream = new FileInputStream(f.getAbsolutePath());
            byte[] buffer = new byte[30 * 1024];
            int count;

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

            Base64OutputStream b64Out = new Base64OutputStream(byteOut, Base64.NO_WRAP);

            while ((count = inputStream.read(buffer)) != -1)
                b64Out.write(buffer, 0, count);

            inputStream.close();
            b64Out.close();
            fileBase64 = byteOut.toString();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }

        return fileBase64;
    }

    /**
     * The flag marks that an upload request is in flight until processFinish sees a non-empty
     * result; this fragment is passed as the callback.
     */
    private void link() {
        SCApplication.isRequestOneFileUpload2_M = true;

        ConnectionManager.getInstance(context).SoapRequest("api_upload_file", "OneFileUpload2_M", mSoapPropertyMap, CropedFragment.this);
    }

    @Override
    public void processFinish(String api, String methodName, String result) {

        // A non-empty result counts as a reply: the retry counter is reset and the response is
        // parsed. An empty result goes to the fallback-server path.
        if(!result.equals("")){

            SCApplication.requestCount = 0;

            SCApplication.isRequestOneFileUpload2_M = false;
            Log.d(TAG, "METHOD_NAME : " + "result ==== " + methodName + " : " + result);

            try {
                JSONObject oneFileUpload2_MResult = convertXml2Json(result);
                // If the unwrapped response lacks OneFileUpload2_MResult, get throws
                // JSONException; the current receiver is then not removed and no further upload is
                // started.
                Log.d("==== Web File Name ===", oneFileUpload2_MResult.get("OneFileUpload2_MResult").toString());

                mFileNameList.add(mFileName);

                SharedPreferencesUtil.saveSharedPreferenceData(context, "watermarker_date", new SimpleDateFormat("yyyyMMdd").format(new Date()));
                // The date and the CommonData serial are stored together, so later runs can tell
                // which day the saved serial belongs to.
                SharedPreferencesUtil.saveSharedPreferenceData(context, "watermarker_serial", new DecimalFormat("0000").format(commonData.getmTempWaterMarkerSerial()));

                //上傳完成，從receiverlist中移除
                receiverlist.remove(0);

                //如果receiverlist還有
                if (receiverlist.size() > 0) {
                    startUpload();
                }else{
                    closeDialog();
                    Toast.makeText(context, "上傳檔案成功", Toast.LENGTH_SHORT).show();
                    deleteTempFile();

                    //將mFileNameList傳到commonData
                    commonData.setmFileNameList(mFileNameList);

                    CropedFragment.this.getActivity().finish();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            closeDialog();
        } else if (changeIP()) {
            // The connection string is refreshed because changeIP rebuilt it for the new server
            // address.
            mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
            link();
        } else {
            closeDialog();
        }
    }

    /**
     * 切換備援IP
     */
    private boolean changeIP(){

        if(SCApplication.requestCount > 2){

            SCApplication.requestCount = 0;

            Toast.makeText(context, "伺服器無法連線，請聯絡廠商。", Toast.LENGTH_SHORT).show();

            return false;
        }

        String[] loginServerIPs = getResources().getStringArray(R.array.login_server_ip);

        //搜尋當前ip
        int currentIndex = linearSearch(loginServerIPs, SCApplication.serverIp);

        int backupIndex = currentIndex % loginServerIPs.length;

        if(backupIndex < loginServerIPs.length * 2){
            SCApplication.serverIp = loginServerIPs[(backupIndex + 1) % loginServerIPs.length];

            CommonData.DB_CONN_STR = "Data Source=" + SCApplication.serverIp + ";Initial Catalog=LHG;User Id=iScan;Password=YOUR_DB_PASSWORD;";

            SCApplication.requestCount++;

            return true;
        }

        return false;
    }

    /**
     * 尋找ip
     */
    private int linearSearch(String[] arrays, String value) {
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Assumes showDialog has already created pDlg.
     */
    private void closeDialog(){
        if (pDlg.isShowing()) {
            pDlg.cancel();
        }
    }

    @Override
    public void conntionError(String api, String methodName, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

        closeDialog();
    }

    // xml 轉 json
    private JSONObject convertXml2Json(String xml) {
        JSONObject xmlJSONObj = new JSONObject();
        try {
            xmlJSONObj = XML.toJSONObject(xml);
            xmlJSONObj = xmlJSONObj.getJSONObject("soap:Envelope").getJSONObject("soap:Body").getJSONObject("OneFileUpload2_MResponse");

        } catch (JSONException je) {
            Log.e("JSON exception", je.getMessage());
            je.printStackTrace();
        }
        return xmlJSONObj;
    }

    // 取得檔案編號/
    private int getFileSrrial(String strUUserID, String strReceiverID) {
        File directory = new File(CommonData.getInstance().getmFilePath());
        File[] listFiles = directory.listFiles();
        ArrayList<Integer> listFileNum = new ArrayList<>();
        for (File file : listFiles) { // 取得UUserID 與ReceiverID 相同的檔名
            String[] strSpot = file.getName().split("\\."); // 以"."作分隔
            if (strUUserID.endsWith(strSpot[0]) && strReceiverID.endsWith(strSpot[1])) {
                listFileNum.add((Integer.parseInt(file.getName().split("-")[1].split("\\.")[0])));
            }
        }
        if (listFileNum.size() == 0) {
            return 0;
        } else {
            int maxSe = Collections.max(listFileNum);
            return maxSe + 1;
        }
    }

    /**
     * Builds the path from mFileName, which OneFileUpload_M sets; it returns null only when the
     * I-SCAN-Local directory is missing and cannot be created.
     */
    public File getOutputMediaFile() {
        File mediaStorageDirPublic = new File(commonData.getmFilePath(), "I-SCAN-Local");
        // 確認是否存在
        if (!mediaStorageDirPublic.exists()) {
            // 目錄不存在就建立一個
            if (!mediaStorageDirPublic.mkdirs()) {
                // 如果建立失敗回傳null
                return null;
            }
        }
        // 以 mFileName 建立檔案
        File mediaFile = new File(mediaStorageDirPublic.getPath() + "/" + mFileName);

        Log.d(TAG, "getOutputMediaFile: " + mediaStorageDirPublic.getPath());

        return mediaFile;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
