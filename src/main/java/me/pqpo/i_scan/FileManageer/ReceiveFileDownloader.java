/*
 * Polls the server for files addressed to the current user that the recipient has not deleted, and
 * records any new ones in the local database. The context must be a TabMainPage: its timer is
 * paused at construction and in run, and the reply callbacks resume it. run sends the inbox select
 * and then an UpdateLastAliveDT call; both replies arrive in processFinish and are told apart by
 * METHOD_NAME. An empty reply moves to the next server address from resources and resends the same
 * method, up to three times in a row, before it gives up.
 */
package me.pqpo.i_scan.FileManageer;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.Conn.FileService.Obj;
import me.pqpo.i_scan.Conn.FileService.ServiceFileResp;
import me.pqpo.i_scan.DB.DBItemDAO;
import me.pqpo.i_scan.DB.FileItem;
import me.pqpo.i_scan.R;
import me.pqpo.i_scan.TabMainPage;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.common.SCApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

public class ReceiveFileDownloader implements Runnable, ConnectionManager.AsyncResponse {

    private String TAG = "ReceiveFileDownloader";
    private Context context;

    private Gson gson = new Gson();
    /**
     * One map is shared by every request from this instance; put overwrites keys of the same name,
     * but keys added by one call stay for later calls.
     */
    private TreeMap<String, String> mSoapPropertyMap;

    private List<Obj> dataList;
    private CommonData commonData;
    private int downloadCount=0;

    private DownloadFileFragment downloadFileFragment;
    private boolean mSetting;

    private DBItemDAO itemDAO;

    private List<String> mFileToPrintList;

    /**
     * The cast throws ClassCastException for any Context that is not a TabMainPage.
     */
    public ReceiveFileDownloader(Context context) {
        ((TabMainPage) context).pauseTimer();

        this.context = context;
        commonData = CommonData.getInstance();
        dataList = new ArrayList<>();
        itemDAO =new DBItemDAO(context);
        mSoapPropertyMap = new TreeMap<>();
        Log.d(TAG, "ReceiveFileDownloader: ");
        mFileToPrintList=new ArrayList<>();

    }

    @Override
    public void run() {
        Log.d(TAG, "run: ");
        ((TabMainPage) context).pauseTimer();

        // The two requests go out back to back without waiting, so the order of their replies in
        // processFinish is not fixed.
        startDownloadReceivedFile();
        updateLastAliveDT(CommonData.getInstance().getStrUUserID());
    }

    private void startDownloadReceivedFile() {
        //[收件夾]顯示尚未被取走(收取)的檔案清單(從網路)
        getFileInfoByUserId(CommonData.getInstance().getStrUUserID(),"0");

    }

    //[收件夾]顯示尚未被取走的檔案清單
    private void getFileInfoByUserId(String userId, String mFlag) {
        mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        // Selects only this user's rows that the recipient has not deleted, newest upload first;
        // the user ID is quote-escaped.
        String sql = "SELECT * FROM AttFileInfo WHERE " + "UserID='" + escapeSql(userId) + "' AND IsReceBeDel=0 ORDER BY UploadDateTime DESC";

        mSoapPropertyMap.put("strSQL", sql);
        ConnectionManager.getInstance(context).SoapRequest("api_upload_file", "MSQL_SelectData", mSoapPropertyMap, this);
    }

    private void updateDownloadFlag() {
        mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        String sql = String.format("UPDATE AttFileInfo SET IsBeDown=1 WHERE UserID='%s' AND IsBeDown=0", escapeSql(CommonData.getInstance().getStrUUserID()));
        mSoapPropertyMap.put("strSQL", sql);
        ConnectionManager.getInstance(context).SoapRequest("api_upload_file", "MSQL_ModifyData", mSoapPropertyMap, this);
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Adds strEmplID and a fixed database name to the shared map, which at this point still holds
     * the strSQL of the preceding select.
     */
    private void updateLastAliveDT(String emplId) {
        mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        mSoapPropertyMap.put("strEmplID", emplId);
        mSoapPropertyMap.put("strDBName", "iScan_M");
        ConnectionManager.getInstance(context).SoapRequest("api_upload_file", "UpdateLastAliveDT", mSoapPropertyMap, this);
    }

    @Override
    public void processFinish(String api,String METHOD_NAME, String result) {
        Log.d(TAG, "METHOD_NAME : result ==== " + METHOD_NAME + " : " + result);

        // An empty reply counts as a failed server: if changeIP picks another address, the new
        // connection string goes into the map and the same METHOD_NAME is resent with the map as
        // it stands; otherwise the timer resumes and the reply is dropped.
        if (result.equals("")) {
            if (changeIP()) {
                mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
                ConnectionManager.getInstance(context).SoapRequest("api_upload_file", METHOD_NAME, mSoapPropertyMap, this);
            } else {
                ((TabMainPage)context).resetTimer();
            }
            return;
        }

        // Any non-empty reply resets the shared attempt counter, so the next failure starts a
        // fresh rotation.
        SCApplication.requestCount = 0;

        switch (METHOD_NAME) {
            case "MSQL_SelectData": {
                Log.d(TAG, "processFinish: 取得要下載的清單");
                // convertXml2Json returns NO_DATA when any element on its expected path is
                // missing.
                String jsonStr = convertXml2Json(result);
                if(!jsonStr.equals("NO_DATA")) {
                    ServiceFileResp rest = gson.fromJson(jsonStr, ServiceFileResp.class);
                    dataList = rest.LHG;
                    if (dataList != null && dataList.size() > 0) {
                        // Rows whose PKey is already stored are skipped, so repeated polls add
                        // only new entries; the third page is refreshed whenever the reply held at
                        // least one row.
                        insertDataToDB();
                        ((TabMainPage)context).refreshPage3();
                    }
                }else{
                    Log.d(TAG,"processFinish: 目前沒有能顯示的檔案");
                }

            }
            break;
            case "MSQL_ModifyData": {
                Log.d(TAG,"processFinish: 更新flag");
            }
            break;



        }

        SCApplication.isSecondTime = false;
        ((TabMainPage)context).resetTimer();

    }
    /**
     * Uses the shared SCApplication.requestCount: with a count of 0, 1 or 2 it moves to the next
     * address, adds one and returns true; at 3 it resets the count to 0, shows a toast and returns
     * false, so one run of failures tries at most three more addresses.
     */
    private boolean changeIP() {
        //請求的次數超過3次
        if (SCApplication.requestCount > 2) {
            //重置請求次數
            SCApplication.requestCount = 0;
            Toast.makeText(context, "伺服器無法連線，請聯絡廠商。", Toast.LENGTH_SHORT).show();
            return false;
        }

        String[] serverIpArr = SCApplication.getInstance().getResources().getStringArray(R.array.login_server_ip);

        // An address not in the array gives -1, and -1 % mod stays -1 in Java, so (index + 1) %
        // mod is 0 and rotation restarts at the first entry; with three entries, index 2 gives (2
        // + 1) % 3 = 0 and wraps around.
        int searchIndex = linearSearch(serverIpArr, SCApplication.serverIp);
        int mod = serverIpArr.length;
        int index = searchIndex % mod;

        if (index < mod * 2) {
            SCApplication.serverIp = serverIpArr[(index + 1) % mod];
            // Rebuilds the shared connection string for the new address; processFinish copies it
            // into the map before it resends.
            CommonData.DB_CONN_STR = "Data Source=" + SCApplication.serverIp + ";Initial Catalog=LHG;User Id=iScan;Password=YOUR_DB_PASSWORD;";
            SCApplication.requestCount += 1;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns the first index whose entry equals serverIp, or -1 if none does; a null serverIp
     * never matches.
     */
    private int linearSearch(String[] ipArr, String serverIp) {

        int searchIndex = -1;
        for (int i = 0; i < ipArr.length; i++) {
            if (ipArr[i].equals(serverIp)) {
                searchIndex = i;
                break;
            }
        }

        return searchIndex;

    }


    /**
     * For each row whose PKey is not stored yet, builds a FileItem with the local path commonData
     * path + "/" + FileName and inserts it. FileSize is parsed as a float, so a non-numeric size
     * throws NumberFormatException and stops the loop partway; when the loop finishes the method
     * returns true.
     */
    private boolean insertDataToDB() {

        for (int i = 0; i < dataList.size(); i++) {
            if (itemDAO.isDataExist(dataList.get(i).getPKey())) {
                //pkey存在DB中不重新加入
            } else {
                //要下載的item加入DB
                String filePath = commonData.getmFilePath() + "/" + dataList.get(i).FileName;
                FileItem item = new FileItem();
                item.setPKey(dataList.get(i).PKey);
                item.setUserID(dataList.get(i).UserID);
                item.setUpLoadUserID(dataList.get(i).UpLoadUserID);
                item.setFileName(dataList.get(i).FileName);
                item.setFullPath(filePath);
                item.setFileSize(Float.parseFloat(dataList.get(i).FileSize));
                item.setUploadDate(dataList.get(i).UploadDate);
                item.setUploadDateTime(dataList.get(i).UploadDateTime);
                item.setWebPath(dataList.get(i).WebPath);
                item.setIsBedown(dataList.get(i).IsBeDown);
                itemDAO.insert(item);
                Log.d(TAG, "==== 新增要接收文件資料進DB ====" + " pkey: " + dataList.get(i).PKey);
            }
        }

        return true;
    }



    @Override
    public void conntionError(String api,String METHOD_NAME, String error) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        ((TabMainPage)context).resetTimer();
    }

    /**
     * Parses the SOAP XML with org.json and walks Envelope, Body, MSQL_SelectDataResponse,
     * MSQL_SelectDataResult, diffgram and DocumentElement; if any step fails it returns the
     * NO_DATA marker instead of JSON.
     */
    private String convertXml2Json(String result) {
        JSONObject jsonObj = null;
        try {
            jsonObj = XML.toJSONObject(result);
            jsonObj = jsonObj
                    .getJSONObject("soap:Envelope")
                    .getJSONObject("soap:Body")
                    .getJSONObject("MSQL_SelectDataResponse")
                    .getJSONObject("MSQL_SelectDataResult")
                    .getJSONObject("diffgr:diffgram")
                    .getJSONObject("DocumentElement");
        } catch (JSONException e) {
            Log.e("JSON exception 沒有值", e.getMessage());
            return "NO_DATA";
        }

        try {
            // XML.toJSONObject makes one LHG element into an object and several into an array; the
            // single object is wrapped in a one-element array so Gson always reads LHG as a list.
            // If LHG is absent the exception is only printed and the element is returned
            // unchanged.
            Object json = new JSONTokener(jsonObj.get("LHG").toString()).nextValue();
            if (json instanceof JSONObject) {
                Log.d(TAG, "JSONObject " + "");
                JSONArray jArr = new JSONArray();
                jArr.put(json);
                jsonObj = jsonObj.put("LHG", jArr);
            } else if (json instanceof JSONArray) {
                Log.d(TAG, "JSONArray " + "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("JSON", jsonObj.toString());
        return jsonObj.toString();
    }
}
