/*
 * Hosts the main screen after login: three pages (upload, upload record, received files) in a
 * ViewPager kept in step with a TabLayout, each page told when it gains or loses focus. While the
 * screen is resumed, a 15-second countdown restarts itself and each time posts a download of
 * received files and refreshes the server code label. The options menu toggles a per-user
 * auto-print setting stored in shared preferences, logs out, changes the password, or deletes
 * everything. Deleting empties the local temp folder, then marks each record on the server one
 * SOAP request at a time, with each reply triggering the next request. At startup, storage and
 * camera permissions are requested one after another through request codes 100, 200 and 300. The
 * storage path is kept in CommonData, which the delete and print code read back.
 */
package me.pqpo.i_scan;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import me.pqpo.i_scan.AdditionalFunctions.ChangePasswordDialog;
import me.pqpo.i_scan.AdditionalFunctions.ReceiverIDGetter;
import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.DB.DBItemDAO;
import me.pqpo.i_scan.DB.FileItem;
import me.pqpo.i_scan.DB.ReceiverTableDAO;
import me.pqpo.i_scan.FileManageer.DownloadFileFragment;
import me.pqpo.i_scan.FileManageer.ReceiveFileDownloader;
import me.pqpo.i_scan.FileManageer.UploadDBRefreshtor;
import me.pqpo.i_scan.FileManageer.UploadFileFragment;
import me.pqpo.i_scan.FileManageer.UploadRecordFragment;
import me.pqpo.i_scan.SharedPreferences.SharedPreferencesUtil;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.DialogUtil;
import me.pqpo.i_scan.Util.FragmentLifecycle;
import me.pqpo.i_scan.Util.ImageFormatUtil;
import me.pqpo.i_scan.common.SCApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

public class TabMainPage extends AppCompatActivity {
    private String TAG = "TabMainPage";
    private TabLayout mTabs;
    private ViewPager mViewPager;
    private Toolbar mToolbar;
    private Context context;
    private Menu menu;
    /**
     * Built in onResume as "auto_print" plus the current user ID, so each user keeps a separate
     * auto-print setting.
     */
    private String printSettingKey;
    /**
     * Cached auto-print flag, read again from preferences in onResume and onPrepareOptionsMenu,
     * and checked by autoPrint.
     */
    private boolean mSetting;
    private TextView tvSettingReceiver, codeTextView;
    /**
     * Reused by updatePrintFlag; both keys are overwritten on each use, so no value is left over
     * from an earlier request.
     */
    private TreeMap<String, String> mSoapPropertyMap;
    private CommonData commonData;
    protected ProgressDialog mDialog;
    /**
     * Set only by showLoadingDialog, so closeLoadingDialog dismisses only a dialog that this
     * activity showed.
     */
    protected boolean isShowing = false;
    private DBItemDAO itemDAO;
    private ReceiverTableDAO receiverTableDAO;
    private Handler mHandler;
    private WelcomeDialog mWelcomeDialog;
    private FileItem mFileToPrint;
    /**
     * Work queues for the delete-all chain: updateServerFlag takes the head of one list for each
     * server request.
     */
    private List<FileItem> mUploadRecordList, mDownloadedFilrList;
    private Gson gson = new Gson();

    //Fragments
    private Fragment page1, page2, page3;
    /**
     * Kept so updateServerFlag can set the same adapter again to rebuild the pages after a delete.
     */
    private mFragmentPagerAdapter pagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_tab_main);

        context = TabMainPage.this;
        itemDAO = new DBItemDAO(this);
        receiverTableDAO = new ReceiverTableDAO(context);
        commonData = CommonData.getInstance();
        mSoapPropertyMap = new TreeMap<>();
        mHandler = new Handler();
        // Runs on the main-thread Handler after onCreate returns; the click listener posts the
        // same task with true instead of false.
        mHandler.post(new ReceiverIDGetter(context, false, null));
        mDialog = DialogUtil.createProgressDialog(context, "請稍候");

        // Sets a path before permissions are asked, so CommonData has a path even while a
        // permission request is pending.
        setFilePath();
        askPermission();
        // Creates the fragment instances that setPagerAdapter in onResume depends on.
        findViews();

        // Clears the local item table each time the activity is created.
        itemDAO.deleteAllData();

        initCodeTextView();

    }

    /**
     * 初始畫面上的代碼
     */
    private void initCodeTextView() {
        // The login_server_ip and tab_main_code arrays are parallel: if serverIp equals the second
        // IP entry, the index is 1 and the second code is shown.
        codeTextView = (TextView) findViewById(R.id.text_view_code);
        String[] ips = getResources().getStringArray(R.array.login_server_ip);
        String[] codes = getResources().getStringArray(R.array.tab_main_code);
        int index = linearSearch(ips, SCApplication.serverIp);
        String code = codes[index];
        codeTextView.setText(code);
    }

    /**
     * 線性搜索算法
     */
    private int linearSearch(String[] ips, String ip) {
        // Returns the first index whose entry equals ip, or -1 when no entry matches or the array
        // is empty.
        for (int i = 0; i < ips.length; i++) {
            if (ips[i].equals(ip)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads serverIp again on each resume so the label follows its current value.
        refreshCodeTextView();
        mHandler.post(new UploadDBRefreshtor(context));

        // Started here and cancelled in onPause, so received files are polled only while this
        // screen is in the foreground.
        RefreshTimer.start();
        // Builds a new adapter on each resume, over the same three fragment instances created in
        // findViews.
        setPagerAdapter();
        printSettingKey = "auto_print" + CommonData.getInstance().getStrUUserID();
        mSetting = SharedPreferencesUtil.getSharedPreferenceSetting(context, printSettingKey);

        // The loading dialog is shown briefly and closed 600 ms later through the Handler.
        showLoadingDialog();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeLoadingDialog();
            }
        }, 600);
    }

    /**
     * Does the same lookup as initCodeTextView but reuses codeTextView, so initCodeTextView must
     * have run first.
     */
    private void refreshCodeTextView() {
        String[] ips = getResources().getStringArray(R.array.login_server_ip);
        String[] codes = getResources().getStringArray(R.array.tab_main_code);
        int index = linearSearch(ips, SCApplication.serverIp);
        String code = codes[index];
        codeTextView.setText(code);
    }


    @Override
    protected void onPause() {
        super.onPause();
        RefreshTimer.cancel();
    }

    //-----------------------------------------FIND VIEWS-----------------------------------------------------//
    private void findViews() {
        mTabs = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Tabs are added in the same order as the pages in setPagerAdapter, so tab i shows page i.
        mTabs.addTab(mTabs.newTab().setText("上傳文件"));
        mTabs.addTab(mTabs.newTab().setText("上傳紀錄"));
        mTabs.addTab(mTabs.newTab().setText("接收文件"));
        // Swiping selects the matching tab, and tapping a tab moves the pager; pageChangeListener
        // also tells the fragments about focus changes.
        mViewPager.addOnPageChangeListener(pageChangeListener);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs));
        mTabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        mToolbar = (Toolbar) findViewById(R.id.toobar);
        setSupportActionBar(mToolbar);

        tvSettingReceiver = (TextView) findViewById(R.id.tvSettingReceiver);
        tvSettingReceiver.setOnClickListener(listener);

        page1 = new UploadFileFragment();
        page2 = UploadRecordFragment.newInstance();
        page3 = DownloadFileFragment.newInstance();

    }

    /**
     * PagerAdapter
     */
    private void setPagerAdapter() {
        List<Fragment> list = new ArrayList<>();
        list.add(page1);
        list.add(page2);
        list.add(page3);
        pagerAdapter = new mFragmentPagerAdapter<Fragment>(getSupportFragmentManager(), list);
        mViewPager.setAdapter(pagerAdapter);
    }


    //-----------------------------------------Listener-----------------------------------------------------//
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "==== 指定接收者 ====");
            mHandler.post(new ReceiverIDGetter(context, true, null));

        }
    };

    /**
     * ViewPager.OnPageChangeListener
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Starts at 0 to match the page shown first.
        int currentPosition = 0;

        // Resumes the new page before pausing the old one; every page fragment must implement
        // FragmentLifecycle, or these casts throw ClassCastException.
        @Override
        public void onPageSelected(int position) {
            ((FragmentLifecycle) pagerAdapter.getItem(position)).onResumeFragment();
            ((FragmentLifecycle) pagerAdapter.getItem(currentPosition)).onPauseFragment();
            currentPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * AsyncResponse delegate
     */
    private ConnectionManager.AsyncResponse delegate = new ConnectionManager.AsyncResponse() {
        @Override
        public void processFinish(String api, String METHOD_NAME, String response) {
            Log.d(TAG, "METHOD_NAME : result ==== " + METHOD_NAME + " : " + response);
            updateServerFlag();
        }

        @Override
        public void conntionError(String api, String METHOD_NAME, String error) {
            updateServerFlag();
        }

        // Walks the SOAP envelope down to DocumentElement, then makes "LHG" always an array:
        // {"LHG":{...}} becomes {"LHG":[{...}]}, while an array is left as it is.
        private String convertXml2Json(String jsonString) {
            JSONObject jsonResult = null;

            try {

                jsonResult = XML.toJSONObject(jsonString);
                jsonResult = jsonResult.getJSONObject("soap:Envelope");
                jsonResult = jsonResult.getJSONObject("soap:Body");
                jsonResult = jsonResult.getJSONObject("MSQL_SelectDataResponse");
                jsonResult = jsonResult.getJSONObject("MSQL_SelectDataResult");
                jsonResult = jsonResult.getJSONObject("diffgr:diffgram");
                jsonResult = jsonResult.getJSONObject("DocumentElement");


            } catch (JSONException e) {
                Log.e("JSON exception", e.getMessage());
                e.printStackTrace();

            }

            Object json = null;

            try {
                // parse as JSON
                json = new JSONTokener(jsonResult.get("LHG").toString()).nextValue();
                if (json instanceof JSONObject) {
                    // jsonObj is a representation of JSONObject
                    Log.d(TAG, "JSONObject ");
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(json);
                    jsonResult = jsonResult.put("LHG", jsonArray);
                } else if (json instanceof JSONArray) {
                    // jsonObj is a representation of JSONArray
                    Log.d(TAG, "JSONArray ");

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            Log.d("JSON", jsonResult.toString());
            return jsonResult.toString();

        }

    };


    /**
     * 設定CountDownTimer 每15秒更新下載清單
     */
    long time = 15 * 1000;
    /**
     * Counts down 15000 ms with an empty one-second tick; time must stay declared above this
     * field, or it would still be 0 when the timer is built.
     */
    private CountDownTimer RefreshTimer = new CountDownTimer(time, 1000) {

        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            //再次背景下載
            Log.d(TAG, "onFinish: " + "時間到應該要更新下載清單");
            // Restarting from onFinish makes the timer repeat every 15 seconds until onPause or
            // pauseTimer cancels it.
            mHandler.post(new ReceiveFileDownloader(context));
            resetTimer();
            refreshCodeTextView();
        }
    };

    /**
     * 動態載入更新 ReceiveFragment
     */
    public void refreshPage3() {
        // Calls the fragment's onResume directly so the received-files page reloads; this is
        // public so other code can trigger it.
        synchronized (page3) {
            page3.onResume();
        }
    }



    /**
     * restart the RefreshTimer
     */
    public void resetTimer() {
        // Cancelling before starting restarts the countdown from the full 15 seconds.
        if (RefreshTimer != null) {
            RefreshTimer.cancel();
        }
        RefreshTimer.start();
        refreshCodeTextView();
    }

    /**
     * Stops polling without restarting; the next onResume starts the timer again.
     */
    public void pauseTimer() {
        if (RefreshTimer != null) {
            RefreshTimer.cancel();
        }
    }



    //-----------------------------------------MENU-----------------------------------------------------//
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 除了預設3個tab以外的動態新增Menu
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu: ");
        // Stores the menu so onOptionsItemSelected can run this method again after toggling.
        this.menu = menu;
        // The check mark always follows the stored preference, not just the cached field.
        mSetting = SharedPreferencesUtil.getSharedPreferenceSetting(context, printSettingKey);
        MenuItem item = menu.findItem(R.id.menu_auto_print);
        item.setChecked(mSetting);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: 目前 mSetting：" + mSetting);

        switch (item.getItemId()) {
            case R.id.menu_auto_print:
                Log.d(TAG, "onOptionsItemSelected: save Setting: " + !mSetting);
                // Saves the inverted value, then reads it back through onPrepareOptionsMenu: if
                // mSetting is false, true is saved, read back, and the item is shown checked.
                SharedPreferencesUtil.saveSharedPreferenceSetting(context, printSettingKey, !mSetting);
                onPrepareOptionsMenu(menu);
                // Only the auto-print toggle reports the item as handled; the other cases break
                // and return false.
                return true;
            case R.id.menu_delete_all:
                Log.i(TAG, "==== 全部刪除 ==== ");
                new AlertDialog.Builder(context)
                        .setTitle("刪除所有")
                        .setMessage("確認刪除所有檔案？")
                        .setPositiveButton("確認",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        Log.d(TAG, "onClick: 刪檔");
                                        // Runs only after the user confirms; the negative button
                                        // just closes the dialog.
                                        deleteAllFile();
                                    }
                                })
                        .setNegativeButton("關閉", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.menu_logout:
                Log.i(TAG, "==== 登出 ==== ");
                DialogUtil.createDialog(context, "登出", "確認登出並關閉i-Scan系統？", "確認", "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only on confirm; closes the receiver table and finishes the
                                // activity.
                                setLogout();
                            }
                        }).show();
                break;
            case R.id.menu_change_pwd:
                Log.i(TAG, "==== 變更密碼 ==== ");
                new ChangePasswordDialog(context).show();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 刪除暫存目錄下所有檔案
     */
    private void deleteAllFile() {
        //刪本機
        String mFilePath = commonData.getmFilePath();
        // listFiles returns both files and subdirectories; File.delete returns false for a
        // directory that is not empty, and that result is what gets logged.
        File tempFileFolder = new File(mFilePath);
        File[] tempFileList = tempFileFolder.listFiles();

        for (int i = 0; i < tempFileList.length; i++) {
            if (tempFileList[i].exists()) {
                Log.d(TAG, "deleteAllFile: 刪除" + tempFileList[i].getName() + "  " + tempFileList[i].delete());
            }
        }
        //刪除server上相關檔案IsBeDel=1
        mUploadRecordList = itemDAO.getListByUploadUserId(commonData.getStrUUserID());
        mDownloadedFilrList = itemDAO.getListByUserId(commonData.getStrUUserID());
        updateServerFlag();
    }

    /**
     * 更新server圖檔刪除狀態
     */
    private void updateServerFlag() {
        // Handles uploads first, then downloads, with one request per call. With 2 uploads and 1
        // download: IsPostBeDel is set twice, IsReceBeDel once, and the fourth call, made by the
        // last reply, clears the table and rebuilds the pages.
        if (mUploadRecordList != null && mUploadRecordList.size() > 0) {
            MSQL_DeleteUploaded("IsPostBeDel", mUploadRecordList.get(0).getPKey());
            mUploadRecordList.remove(0);
        } else if (mDownloadedFilrList != null && mDownloadedFilrList.size() > 0) {
            MSQL_DeleteUploaded("IsReceBeDel", mDownloadedFilrList.get(0).getPKey());
            mDownloadedFilrList.remove(0);
        } else {
            //所有檔案刪除和server更新結束
            itemDAO.deleteAllData();
            Toast.makeText(context, "刪除成功", Toast.LENGTH_SHORT).show();
            // Setting the same adapter again makes the ViewPager rebuild its pages from the
            // cleared data before it jumps to the first tab.
            mViewPager.setAdapter(pagerAdapter);
            mViewPager.setCurrentItem(0);
        }
    }

    private void MSQL_DeleteUploaded(String IsXXXBeDel, String pKey) {
        Log.d(TAG, "MSQL_DeleteUploaded: 21313213213123");
        // This local map hides the field, so these requests never share a map with
        // updatePrintFlag.
        TreeMap<String, String> mSoapPropertyMap = new TreeMap<>();
        mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        // The column name is inserted as given (only fixed names are passed from
        // updateServerFlag), while the key is escaped: a key A'B becomes 'A''B'.
        String SQL = String.format("UPDATE AttFileInfo SET %s=1 WHERE PKey='%s'", IsXXXBeDel, escapeSqlLiteral(pKey));
        mSoapPropertyMap.put("strSQL", SQL);

        ConnectionManager.getInstance(context).SoapRequest("api_change_pwd", "MSQL_SelectData", mSoapPropertyMap, delegate);
    }


    private void setLogout() {
        receiverTableDAO.close();
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        receiverTableDAO.close();
        Log.d(TAG, "==== onDestroy ====");

    }


    //-----------------------------------------支援方法&Troll Code-----------------------------------------------------//
    //Fragment Adapter
    class mFragmentPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {

        private List<Fragment> mList;

        /**
         * Keeps the caller's list itself, so getItem returns the same fragment instances that
         * findViews created.
         */
        public mFragmentPagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.mList = list;
        }

        @Override
        public Fragment getItem(int position) {
            return mList.get(position);
        }


        @Override
        public int getCount() {
            return mList.size();
        }
    }

    // 請求權限結果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. A denial shows a toast and stops the chain; a grant
        // for 100 moves on to the 200 step and a grant for 200 moves on to the camera step, while
        // 300 ends the chain.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(context, "請同意權限已順利使用APP功能", Toast.LENGTH_SHORT).show();
            } else {
                if (requestCode == 100) {
                    askStoragePermissionR();
                } else if (requestCode == 200) {
                    askCameraPermission();
                }
            }
        }
        // Runs after every result, so the storage path is set again once a permission has been
        // granted.
        setFilePath();
    }

    // 確認權限
    public boolean shouldAskPermission() {
        // True from API 23 onward, when dangerous permissions must be requested at runtime.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }


    private void askPermission() {
        if (shouldAskPermission()) {
            //Storage
            int permissionCheckW = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckR = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            //Camera
            int permissionCheckCamera = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA);

            // Starts the chain at the first missing permission; setFilePath is called here only
            // when nothing is missing, or below API 23.
            if (permissionCheckW != PackageManager.PERMISSION_GRANTED) {
                askStoragePermissionW();
            } else if (permissionCheckR != PackageManager.PERMISSION_GRANTED) {
                askStoragePermissionR();
            } else if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
                askCameraPermission();
            } else {
                setFilePath();
            }
        } else {
            setFilePath();
        }
    }

    // 檔案暫存位置
    private File getExtermalStoragePrivateDir(String albumName) {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs returns false both when the folder already exists and when it cannot be created,
        // so this log does not tell the two apart; the File is returned in either case.
        if (!file.mkdirs()) {
            Log.e("", "Directory not created or exist");
        }
        return file;
    }

    // 設定檔案路徑
    private void setFilePath() {
        File StroragePrivateDir = getExtermalStoragePrivateDir(getString(R.string.i_scan));
        String path = StroragePrivateDir.getAbsolutePath().toString();

        Log.d(TAG, "==== path ====: " + path + "/FileName");
        // deleteAllFile and doPhotoPrint read this path back from CommonData.
        commonData.setmFilePath(path);
    }

    // 詢問儲存權限
    public void askStoragePermissionR() {
        // Checks WRITE_EXTERNAL_STORAGE and requests it under code 200; if it is already granted,
        // goes straight to the camera step.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    200);
        } else {
            askCameraPermission();
        }
    }

    // 詢問寫入權限
    public void askStoragePermissionW() {
        // Requests under code 100, which onRequestPermissionsResult follows with
        // askStoragePermissionR; if already granted, moves to that step now.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
        } else {
            askStoragePermissionR();
        }
    }

    // 詢問相機權限
    public void askCameraPermission() {
        // Last step of the chain: requests under code 300, and nothing follows when the permission
        // is already granted.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    300);
        }
    }

    /**
     * =======================ProgressDialog===========================
     */
    public void showLoadingDialog() {
        // Does nothing if the dialog is already on screen, so a repeated call does not show it
        // twice.
        if (context != null && mDialog != null && !mDialog.isShowing()) {
            Log.d(TAG, "==== showLoadingDialog ====");
            isShowing = true;
            mDialog.show();
            // Set after show, so it replaces the layout ProgressDialog installs when first shown.
            mDialog.setContentView(R.layout.progress_dialog);
        }

    }

    public void closeLoadingDialog() {
        if (mDialog != null && isShowing) {
            isShowing = false;
            mDialog.dismiss();
            Log.d(TAG, "==== closeLoadingDialog ====");
        }
    }

    //-------------------------------------------主動列印----------------------------------------------------------------
    /**
     * 下載完成自動列印此檔案
     */
    public void autoPrint() {
        // Takes the pending file from CommonData; nothing happens when none is set.
        mFileToPrint = commonData.getmFileToPrint();
        if (mFileToPrint == null) {
            return;
        }
        Log.d(TAG, "autoPrint: 是否已經自動列印： " + mFileToPrint.getIsBedown());

        // With auto-print off, or when the file's flag is the string "true", the pending file is
        // cleared and nothing is printed.
        if (!mSetting || mFileToPrint.getIsBedown().equals("true")) {
            commonData.setmFileToPrint(null);
            return;
        }
        if (mFileToPrint != null) {
            Log.d(TAG, "autoPrint: 自動列印 ： " + mFileToPrint.getFileName());
            // Prints first, then marks the record on the server with IsBeDown=1.
            doPhotoPrint(mFileToPrint.getFileName());
            updatePrintFlag(mFileToPrint.getPKey());
        }
    }

    /**
     * 開啟列印視窗
     */
    public void doPhotoPrint(String fileName) {
        Log.d(TAG, "doPhotoPrint: 檔案下載完成自動列印");

        PrintHelper photoPrinter = null;
        Bitmap bitmap = null;

        String hFileName = commonData.getmFilePath();
        File file = new File(hFileName, fileName);
        // BitmapFactory returns null for formats it cannot decode, and then the TIFF reader is
        // tried.
        bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            bitmap = ImageFormatUtil.openTiffFileAsBitmap(file);
        }


        photoPrinter = new PrintHelper(context);
        // FILL scales the image to cover the whole page, cropping any overflow; the file name
        // becomes the print job name.
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FILL);
        photoPrinter.printBitmap(fileName, bitmap);
    }

    private void updatePrintFlag(String pKey) {
        mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        String str = String.format("UPDATE AttFileInfo SET IsBeDown=1 WHERE PKey='%s'", escapeSqlLiteral(pKey));
        mSoapPropertyMap.put("strSQL", str);
        // The reply is only logged, and errors are ignored, so the print flag is not retried.
        ConnectionManager.getInstance(context).SoapRequest("api_upload_file",
                "MSQL_ModifyData", mSoapPropertyMap, new ConnectionManager.AsyncResponse() {
                    @Override
                    public void processFinish(String api, String METHOD_NAME, String response) {
                        Log.d(TAG, "updatePrintFlag : result ==== " + METHOD_NAME + " : " + response);
                    }

                    @Override
                    public void conntionError(String api, String METHOD_NAME, String error) {
                    }
                });
    }

    /**
     * 將字串中的單引號轉義以置入 SQL 字串常值
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles each single quote so the value stays inside a quoted SQL literal, for example
        // O'Neil becomes O''Neil; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

}
