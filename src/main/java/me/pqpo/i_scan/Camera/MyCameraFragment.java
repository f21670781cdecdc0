/*
 * Fragment that shows a camera preview in a SurfaceView and hands captured JPEG bytes to its host
 * activity. The surface callbacks own the camera: surfaceCreated opens it and applies orientation,
 * a 4:3 preview and picture size chosen by determineBestSize, and autofocus, while
 * surfaceDestroyed releases it. A previewing flag kept in CommonData gates tap-to-focus and
 * takePic; onResume sets it, while onPause, a delivered picture or a null camera clear it. takePic
 * focuses first and, on success, takes a JPEG that callback forwards to the activity when it
 * implements PicCallback.
 */
package me.pqpo.i_scan.Camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import me.pqpo.i_scan.R;
import me.pqpo.i_scan.Util.CommonData;

public class MyCameraFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String CAMERA_THREAD_NAME = "CAMERA_THREAD_NAME";
    private String TAG = "MyCameraFragment";

    private SurfaceView surfaceView;
    private Camera camera;
    private Context context;
    private CommonData commonData;

    public final static int MAX_WIDTH = 1920;
    public final static int MAX_HEIGHT = 1080;

    /**
     * Width limits for size choice: preview width must equal 1920 exactly, picture width must lie
     * in [1280, 2560).
     */
    private static final int PREVIEW_SIZE_MAX_WIDTH = 1920;
    private static final int PICTURE_SIZE_MAX_WIDTH = 2560;
    private static final int PICTURE_SIZE_MIN_WIDTH = 1280;

    /**
     * Filled from getActivity() inside callback each time a picture arrives, when the host
     * implements PicCallback.
     */
    public PicCallback mpicCallback;

    /**
     * Implemented by the host activity to receive the JPEG bytes and the camera that took them.
     */
    public interface PicCallback {
        public void onPicCallback(byte[] data, Camera camera);
    }

    /**
     * Tap on the preview to autofocus, only while CommonData reports previewing.
     */
    private View.OnClickListener Ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.myCameraView:
                    if (commonData.isPreviewing()) {
                        camera.autoFocus(focusCallback);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {

        public void onAutoFocus(boolean success, Camera cam) {

            Log.i("==== onAutoFocus ====: ", success + "");
        }
    };

    /**
     * Runs as takePicture's jpeg callback; clearing the flag makes takePic refuse new shots until
     * onResume sets it again. If the activity does not implement PicCallback the bytes are
     * dropped.
     */
    private Camera.PictureCallback callback = new Camera.PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {
            commonData.setPreviewing(false);

            // 取圖
            if (getActivity() instanceof PicCallback) {
                mpicCallback = (PicCallback) getActivity();
                mpicCallback.onPicCallback(data, camera);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "==== onCreate ====");
        context = getActivity();
        // CommonData holds the previewing flag that this fragment's callbacks read and write.
        commonData = CommonData.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "==== onCreateView ====");
        // Inflated without attaching; the fragment framework adds the returned view to the
        // container.
        View v = LayoutInflater.from(context).inflate(R.layout.my_camera,
                container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "==== onActivityCreated ====");
        // getView() returns the layout from onCreateView only after that method has returned, so
        // views are looked up here.
        findView();
    }

    /**
     * findViewByID
     */
    private void findView() {

        surfaceView = (SurfaceView) getView().findViewById(R.id.myCameraView);
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.setClickable(true);
        surfaceView.setOnClickListener(Ocl);

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering this fragment as the holder callback is what opens the camera, because
        // surfaceCreated runs once the surface exists.
        surfaceHolder.addCallback(this);
    }

    /**
     * Resizes the SurfaceView to the preview's aspect ratio, scaled as large as fits the screen;
     * in portrait the preview width and height are swapped. Example: a portrait 1080x1920 screen
     * with a 1280x960 preview gives a 960x1280 rect, scale min(1080/960, 1920/1280) = 1.125, so
     * the view becomes 1080x1440.
     */
    void setPreviewSize() {

        // Get display reference
        Display dis = getActivity().getWindowManager().getDefaultDisplay();

        int screenW = dis.getWidth();
        int screenH = dis.getHeight();

        // Orientation is judged from the display's current width and height, not from the
        // configuration.
        boolean isLandscape = (dis.getWidth() > dis.getHeight()) ? true : false;

        // Set camera preview view size
        Camera.Size previewSize = camera.getParameters().getPreviewSize();

        RectF previewRct = new RectF(); // 相機預覽的寬高
        RectF destRct = new RectF();    // 螢幕可呈現的寬高

        // 取得整個螢幕的寬高
        destRct.set(0, 0, screenW, screenH);
        Matrix matrix = new Matrix();

        if (isLandscape) {
            previewRct.set(0, 0, previewSize.width, previewSize.height);
            // 以左上角為起點等比縮放至螢幕大小
            matrix.setRectToRect(previewRct, destRct, Matrix.ScaleToFit.START);
        } else {
            previewRct.set(0, 0, previewSize.height, previewSize.width);
            matrix.setRectToRect(previewRct, destRct, Matrix.ScaleToFit.START);
        }

        // START keeps the rect at the origin, so after mapping right and bottom equal the scaled
        // width and height.
        matrix.mapRect(previewRct);
        int previewH = (int) previewRct.bottom;
        int previewW = (int) previewRct.right;

        surfaceView.getLayoutParams().height = previewH;
        surfaceView.getLayoutParams().width = previewW;

    }


    /**
     * 拍照
     */
    public void takePic() {
        // 防止在拍第一張照時連續拍照
        if (!commonData.isPreviewing()) {
            return;
        }
        // Focus mode is set to auto again so autoFocus works; the picture is taken only if focus
        // succeeds, and a failed focus leaves the flag set so the user can try again.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        camera.autoFocus(new Camera.AutoFocusCallback() {

            @Override
            public void onAutoFocus(boolean flag, Camera camera) {
                if (flag) {
                    camera.takePicture(null, null, null, callback);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "==== onResume ====");
        // surfaceCreated turns this off again if the camera opens as null.
        commonData.setPreviewing(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "==== onPause ====");
        // Only the flag is cleared here; the camera itself is released when the surface is
        // destroyed.
        commonData.setPreviewing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "==== onDestroy ====");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        // Camera.open() returns null when there is no back-facing camera; setCameraParam's catch
        // then absorbs the resulting exception and the else branch turns previewing off.
        camera = Camera.open();
        setCameraParam(holder);
        // camera is also null here when setCameraParam failed and released it.
        if (camera != null) {
            camera.startPreview();
        } else {
            commonData.setPreviewing(false);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.i(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        releaseCamera();
    }

    private void releaseCamera() {
        if (null != camera) {
            Log.i("releaseCamera", "release Success");
            camera.stopPreview();
            camera.release();
            // Clearing the field makes repeated calls do nothing.
            camera = null;
        }
    }

    /**
     * 関数名: setCameraParam<br>
     * 機能概要:カメラのパラメータを設定する<br>
     * 備考  :なし<br>
     */
    private void setCameraParam(SurfaceHolder holder) {
        try {

            Camera.Parameters parameters = camera.getParameters();

            // Any orientation other than landscape takes the portrait branch and rotates the
            // preview 90 degrees clockwise.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

                // 縦
                parameters.set("orientation", "portrait");
                camera.setDisplayOrientation(90);

            } else {

                // 横
                parameters.set("orientation", "landscape");
                camera.setDisplayOrientation(0);
            }

            camera.setPreviewDisplay(holder);

            // Both sizes are applied in the single setParameters call below; an exception
            // anywhere, such as from an empty size list, lands in the catch and releases the
            // camera.
            Camera.Size previewSize = determineBestPreviewSize(parameters);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            Camera.Size pictureSize = determineBestPictureSize(parameters);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);

        } catch (Exception e) {
            releaseCamera();
        }
    }

    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        // Passing only one width makes maxWidth 0, so the preview width must equal 1920 exactly.
        return determineBestSize(parameters.getSupportedPreviewSizes(), PREVIEW_SIZE_MAX_WIDTH);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        // The picture width must lie in [1280, 2560).
        return determineBestSize(parameters.getSupportedPictureSizes(), PICTURE_SIZE_MIN_WIDTH, PICTURE_SIZE_MAX_WIDTH);
    }

    private Camera.Size determineBestSize(List<Camera.Size> sizes, int width) {
        return determineBestSize(sizes, width, 0);
    }

    /**
     * 決定最適的拍攝尺寸
     *
     * @param sizes Scale of Camera
     * @param width Minimum width, or the exact width when maxWidth is 0
     * @param maxWidth Upper bound of the width (exclusive), 0 for none
     * @return Best Scale
     */
    private Camera.Size determineBestSize(List<Camera.Size> sizes, int width, int maxWidth) {
        Camera.Size bestSize = null;
        int size = sizes.size();
        for (int i = 0; i < size; i++) {
            Camera.Size currentSize = sizes.get(i);
            // Integer division makes the 4:3 test tolerant of rounding: 1920x1440 gives 480 == 480
            // and passes, while 1920x1080 gives 480 vs 360 and fails.
            boolean isExpectRatio = currentSize.width / 4 == currentSize.height / 3;
            boolean isBetterSize = false;
            // bestSize == null accepts the first 4:3 size whatever its width, and each later 4:3
            // size meeting the width rule replaces it, so the result is the last match in list
            // order, or the first 4:3 size if none match. Example with [2560x1920, 1920x1440,
            // 1280x960]: the preview ends on 1920x1440, and the picture (1280 to 2560) ends on
            // 1280x960.
            if (maxWidth > 0) {
                // 寬度需介於 width 與 maxWidth 之間
                isBetterSize = bestSize == null || (currentSize.width < maxWidth && currentSize.width >= width);
            } else {
                // 寬度需等於 width
                isBetterSize = bestSize == null || currentSize.width == width;
            }
            if (isExpectRatio && isBetterSize) {
                bestSize = currentSize;
            }
        }
        // With no 4:3 size the last supported size is returned; an empty list makes sizes.get(-1)
        // throw IndexOutOfBoundsException, which setCameraParam catches.
        if (bestSize == null) {
            Log.d(TAG, "cannot find the best camera size  : " + sizes.get(sizes.size() - 1).width);
            return sizes.get(sizes.size() - 1);
        }
        return bestSize;
    }

}
