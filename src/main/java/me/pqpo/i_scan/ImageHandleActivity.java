/*
 * Runs the scan flow for one picture: take a photo or pick one from the album, crop it, binarize
 * it on a worker thread, then show the result for sending. The intent action read in initView
 * picks the first menu and selects its item, so the camera or album picker opens at once. Each
 * bottom-navigation item moves to the next fragment, and setNaviButtons swaps the menu to match.
 * The cropped bitmap stays in bmpBuffer between the crop step, the worker thread and the
 * main-thread handler that opens the result fragment.
 */
package me.pqpo.i_scan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.pqpo.i_scan.Camera.MyCameraFragment;
import me.pqpo.i_scan.Helper.BottomNavigationViewHelper;
import me.pqpo.i_scan.ImageColorFilt.BinarizationProcessor;
import me.pqpo.i_scan.ImageColorFilt.ImageProcessor;
import me.pqpo.i_scan.ImageCropper.CropFragment;
import me.pqpo.i_scan.ImageCropper.CropedFragment;
import me.pqpo.i_scan.SharedPreferences.SharedPreferencesUtil;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.FragmentController;
import me.pqpo.i_scan.Util.ImageFormatUtil;

public class ImageHandleActivity extends AppCompatActivity implements MyCameraFragment.PicCallback {
    private String TAG = "ImageHandleActivity";
    /**
     * Stays null until the crop item is chosen; doImgProcess skips processing while it is null.
     */
    private ImageProcessor mImageProcessor = null;
    /**
     * Written by the crop step, replaced on the worker thread by the processed bitmap, then read
     * on the main thread by mHandler.
     */
    private Bitmap bmpBuffer = null;

    private FrameLayout mMainFragment;
    private BottomNavigationView navigation;
    private Context context;
    private static final String EXTRA_CROPPED_FILE = "extra_cropped_file";

    /**
     * Must match the case in onActivityResult, or the picked image is ignored.
     */
    private static final int REQUEST_CODE_SELECT_ALBUM = 888;
    private CropFragment cropFragment;
    private MyCameraFragment cameraFragment;
    private CropedFragment cropedFragment;
    private ProgressDialog dialog;
    /**
     * Set true when the camera fragment opens and false when the album item is chosen;
     * openResultFragment reads it to choose which result menu to show.
     */
    private boolean isFromCamera;
    private CommonData commonData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        commonData = CommonData.getInstance();
        context = this;
        initView();
    }

    private void initView() {
        mMainFragment = findViewById(R.id.main_fragment);
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navigation.getMenu().clear();
        /* 水平滑動優先斷, 可以禁掉這個Effect*/
        BottomNavigationViewHelper.disableShiftMode(navigation);
        /*是否從相簿或相機*/
        Intent intent = getIntent();
        //獲取到intent的action
        System.out.println("Intent action is " + intent.getAction());
        String action = intent.getAction();
        // Selecting the item runs mOnNavigationItemSelectedListener, so "action_album" launches
        // the picker and "action_camera" opens the camera right away; any other action leaves the
        // menu empty.
        switch (action) {
            case "action_album":
                navigation.inflateMenu(R.menu.navi_album_crop);
                navigation.setSelectedItemId(R.id.navigation_album);
                break;
            case "action_camera":
                navigation.inflateMenu(R.menu.camera_view_menu);
                setNaviButtons(R.menu.camera_view_menu);
                navigation.setSelectedItemId(R.id.naviTakePic);
                break;
        }
        // Shared dialog behind showDialog and cancelDialog; it must be built here before either is
        // called.
        dialog = new ProgressDialog(this);
        dialog.setTitle("請稍後...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The menu is cleared first because inflateMenu adds items to the existing menu rather than
     * replacing them.
     */
    private void setNaviButtons(int menuXML) {
        if (navigation != null && navigation.getMenu() != null) {
            navigation.getMenu().clear();
            navigation.inflateMenu(menuXML);
        }
    }

    /**
     * The blocking dialog stops further navigation taps while the bitmap is processed off the main
     * thread; the result goes back through mHandler.
     */
    private void doImgProcess() {
        final ProgressDialog pDlg = new ProgressDialog(this);
        pDlg.setTitle("處理中");
        pDlg.setIndeterminate(true);
        pDlg.setCancelable(false);
        pDlg.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mImageProcessor != null) {
                        // The watermark text is stored in CommonData before doProcess runs.
                        commonData.setmWaterMarkerContent(getWaterMarkerSerial()); //水印內容
                        bmpBuffer = mImageProcessor.doProcess(bmpBuffer);
                    }
                    // The update message is sent even with no processor, and the handler then
                    // shows the bitmap unchanged; if an exception is thrown, no message is sent
                    // and the screen stays on the crop view.
                    Message message = new Message();
                    message.what = MSG_IMG_UPDATE;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (pDlg.isShowing()) {
                        pDlg.dismiss();
                    }
                }
            }
        }).start();

    }

    @NonNull
    private String getWaterMarkerSerial() {
        //create time
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat simpleMinuteFormat = new SimpleDateFormat("mmss");
        SimpleDateFormat simpleDateDetailFormat = new SimpleDateFormat("yyyyMMdd");
        String timeDetail = simpleMinuteFormat.format(new Date());
        String formatCreationDate = simpleDateFormat.format(new Date());
        String formatDateDetail = simpleDateDetailFormat.format(new Date());
        //單號流水號
        String sharedPreSerialDate = SharedPreferencesUtil.getSharedPreferenceData(context, "watermarker_date");
        String sharedPreSerial = SharedPreferencesUtil.getSharedPreferenceData(context, "watermarker_serial");
        int intSerial;
        // The counter starts again at 1 when no date is stored, when the stored yyyyMMdd differs
        // from today's, or when no serial is stored.
        if (sharedPreSerialDate.equals("") || !sharedPreSerialDate.equals(formatDateDetail)
                || sharedPreSerial.equals("")
        ) {
            SharedPreferencesUtil.saveSharedPreferenceData(
                    context,
                    "watermarker_serial",
                    "1"
            );
            intSerial = 1;
            commonData.setmTempWaterMarkerSerial(intSerial);
        } else {
            // The next serial is the stored value plus one, kept only in CommonData; the stored
            // value itself is not changed here.
            intSerial = Integer.parseInt(SharedPreferencesUtil.getSharedPreferenceData(context, "watermarker_serial"));
            commonData.setmTempWaterMarkerSerial(intSerial + 1);
        }
        // Pads the serial to four digits: a stored "7" gives 8 and then "0008".
        DecimalFormat decimalFormat = new DecimalFormat("0000");
        String finalSerial = decimalFormat.format(commonData.getmTempWaterMarkerSerial());
        // For example, at 14:05:09 with serial 8 the ticket part reads "userID-0509-0008".
        return String.format("%s(%s) 傳送時間:%s 單號:%s-%s-%s",
                commonData.getStrUUserID(),
                commonData.getStrDisplayName(),
                formatCreationDate,
                commonData.getStrUUserID(), timeDetail, finalSerial);
    }

    private final static int MSG_IMG_UPDATE = 1;

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * can safely replace fragments.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_IMG_UPDATE) {
                if (bmpBuffer != null) {
                    openResultFragment(bmpBuffer);
                }
            }
        }
    };

    /**
     * 照相 fragment
     */
    private void openCameraFragment() {
        // A new camera fragment each time; the naviTakePic item later calls takePic on this
        // instance.
        cameraFragment = new MyCameraFragment();
        setNaviButtons(R.menu.camera_view_menu);
        isFromCamera = true;
        FragmentController.replaceFragment(this, R.id.main_fragment, cameraFragment);
    }

    /**
     * 打開裁剪圖片fragment
     */
    private void openCropImgFragment(byte[] data, boolean fromCamera) {
        // Keeps a reference so the crop item can call cropImg; the menu chosen depends on whether
        // the bytes came from the camera.
        cropFragment = CropFragment.newInstance(data, fromCamera);
        FragmentController.replaceFragment(this, R.id.main_fragment, cropFragment);
        if (fromCamera) {
            setNaviButtons(R.menu.navi_camera_crop);
        } else {
            setNaviButtons(R.menu.navi_album_crop);
        }
    }

    /**
     * The menu is set before the fragment is swapped, so the send and cancel items match the
     * source of the picture.
     */
    private void openResultFragment(Bitmap bitmap) {
        if (isFromCamera){
            setNaviButtons(R.menu.navi_camera_result);
        } else {
            setNaviButtons(R.menu.navi_album_result);
        }
        cropedFragment = CropedFragment.newInstance(bitmap);
        FragmentController.replaceFragment(this, R.id.main_fragment, cropedFragment);
    }

    @Override
    public void onPicCallback(byte[] data, Camera camera) {
        Log.i(TAG, "==== onPicCallback ==== " + data.length);
        // Camera bytes always go to the crop screen with fromCamera set to true.
        openCropImgFragment(data, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the album request is handled; if reading the URI fails, the stack trace is printed
        // and the screen stays as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_ALBUM:
                    if (data != null && data.getData() != null) {
                        Uri file_path = data.getData();
                        try {
                            byte[] byte_arr = ImageFormatUtil.Uri2ByteArray(file_path,this);
                            openCropImgFragment(byte_arr, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        } else {
            // Any non-OK result, such as leaving the picker without choosing, ends the activity as
            // canceled.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "==== onDestroy ====");
        // Removes the result fragment's temporary file when the activity closes.
        if (cropedFragment != null) {
            cropedFragment.deleteTempFile();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // handle bar item selected
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_album:
                    /*有相機時, 會被覆蓋,作為標記使用*/
                    isFromCamera = false;
                    if (cropedFragment != null) {
                        cropedFragment.deleteTempFile();
                    }
                    // ACTION_PICK with an image MIME type; the picker starts only if some app can
                    // handle it.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_CODE_SELECT_ALBUM);
                    }
                    return true;
                case R.id.navigation_crop:
                    // cropFragment must already exist, which means an image reached
                    // openCropImgFragment first.
                    bmpBuffer = cropFragment.cropImg();
                    mImageProcessor = new BinarizationProcessor();
                    doImgProcess();
                    return true;
                case R.id.naviTakePic:
                    if (cropedFragment != null) {
                        cropedFragment.deleteTempFile();
                    }
                    // The first tap opens the preview; once CommonData reports that the preview is
                    // running, the next tap takes the picture and goes on to onPicCallback.
                    if (commonData.isPreviewing()) {
                        cameraFragment.takePic();
                    } else {
                        openCameraFragment();
                    }
                    return true;
                case R.id.naviCancel:
                    finish();
                    return true;
                // Send falls through to return false, so the item is not shown as selected.
                case R.id.naviSend:
                    Log.d(TAG, "==== send ====");
                    cropedFragment.saveFileUpload();
                    break;
            }
            return false;
        }
    };

    /**
     * Uses the dialog built in initView.
     */
    public void showDialog() {
        dialog.show();
    }

    public void cancelDialog() {
        if (dialog.isShowing()) {
            dialog.cancel();
        }
    }
}
