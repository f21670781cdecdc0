/*
 * Lists the current user's received files from the local database. It lets the user tick rows for
 * deletion and opens a full-screen preview for a tapped row, fetching the file first when it is
 * not yet on disk. Deletion runs as a chain: each ticked key is marked on the server by one SOAP
 * update at a time through processFinish, and once the key list is empty the local files and
 * database rows are removed. A missing file is fetched either by a SOAP call that returns base64
 * content or by a FileDownloader HTTP queue, chosen by where the configured server IP sits in the
 * login_server_ip resource array. Row listeners, SOAP callbacks and the download listener share
 * mPreviewFilePkey and the two delete lists, and onResume doubles as the list refresh.
 */
package me.pqpo.i_scan.FileManageer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import me.pqpo.i_scan.Base.BaseFragment;
import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.Conn.FileService.Obj;
import me.pqpo.i_scan.DB.DBItemDAO;
import me.pqpo.i_scan.DB.FileItem;
import me.pqpo.i_scan.R;
import me.pqpo.i_scan.TabMainPage;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.ImageFormatUtil;
import me.pqpo.i_scan.common.SCApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

public class DownloadFileFragment extends BaseFragment implements ConnectionManager.AsyncResponse{

    private List<String> mDownloadedFile;
    /**
     * File names of ticked rows, kept in step with mFileToDelKeyList by the checkbox listener;
     * emptied only after the local delete.
     */
    private List<String> mFileToDeleteList;
    /**
     * Server keys of ticked rows, consumed from the front with one key removed per SOAP response,
     * so only processFinish empties it.
     */
    private List<String> mFileToDelKeyList;
    /**
     * Key of the row last tapped; it is set before the preview or download starts so the
     * download-completed callback can hand it to the preview dialog.
     */
    private String mPreviewFilePkey;
    private static String FALSE = "0";
    private LinearLayout layoutMain;

    private DBItemDAO itemDAO;
    private String mFilePath;
    private String TAG = DownloadFileFragment.class.getSimpleName();
    private Context context;
    private Button btnDeleteDowloadedFile;
    private ListView lvNeedDownload;
    private List<Obj> dataList;
    private TreeMap<String, String> mSoapPropertyMap;
    private Gson gson = new Gson();
    /**
     * 從共用資料類別工具中取得檔案路徑、userUID
     */
    private CommonData commonData;
    private String mUserID;

    private DownloadFilePreviewDialog mDownloadFilePreviewDialog;

    private String TRUE = "1";

    public static DownloadFileFragment newInstance() {
        Log.d("DownloadFileFragment", "newInstance: ");
        return new DownloadFileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "==== onCreate ====");
        // Activity cached for inflating, database access, toasts and the casts to TabMainPage;
        // views and callbacks rely on onCreate having set it first.
        context = getActivity();
        commonData = CommonData.getInstance();
        itemDAO = new DBItemDAO(context);
        mSoapPropertyMap = new TreeMap<>();
        dataList = new ArrayList<>();
        mFileToDeleteList = new ArrayList<>();
        mFileToDelKeyList = new ArrayList<>();
        /**
         * 開始下載資料初始化
         */
        FileDownloader.setup(context);
        // The downloader library is initialised before any task is queued, and a
        // ReceiveFileDownloader is then posted to run 600 ms later.
        mHandler.postDelayed(new ReceiveFileDownloader(context) , 600L);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "==== onResume ====");
        // Skips the reload until findView has bound the list view; deleteDownloadedFile, the
        // download error callback and the preview dismiss listeners call onResume directly as a
        // refresh.
        if (lvNeedDownload != null) {
            setAdapter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity saved in onCreate; attachToRoot is false because the fragment
        // manager attaches the returned view itself.
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View view =  mLayoutInflater.inflate(R.layout.file_download_fragment, container, false);
        return view;
    }

    /**
     * 在Fragment将View建立好之后
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
    }

    private void findView() {
        lvNeedDownload = (ListView) getView().findViewById(R.id.lvNeedDownload);
        layoutMain = (LinearLayout)getView().findViewById(R.id.frag_main);
        btnDeleteDowloadedFile = (Button) getView().findViewById(R.id.btnDeleteDowloadedFile);
        /**
         * 取得檔案路徑、userUID
         */
        mFilePath = commonData.getmFilePath();
        // mUserID is read once here, while setAdapter asks CommonData for the user ID on every
        // refresh.
        mUserID = commonData.getStrUUserID();

        btnDeleteDowloadedFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server is updated first; the local files are deleted only after every ticked
                // key has had a response.
                MSQL_DeleteDownloaded();
            }
        });

        setAdapter();
    }

    private void setAdapter() {
        Log.d(TAG, "setAdapter: commonData.getStrUUserID() " + commonData.getStrUUserID());
        /**
         * 從db 依照userID 取得資料
         */
        List<FileItem> itemList = itemDAO.getListByUserId(commonData.getStrUUserID());
        // A null or empty result clears the list and hides the bulk delete button, so that button
        // shows only when there are rows.
        if (itemList != null && itemList.size() > 0) {
            Log.d(TAG, "setAdapter size : " + itemList.size());
            /**
             * 僅將List 改為遞減
             */
            Collections.reverse(itemList);
            /**
             * 總刪除按鈕
             */
            btnDeleteDowloadedFile.setVisibility(View.VISIBLE);
            // The adapter keeps this reversed list as is, so rows appear in the reverse of the
            // DAO's order; DAO order A, B, C shows C, B, A.
            mListAdapter mAdapter = new mListAdapter(itemList, context);
            lvNeedDownload.setAdapter(mAdapter);
        } else {
            lvNeedDownload.setAdapter(null);
            btnDeleteDowloadedFile.setVisibility(View.GONE);
        }
    }

    private void deleteDownloadedFile() {
        String filePath = commonData.getmFilePath();
        if (mFileToDeleteList != null && mFileToDeleteList.size() > 0) {
            // Each selected name is resolved in the download folder. Its database row is removed
            // even when the file is missing or resolves outside the folder.
            for (String fileName : mFileToDeleteList) {
                Log.d(TAG, "==== 勾起來要刪除的 FileName ====: " + fileName);
                File file = new File(filePath, fileName);
                if (isInsideFolder(filePath, file) && file.exists()) {
                    Log.d(TAG, "==== 檔案存在 ==== 刪除成功： " + file.delete());
                }
                itemDAO.deleteByFileName(fileName);
            }
            // Clearing before the refresh makes the rebuilt rows show unchecked, because getView
            // reads each checkbox state from this list.
            mFileToDeleteList.clear();
            onResume();
            Toast.makeText(context, "檔案已刪除", Toast.LENGTH_SHORT).show();
        } else {
            // Reached when nothing is ticked, because the key chain falls through to here with
            // both lists empty.
            Toast.makeText(context, "請先選擇檔案", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 勾起來要要刪除的需先於 sql 資料表變更 IsReceBeDel
     */
    private void MSQL_DeleteDownloaded() {
        // Recursive chain: each call sends one UPDATE for the head key, and processFinish removes
        // that key and calls back here. An empty list falls through to the local delete. With keys
        // k1, k2 the order is UPDATE k1, response, UPDATE k2, response, deleteDownloadedFile. A
        // connection error ends the chain with the remaining keys still queued.
        if (mFileToDelKeyList != null && mFileToDelKeyList.size() > 0) {
            TreeMap<String, String> mSoapPropertyMap = new TreeMap<>();
            mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
            // 單引號跳脫，避免 PKey 內容改變 SQL 語意
            String strSQL = String.format("UPDATE AttFileInfo SET IsReceBeDel=1 WHERE PKey='%s'",
                    String.valueOf(mFileToDelKeyList.get(0)).replace("'", "''"));
            // With the quote doubling, a key a'b becomes the literal 'a''b', so the WHERE clause
            // still compares one whole string.
            mSoapPropertyMap.put("strSQL", strSQL);
            // The update goes out through the MSQL_SelectData method, with this fragment receiving
            // the result.
            ConnectionManager.getInstance(context).SoapRequest("api_change_pwd", "MSQL_SelectData",mSoapPropertyMap, this);
        } else {
            deleteDownloadedFile();
        }
    }

    @Override
    public void processFinish(String api, String METHOD_NAME, String DataString) {
        Log.d(TAG, "METHOD_NAME : result ==== " + METHOD_NAME + " : " + DataString);
        // Any response counts as done, whatever DataString holds, and advances the chain. With no
        // key pending, a response changes nothing.
        if (mFileToDelKeyList.size() > 0) {
            mFileToDelKeyList.remove(0);
            MSQL_DeleteDownloaded();
        }
    }

    @Override
    public void conntionError(String api, String METHOD_NAME,String message) {
        // Shows the message; the key list is left unchanged.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        Log.d(TAG, "conntionError : result ==== " + METHOD_NAME + " : " + message);
    }

    /**
     * 將 SOAP 回傳的 XML 轉為 JSON 字串，LHG 一律轉為陣列
     */
    private String convertXml2Json(String strXml) {
        JSONObject jsonObject = null;
        try {
            /**
             * 將xml字串轉換為標準json格式(数据量大时耗性能)
             */
            jsonObject = XML.toJSONObject(strXml);
            // Each getJSONObject throws JSONException when its level is absent; the exception is
            // only logged and the method goes on.
            jsonObject = jsonObject
                .getJSONObject("soap:Envelope")
                .getJSONObject("soap:Body")
                .getJSONObject("MSQL_SelectDataResponse")
                .getJSONObject("MSQL_SelectDataResult")
                .getJSONObject("diffgr:diffgram")
                .getJSONObject("DocumentElement");
        } catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            e.printStackTrace();
        }

        try {
            // Re-tokenises LHG to tell one row (an object) from several (an array); a single row
            // is wrapped so that LHG is an array either way.
            Object json = new JSONTokener(jsonObject.get("LHG").toString()).nextValue();
            if (json instanceof JSONObject) {
                Log.d(TAG, "JSONObject ");
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(json);
                jsonObject = jsonObject.put("LHG", jsonArray);
            } else if(json instanceof JSONArray){
                Log.d(TAG, "JSONArray ");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("JSON", jsonObject.toString());
        return jsonObject.toString();
    }


    // region ================== 檔案下載器 ==================
    private void fileDownloader(FileItem item) {
        /**
         * queueTarget -> 下载过程
         */
        final FileDownloadQueueSet queueSet = new FileDownloadQueueSet(queueTarget);
        final List<BaseDownloadTask> tasks = new ArrayList<>();
        String webPathUrl = "http://" + SCApplication.serverIp + item.getWebPath();
        /**
         * 下載路徑
         */
        String downLoadPath = commonData.getmFilePath()+"/"+item.getFileName();
        // A name that resolves outside the download folder, such as one with ../, is refused
        // before any task exists, and the loading dialog is closed.
        if (!isInsideFolder(commonData.getmFilePath(), new File(downLoadPath))) {
            closeLoadingDialog();
            Toast.makeText(context, "檔案不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a missing file gets a task, and only then is the item recorded as the file to
        // print; an existing file leaves the task list empty.
        if (! new File(downLoadPath).exists()) {
            final BaseDownloadTask task = FileDownloader.getImpl().create(webPathUrl)
                    .setPath(downLoadPath);
            tasks.add(task);
            commonData.setmFileToPrint(item);
        }

        // 禁用progress的回调频率设置
        queueSet.disableCallbackProgressTimes();
        // A failed task is retried once before error is called.
        queueSet.setAutoRetryTimes(1);

        Log.d(TAG, "==== 并行执行该任务队列 ====");
        // All tasks start together, with queueTarget receiving the callbacks for each of them.
        queueSet.downloadTogether(tasks);
        // TabMainPage's timer is paused after the start; completed and error both reset it.
        queueSet.start();
        ((TabMainPage)context).pauseTimer();
    }

    /**
     * Both paths are resolved canonically, so .. segments and links are followed, and the file
     * must then start with the folder plus a trailing separator. Folder /data/scan accepts
     * /data/scan/a.jpg but rejects /data/scan/../a.jpg (canonical /data/a.jpg) and
     * /data/scan2/a.jpg, which a bare prefix test would accept. An IOException gives false.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder + File.separator).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One listener serves every queued task; only completed and error change state, and the other
     * callbacks just log.
     */
    final FileDownloadListener queueTarget = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.d(TAG, "==== pending ====");
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.d(TAG, "==== progress ====");
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Closes the loading dialog from the row tap, then restarts the timer and triggers
            // TabMainPage's auto print before the preview.
            closeLoadingDialog();
            Log.d(TAG, "==== completed getFilename ====: " + task.getFilename());
            Log.d(TAG, "==== 加入待印列表 ====: ");
            /**
             * 取得待印文件就啟動 timer
             */
            ((TabMainPage)context).resetTimer();
            ((TabMainPage)context).autoPrint();
            /**
             * 取得待印文件、並且開始預覽
             */
            mDownloadFilePreviewDialog = new DownloadFilePreviewDialog(context, task.getFilename(), mPreviewFilePkey);
            mDownloadFilePreviewDialog.show();
            mDownloadFilePreviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The preview dialog sets this flag after a delete; clearing it before the
                    // reload stops a later dismiss from reloading again.
                    if(commonData.isNeedRefresh()){
                        Log.d(TAG, "onDismiss: 更新畫面");
                        commonData.setNeedRefresh(false);
                        onResume();
                    }
                }
            });
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.d(TAG, "==== paused ====");
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            // Closes loading, clears the file to print, restarts the timer and drops the database
            // row whose file could not be fetched; the reload then removes that row from the list.
            closeLoadingDialog();
            commonData.setmFileToPrint(null);
            ((TabMainPage)context).resetTimer();
            ((TabMainPage)context).autoPrint();
            itemDAO.deleteByFileName(task.getFilename());
            Toast.makeText(context, "檔案不存在", Toast.LENGTH_SHORT).show();
            onResume();
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            Log.d(TAG, "==== warn ====");
        }
    };
    //endregion =======================================


    class mListAdapter extends BaseAdapter {
        /**
         * The reversed list from setAdapter; getItemId returns the position itself.
         */
        private List<FileItem> mList;
        private Context context;
        private LayoutInflater inflater;

        public mListAdapter(List<FileItem> mList, Context context) {
            this.mList = mList;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public FileItem getItem(int i) {
            Log.d(TAG, "getItem: " + mList.get(i).getFileName());
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ListViewHolder listViewHolder = null;
            // A new row view is inflated only when no recycled view is given; otherwise its cached
            // holder is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_info_row,null) ;
                listViewHolder = new ListViewHolder(convertView);
                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (ListViewHolder)convertView.getTag();
            }

            listViewHolder.tvFileTime.setText(getItem(position).getUploadDateTime());
            String uploader = String.format(getString(R.string.uploader), getItem(position).getUpLoadUserID());
            listViewHolder.tvFileUploader.setText(uploader);

            // The listener is detached before setChecked, because a recycled view still carries
            // the previous row's listener, which would add or remove that row's name and key when
            // the state is restored.
            listViewHolder.cbDFSelectToDelete.setOnCheckedChangeListener(null);
            // Ticks are derived from mFileToDeleteList, so they survive scrolling and refreshes
            // until that list is cleared.
            listViewHolder.cbDFSelectToDelete.setChecked(mFileToDeleteList.contains(getItem(position).getFileName()));
            listViewHolder.cbDFSelectToDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Name and key are added and removed together so both lists keep the same
                    // length; remove(Object) drops the first equal entry.
                    if (b) {
                        mFileToDeleteList.add(getItem(position).getFileName());
                        mFileToDelKeyList.add(getItem(position).getPKey());
                    } else {
                        mFileToDeleteList.remove(getItem(position).getFileName());
                        mFileToDelKeyList.remove(getItem(position).getPKey());
                    }
                }
            });

            listViewHolder.layoutReceiveRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    /**
                     * 如果檔案不存在就去做下載
                     */
                    String filePath = CommonData.getInstance().getmFilePath();
                    File file = new File(filePath, getItem(position).getFileName());
                    // The key is saved before branching so that the direct preview and both
                    // download paths use the row that was tapped.
                    mPreviewFilePkey = getItem(position).getPKey();
                    if (file.exists()) {
                        mDownloadFilePreviewDialog = new DownloadFilePreviewDialog(context, getItem(position).getFileName(), mPreviewFilePkey);
                        mDownloadFilePreviewDialog.show();
                        mDownloadFilePreviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if(commonData.isNeedRefresh()){
                                    Log.d(TAG, "onDismiss: 更新畫面");
                                    commonData.setNeedRefresh(false);
                                    onResume();
                                }
                            }
                        });
                    } else {
                        Log.d(TAG, "檔案不存在: 開始下載");
                        // This loading dialog is closed by queueTarget on the HTTP path, or by the
                        // SOAP callbacks and the preview dismissal on the SOAP path.
                        showLoadingDialog();
                        /**
                         * 開始下載檔案前流程
                         */
                        readyFileDownloader(getItem(position));
                    }
                }

                /**
                 * 逐一比對取得 SCApplication.serverIp 在陣列中的索引
                 * @param arrayIP 伺服端的 IP (字串陣列) login_server_ip
                 * @param strTarget 設定的伺服端的 IP SCApplication.serverIp
                 * @return 索引，找不到時為 -1
                 */
                private int linearSearch(String[] arrayIP, String strTarget) {
                    // Returns the first index whose entry equals the target exactly; a target at
                    // position 2 gives 2, an absent one gives -1.
                    for (int i = 0; i < arrayIP.length; i++) {
                        if (arrayIP[i].equals(strTarget)) {
                            return i;
                        }
                    }
                    return -1;
                }

                /**
                 * @param intArray 新主機在陣列中的索引
                 * @param key 從伺服端的 IP 找到索引值 SCApplication.serverIp
                 * @return key 是否在 intArray 中
                 */
                private boolean isNewIP(int[] intArray, int key) {
                    // Plain membership test; the -1 from a failed search is not in the array
                    // passed by readyFileDownloader.
                    for(int i: intArray) {
                        if (i == key) {
                            return true;
                        }
                    }
                    return false;
                }


                /**
                 * 在啟動檔案下載之前流程
                 */
                private void readyFileDownloader (FileItem fileItem) {
                    /**
                     * 搜尋該IP 在陣列之第幾個
                     */
                    String[] loginServerIP = getResources().getStringArray(R.array.login_server_ip);
                    // The index is looked up again on every tap, so a change to the server IP
                    // takes effect on the next download.
                    int bringIndex = linearSearch(loginServerIP, SCApplication.serverIp);
                    /**
                     * 是否為新主機
                     */
                    boolean isNewIP = isNewIP(new int[]{ 0, 1, 2, 3, 4, 5 , 6 ,7 } , bringIndex);

                    // Indexes 0 to 7 of login_server_ip take the SOAP path, while a later index or
                    // an IP missing from the array (-1) takes the HTTP downloader; an IP at index
                    // 3 goes to SOAP, one at index 9 to fileDownloader.
                    if (isNewIP) {
                        /**
                         * 新主機改用 SOAP 取得檔案
                         */
                        startNewFileDownloader();

                    } else {
                        /**
                         * 舊的資料下載方法
                         */
                        fileDownloader(fileItem);
                    }
                }

                private void startNewFileDownloader() {
                    // 準備呼叫 SoapRequest
                    TreeMap<String, String> mSoapPropertyMap = new TreeMap<>();
                    // Only the row's web path is sent; OneFileDownLoad_M answers with the file
                    // content as base64 inside SOAP XML.
                    mSoapPropertyMap.put("WebPath", getItem(position).getWebPath());
                    ConnectionManager.getInstance(context).SoapRequest(
                            "", "OneFileDownLoad_M", mSoapPropertyMap,
                            new ConnectionManager.AsyncResponse() {
                                @Override
                                public void processFinish(String api, String METHOD_NAME, String DataString) {
                                    // On success the preview opens with the loading dialog still
                                    // up behind it; on failure loading is closed with no message.
                                    if (decoderBase64SaveFile(DataString)) {
                                        showDownloadFilePreviewDialog();
                                    } else {
                                        closeLoadingDialog();
                                    }
                                }

                                @Override
                                public void conntionError(String api, String METHOD_NAME, String message) {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                    closeLoadingDialog();
                                }
                            }
                    );
                }

                /**
                 * json 解析，取得 base64 進行解碼
                 */
                private boolean decoderBase64SaveFile(String strXml) {
                    String base64 = "";
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = XML.toJSONObject(strXml);
                        jsonObject = jsonObject
                                .getJSONObject("soap:Envelope")
                                .getJSONObject("soap:Body")
                                .getJSONObject("OneFileDownLoad_MResponse");
                        // A missing envelope level throws before anything is written, and the
                        // method returns false.
                        base64 = jsonObject.get("OneFileDownLoad_MResult").toString();
                    } catch (JSONException e) {
                        Log.e("JSON exception", e.toString());
                        e.printStackTrace();
                        return false;
                    }
                    // 取得本機存檔的路徑
                    String filePath = commonData.getmFilePath() + "/" + getItem(position).getFileName();
                    // The same folder check as the HTTP path, applied before the decoded bytes are
                    // written.
                    if (!isInsideFolder(commonData.getmFilePath(), new File(filePath))) {
                        return false;
                    }
                    try {
                        // Any exception while decoding or writing returns false, so no preview
                        // opens for a partial file.
                        ImageFormatUtil.decoderBase64SaveFile(base64,filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

                private void showDownloadFilePreviewDialog() {
                    mDownloadFilePreviewDialog = new DownloadFilePreviewDialog(context, getItem(position).getFileName(), mPreviewFilePkey);
                    mDownloadFilePreviewDialog.show();
                    mDownloadFilePreviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // On this path the loading dialog stays behind the preview and closes
                            // 200 ms after the preview is dismissed; this listener does not check
                            // the refresh flag.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    closeLoadingDialog();
                                }
                            }, 200L);
                        }
                    });
                }

            });
            return convertView;
        }

        /**
         * Caches a row's child views so that getView looks each one up only when the row is first
         * inflated.
         */
        class ListViewHolder{
            CheckBox cbDFSelectToDelete;
            TextView tvFileTime;
            TextView tvFileUploader;
            LinearLayout layoutReceiveRow;

            ListViewHolder(View view){
                layoutReceiveRow = (LinearLayout)view.findViewById(R.id.layoutReceiveRow);
                tvFileTime = (TextView)view.findViewById(R.id.tvFileTime);
                tvFileUploader = (TextView)view.findViewById(R.id.tvFileUploader);
                cbDFSelectToDelete = (CheckBox)view.findViewById(R.id.cbDFSelectToDelete);
            }
        }
    }
}
