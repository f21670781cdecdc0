/*
 * Lists the files the current user has uploaded, lets the user tick rows to delete them, and opens
 * a preview of a row's file, downloading it first when it is not on the device. getData reads rows
 * from the local database on the fragment's handler and rebuilds the adapter, and onResume and
 * most flows call it again after any change. Deletion is a chain: one SOAP update per ticked key,
 * each started from the previous reply, then local file and row removal once the key list is
 * empty. Missing files are fetched one of two ways: a SOAP call that returns Base64 content, or a
 * plain HTTP download through FileDownloader whose listener opens the preview when the download
 * completes.
 */
package me.pqpo.i_scan.FileManageer;

import android.app.Activity;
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

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import me.pqpo.i_scan.Base.BaseFragment;
import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.DB.DBItemDAO;
import me.pqpo.i_scan.DB.FileItem;
import me.pqpo.i_scan.R;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.ImageFormatUtil;
import me.pqpo.i_scan.common.SCApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * The fragment is itself the SOAP callback only for the delete-marking requests; the Base64
 * download passes its own anonymous callback, so processFinish here always advances the delete
 * chain.
 */
public class UploadRecordFragment extends BaseFragment implements ConnectionManager.AsyncResponse {
    private String      TAG = "UploadRecordFragment";
    private CommonData  commonData;
    private UploadRecordListAdapter   adapter;

    /**
     * Rows for the current upload user in reverse of the order the DAO returns them; the adapter
     * reads it by position, so it must not change while the adapter is attached.
     */
    private List<FileItem>  mUploadRecordList;
    /**
     * File names and primary keys of ticked rows, kept as two parallel lists that the checkbox
     * listener fills together; getData replaces both with empty lists, which clears any selection.
     */
    private List<String>    mFileToDeleteList;
    private List<String>    mFileToDelKeyList;

    // widget
    private ListView    lvUploadRecord;
    private Button      btnDeleteUploadedFile;

    private DBItemDAO itemDAO;
    private FilePreviewDialog mFilePreviewDialog;

    private String mFilePath;
    /**
     * Key of the row clicked last; the download-completed callback reads it later, so a second
     * click before a download finishes changes which key that preview gets.
     */
    private String mPreviewFilePkey;


    public UploadRecordFragment() { }
    public static UploadRecordFragment newInstance() {
        UploadRecordFragment mFragment = new UploadRecordFragment();
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "==== onCreate ====");

        commonData = CommonData.getInstance();
        itemDAO = new DBItemDAO(context);

        // Must run before fileDownloader calls FileDownloader.getImpl().create, or the download
        // engine has no context.
        FileDownloader.setup(context);
    } // onCreate

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    } // onPause

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(context).inflate(R.layout.upload_record_fragment, container, false);
    } // onCreateView

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "==== onResume ====");
        // The inherited handler runs the delayed database read; without it no refresh happens and
        // the list keeps its old contents.
        if (mHandler != null) {
            getData();
        }
    } // onResume

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "==== onViewCreated ====");
        findView();
    } // onViewCreated

    private void findView() {
        lvUploadRecord = (ListView) getView().findViewById(R.id.lvUploadRecord);
        btnDeleteUploadedFile   = (Button)getView().findViewById(R.id.btnDeleteUploadedFile);
        btnDeleteUploadedFile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MSQL_DeleteUploaded();
            } // onClick
        });
    } // findView

    /** 從 db 拿資料 */
    private void getData() {
        // The read runs one second after the call on the handler's thread; every refresh path,
        // including after deletion, shows new data only after this delay.
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                mUploadRecordList = itemDAO.getListByUploadUserId(commonData.getStrUUserID());
                Log.d(TAG, "=== mUploadRecordList.size === " + mUploadRecordList.size());

                // Only a non-empty result gets a new adapter and fresh selection lists; an empty
                // one detaches the adapter and hides the delete button, leaving the old selection
                // lists as they were.
                if (mUploadRecordList != null && mUploadRecordList.size() > 0) {
                    mFileToDeleteList = new ArrayList<>();
                    mFileToDelKeyList = new ArrayList<>();

                    // Reverses in place, so the DAO's last row becomes position 0; for rows A,B,C
                    // the list shows C,B,A.
                    Collections.reverse(mUploadRecordList);

                    adapter = new UploadRecordListAdapter();
                    lvUploadRecord.setAdapter(adapter);
                    btnDeleteUploadedFile.setVisibility(View.VISIBLE);
                } else {
                    lvUploadRecord.setAdapter(null);
                    btnDeleteUploadedFile.setVisibility(View.GONE);
                }
            } // run
        }, 1000);
    } // getData

    private void MSQL_DeleteUploaded() {

        // Sends one request for the head of the key list; processFinish removes that head and
        // calls back here, so keys A then B give request A, reply, request B, reply, and only then
        // the local deletion.
        if (mFileToDelKeyList != null && mFileToDelKeyList.size() > 0) {
            TreeMap<String, String> paraMap = new TreeMap<>();
            // Any single quote in the key is doubled before formatting, so a key a'b is sent as
            // a''b inside the quoted literal.
            String pKey = mFileToDelKeyList.get(0);
            paraMap.put("strConnStr", CommonData.DB_CONN_STR);
            // 單引號跳脫，避免 SQL 語句被截斷或改寫
            paraMap.put("strSQL", String.format("UPDATE AttFileInfo SET IsPostBeDel=1 WHERE PKey='%s'", pKey == null ? null : pKey.replace("'", "''")));
            ConnectionManager.getInstance(context).SoapRequest("api_change_pwd", "MSQL_SelectData", paraMap, this/*接收result*/);
            // in processFinish
        } else {
            // Reached when no keys remain or none were ticked; deleteUploadedFile itself shows the
            // "select first" message when the file-name list is empty too.
            deleteUploadedFile();
        }
    } // MSQL_DeleteUploaded

    @Override
    public void processFinish(String APIType, String methodName, String strData) {
        Log.d(TAG, "processFinish : result ==== " + methodName + " : " + strData);
        // Removing the head before recursing is what ends the chain; the reply body is only logged
        // and not checked, so a server-side failure still moves on to the next key.
        if (mFileToDelKeyList.size() > 0) {
            mFileToDelKeyList.remove(0);
            MSQL_DeleteUploaded();
        }
    } // processFinish

    @Override
    public void conntionError(String APIType, String methodName, String httpErr) {
        Log.d(TAG, "conntionError : result ==== " + methodName + " : " + httpErr);
        // A connection error only shows a toast; the chain stops with the failed key still at the
        // head, and the local files and rows are not deleted.
        Toast.makeText(context, httpErr, Toast.LENGTH_SHORT).show();
    } // conntionError

    private void deleteUploadedFile() {
        String fileName;
        String filePath = commonData.getmFilePath();

        if (mFileToDeleteList != null && mFileToDeleteList.size() > 0) {

            // Each ticked name is resolved against the common file directory, so a name not
            // present there is skipped for the file but still removed from the database.
            for (String fileNamepKey : mFileToDeleteList) {
                fileName = fileNamepKey;
                Log.d(TAG, "==== 勾起來要刪除的 FileName ====: " + fileName);

                File file = new File(filePath, fileName);

                if (file.exists()) {
                    Log.d(TAG, "==== 檔案存在 ==== 刪除成功： " + file.delete());
                }

                // The database row goes whether or not the file existed or file.delete() returned
                // true.
                itemDAO.deleteByFileName(fileName);
            }

            // 重新整理列表
            onResume();
            Toast.makeText(context, "檔案已刪除", Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(context, "請先選擇檔案", Toast.LENGTH_SHORT).show();
        }
    } // deleteUploadedFile

    /** adapter */
    class UploadRecordListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public UploadRecordListAdapter() {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Count and items come straight from mUploadRecordList, so getData always swaps in a new
         * adapter instead of mutating the list under this one.
         */
        @Override public int getCount() { return mUploadRecordList.size(); }

        @Override public FileItem getItem(int position) { return mUploadRecordList.get(position); }

        @Override public long getItemId(int position) { return position; }

        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            final ListViewHolder holder;
            // Standard view recycling: a new row view gets its holder stored as tag, and a reused
            // one gets it back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.upload_record_row, null);
                holder = new ListViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder)convertView.getTag();
            }

            holder.tvUploadDateTime.setText(getItem(position).getUploadDateTime());

            String uploadUserId = String.format(getString(R.string.receiver), getItem(position).getUserID());

            holder.tvUploadUserID.setText(uploadUserId);
            holder.cbSelectToDelete.setVisibility(View.VISIBLE);
            // Detaching the old listener first stops setChecked from firing it; otherwise
            // restoring a recycled row's state would add its name and key to the selection lists a
            // second time.
            holder.cbSelectToDelete.setOnCheckedChangeListener(null);
            holder.cbSelectToDelete.setChecked(mFileToDeleteList.contains(getItem(position).getFileName()));
            holder.cbSelectToDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The name and key are added and removed together so the two lists stay
                        // the same length; remove drops only the first equal entry.
                        mFileToDeleteList.add(getItem(position).getFileName());
                        mFileToDelKeyList.add(getItem(position).getPKey());
                    } else {
                        mFileToDeleteList.remove(getItem(position).getFileName());
                        mFileToDelKeyList.remove(getItem(position).getPKey());
                    }
                } // onCheckedChanged
            });

            // 進入檔案預覽模式
            holder.layoutRecordRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // 檔案路徑
                    String fullPath = getItem(position).getFullPath();
                    // Stored in the field so the HTTP download listener, which only gets the task,
                    // can pass the same key to its preview dialog.
                    mPreviewFilePkey = getItem(position).getPKey();

                    Log.d(TAG, "==== getFullPath ====: " + fullPath);

                    // 如果有該檔案，進入預覽 / 如果沒有，下載該檔案
                    StringBuilder filePathStr = new StringBuilder();
                    // The HTTP URL is built from server address, owner id, upload date, uploader
                    // id and file name, each separated by a slash; it is used only when the local
                    // copy is missing.
                    filePathStr.append("http://" + SCApplication.serverIp + "/i-Scan_Upload/iScan_M/");
                    filePathStr.append(getItem(position).getUserID() + "/");
                    filePathStr.append(getItem(position).getUploadDate() + "/");
                    filePathStr.append(getItem(position).getUpLoadUserID() + "/");
                    filePathStr.append(getItem(position).getFileName());

                    File file = new File(fullPath);
                    // Existence is checked at the row's full path; only a missing file triggers a
                    // download.
                    if (!file.exists()) {
                        Log.d(TAG, "==== 檔案不存在 下載位址 ====: " + filePathStr.toString());

                        readyFileDownloader(filePathStr, fullPath);

                    } else {
                        Log.d(TAG, "==== 檔案存在 本地路徑 ====: " + fullPath);
                        mFilePreviewDialog = new FilePreviewDialog(context, getItem(position).getFileName(), mPreviewFilePkey);
                        mFilePreviewDialog.show();
                        mFilePreviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override public void onDismiss(DialogInterface dialog) {
                                // The preview dialog signals changes through the shared refresh
                                // flag; it is cleared before refreshing so later dismissals do not
                                // reload again.
                                if (commonData.isNeedRefresh()) {
                                    Log.d(TAG, "onDismiss: 更新畫面");
                                    commonData.setNeedRefresh(false);
                                    onResume();
                                }
                            }
                        });
                    }

                } // onClick

                private void readyFileDownloader(StringBuilder filePathStr, String mFilePath) {
                    String[] array      = getResources().getStringArray(R.array.login_server_ip);
                    // The current server address is looked up by position in the login server
                    // array; an address not in the array gives -1, which isNewIP does not match,
                    // so it takes the HTTP branch.
                    int index           = linearSearch(array, SCApplication.serverIp);
                    int [] newIPs       = new int[]{0,1,2,3,4,5,6,7};

                    // Indexes listed in newIPs download through the SOAP Base64 call; every other
                    // index uses the HTTP queue.
                    if (isNewIP(newIPs, index)) {
                        startDownloadFileFromSharedFolder();
                    } else {
                        fileDownloader(filePathStr.toString(), mFilePath);
                    }
                } // readyFileDownloader

                private int linearSearch(String[] array, String targetValue) {
                    for (int i = 0; i < array.length; i++) {
                        String text = array[i];
                        if (text.equals(targetValue)) {
                            return i;
                        }
                    }
                    // -1 signals not found; equals is called on each array entry, so the search
                    // does not depend on targetValue being non-null.
                    return -1;
                } // linearSearch

                private boolean isNewIP(int[] array, int targetValue) {
                    for (int s : array) {
                        if (s == targetValue) {
                            return true;
                        }
                    }
                    return false;
                } // isNewIP

                private void startDownloadFileFromSharedFolder() {
                    TreeMap<String, String> paraMap = new TreeMap<>();
                    // The server is asked for the file by the row's web path instead of the HTTP
                    // URL built in onClick.
                    String webPath          = getItem(position).getWebPath();
                    paraMap.put("WebPath",  webPath);

                    ConnectionManager.getInstance(context)
                            .SoapRequest("", "OneFileDownLoad_M", paraMap, new ConnectionManager.AsyncResponse() {
                                @Override public void processFinish(String APIType, String methodName, String strData) {
                                    // The preview opens only when parsing and saving both
                                    // succeeded; on failure nothing is shown and no message is
                                    // given.
                                    if (decoderBase64SaveFile(strData)) {
                                        showDownloadFilePreviewDialog();
                                    }
                                } // processFinish

                                @Override public void conntionError(String APIType, String methodName, String httpErr) {
                                    Toast.makeText(context, httpErr, Toast.LENGTH_SHORT).show();
                                }
                            });
                } // startDownloadFileFromSharedFolder

                /** 從 SOAP 回應取出 Base64 內容並存成檔案 */
                private boolean decoderBase64SaveFile(String strData) {
                    String Base64;
                    try {
                        JSONObject  jsonObj = XML.toJSONObject(strData);
                        // The XML reply is converted to JSON and walked from Envelope to Body to
                        // the response element; a missing level throws JSONException and the
                        // method returns false.
                        Base64              = jsonObj.getJSONObject("soap:Envelope").getJSONObject("soap:Body").getJSONObject("OneFileDownLoad_MResponse").get("OneFileDownLoad_MResult").toString();
                    } catch (JSONException e) {
                        Log.e("JSON exception", e.toString());
                        e.printStackTrace();
                        return false;
                    }
                    // The decoded file is written under the common file directory with the row's
                    // file name, which is where deleteUploadedFile later looks for it.
                    String filePath = commonData.getmFilePath() + "/" + getItem(position).getFileName();
                    try {
                        // Any exception from decoding or writing is caught here and reported as
                        // false.
                        ImageFormatUtil.decoderBase64SaveFile(Base64, filePath);
                    } catch (Exception e) { e.printStackTrace(); return false; }
                    return true;
                } // decoderBase64SaveFile

                private void showDownloadFilePreviewDialog() {
                    FilePreviewDialog downloadFilePreviewDialog = new FilePreviewDialog(context, getItem(position).getFileName(), mPreviewFilePkey);
                    downloadFilePreviewDialog.show();
                    downloadFilePreviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialog) {
                            // Closing the loading dialog is delayed by 200 ms after the preview is
                            // dismissed, using a new Handler made at dismissal.
                            final Handler handler = new Handler();
                            final Runnable runnable = new Runnable() {
                                @Override public void run() {
                                    closeLoadingDialog();
                                }
                            };
                            handler.postDelayed(runnable, 200);
                        } // onDismiss
                    });
                } // showDownloadFilePreviewDialog
            }); // setOnClickListener
            return convertView;
        } // getView

        class ListViewHolder {
            LinearLayout    layoutRecordRow;
            TextView        tvUploadDateTime, tvUploadUserID;
            CheckBox        cbSelectToDelete;

            ListViewHolder(View view) {
                layoutRecordRow         = (LinearLayout)view.findViewById(R.id.layoutRecordRow);
                tvUploadDateTime        = (TextView)view.findViewById(R.id.tvUploadDateTime);
                tvUploadUserID          = (TextView)view.findViewById(R.id.tvUploadUserID);
                cbSelectToDelete        = (CheckBox)view.findViewById(R.id.cbSelectToDelete);
            }
        }
    } // adapter


    /** ================ file downloader ================ */

    final FileDownloadListener queueTarget = new FileDownloadListener() {
        // Shared by every queue fileDownloader builds, so all HTTP downloads report to these
        // callbacks.
        @Override protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.d(TAG, "==== pending ====");
            // The loading dialog is shown only when it exists, is not already showing, and the
            // host activity is not finishing.
            if (mDialog!= null && !isShowing && !((Activity)context).isFinishing()) {
                showLoadingDialog();
            }
        } // pending
        @Override protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.d(TAG, "==== progress ====");
        } // progress
        @Override protected void completed(BaseDownloadTask task) {
            closeLoadingDialog();

            Log.d(TAG, "==== completed getFilename ====: " + task.getFilename());
            Log.d(TAG, "==== completed getPath() ====: " + task.getPath());

            // The list is refreshed before the preview opens, using the file name the task reports
            // and the key from the last clicked row; dismissing the preview refreshes again.
            onResume();
            mFilePreviewDialog = new FilePreviewDialog(context, task.getFilename(), mPreviewFilePkey);
            mFilePreviewDialog.show();
            mFilePreviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialog) {
                    onResume();
                }
            });
        } // completed
        // Paused, error and warn each close the loading dialog so it does not stay up after a
        // download that will not complete.
        @Override protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.d(TAG, "==== paused ====");
            closeLoadingDialog();
        } // paused
        @Override protected void error(BaseDownloadTask task, Throwable e) {
            Log.d(TAG, "==== error ====");
            closeLoadingDialog();
            // The library error is only logged by name; the user gets one generic message for
            // every failure.
            Toast.makeText(context, "檔案不存在或有錯誤", Toast.LENGTH_SHORT).show();
        } // error
        @Override protected void warn(BaseDownloadTask task) {
            closeLoadingDialog();
            Log.d(TAG, "==== warn ====");
        } // warn
    };

    private void fileDownloader(final String WebPath, final String path) {

        // Each call builds a new queue holding one task that saves to the row's full path, the
        // same path onClick checks for existence.
        FileDownloadQueueSet set = new FileDownloadQueueSet(queueTarget);
        List<BaseDownloadTask> tasks = new ArrayList<>();

        final BaseDownloadTask task = FileDownloader.getImpl().create(WebPath)
                .setPath(path);

        tasks.add(task);

        // Progress callbacks are turned off for this queue, so progress() is not relied on for any
        // work.
        set.disableCallbackProgressTimes();
        // 所有任务在下载失败的时候自动重试1次
        set.setAutoRetryTimes(1);
        // 串行执行该任务队列

        Log.d(TAG, "==== 串行执行该任务队列 ====");
        // Sequential mode runs the tasks one after another; start() is what begins the queue and
        // calls pending on the shared listener.
        set.downloadSequentially(tasks);
        set.start();

    } // fileDownloader

} // UploadRecordFragment
