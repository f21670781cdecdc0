/*
 * Activity that opens the camera on a dedicated HandlerThread while the UI thread blocks until
 * that open has run. surfaceCreated calls openCameraThread, which posts openCamera to the handler
 * thread and waits on the thread object until notifyCameraOpened wakes it. It then sets
 * orientation, focus mode and preview display on the UI thread and starts preview. camera and
 * isPreviewing are written on the handler thread and read on the UI thread. Button taps capture a
 * JPEG after a successful autofocus, preview taps only focus, and onPictureTaken stores each
 * picture in MediaStore and restarts preview.
 */
package me.pqpo.i_scan.Camera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.OutputStream;

import me.pqpo.i_scan.R;

@SuppressWarnings("deprecation")
public class MyCameraThread extends Activity implements SurfaceHolder.Callback,
        Camera.PictureCallback, View.OnClickListener {
    private static final String CAMERA_THREAD_NAME = "CAMERA_THREAD_NAME";
    private SurfaceView surfaceView;
    private ImageView btnCapture;
    private Camera camera;
    /**
     * Set when the camera opens and cleared when callback receives a picture or the camera could
     * not be set up. Gates both click actions.
     */
    private boolean isPreviewing = false;
    private CameraHandlerThread mThread = null;

    public final static int MAX_WIDTH = 1920;
    public final static int MAX_HEIGHT = 1080;

    private Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {

        public void onAutoFocus(boolean success, Camera cam) {

            Log.i("==== onAutoFocus ====: ", success + "");
        }
    };
    /**
     * Passed as the jpeg argument of takePicture, so data holds compressed JPEG bytes; clearing
     * isPreviewing blocks new taps while the save runs.
     */
    private Camera.PictureCallback callback = new Camera.PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i("====onPictureTaken==== ", "pic taken");
            isPreviewing = false;
            MyCameraThread.this.onPictureTaken(data, camera);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_camera);
        surfaceView = (SurfaceView) findViewById(R.id.myCameraView);
        btnCapture = (ImageView) findViewById(R.id.btn_camera);
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.setClickable(true);
        surfaceView.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_camera:
                if (isPreviewing) {
                    takePic();
                }
                break;
            case R.id.myCameraView:
                if (isPreviewing) {
                    camera.autoFocus(focusCallback);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Sets JPEG output and focuses first; the picture is taken only when autofocus succeeds, so a
     * failed focus takes nothing.
     */
    private void takePic() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        camera.setParameters(parameters);
        camera.autoFocus(new Camera.AutoFocusCallback() {

            public void onAutoFocus(boolean success, Camera cam) {
                if (success) {
                    cam.takePicture(null, null, null, callback);
                }

            }
        });
    }


    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.i("===surfaceChanged====", "surfaceChanged");

    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("===surfaceCreated====", "surfaceCreated");
        // The open is posted to the camera thread; this call returns once the camera is open.
        openCameraThread();
        // Runs after the wait, whose monitor hand-off makes the camera written on the handler
        // thread visible here; a null camera makes getParameters throw, and the catch leaves it
        // null.
        setCameraParam(holder);
        // A failed open or failed configuration both leave camera null, so this branch turns
        // previewing off.
        if (camera != null) {
            camera.startPreview();
        } else {
            isPreviewing = false;
        }
    }

    /**
     * Runs on the handler thread through openThreadCamera; a RuntimeException from Camera.open, as
     * when the camera cannot be connected, is logged and leaves camera null.
     */
    private void openCamera() {
        try {
            camera = Camera.open();
            isPreviewing = true;
        } catch (RuntimeException e) {
            Log.e("openCamera ", " failed to open front camera");
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }


    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();

        // mThread exists only after the first surfaceCreated; the next surfaceCreated starts a new one.
        if ((mThread != null) && mThread.isAlive()) {
            // quit() stops the Looper so the thread ends, dropping any posts still queued.
            mThread.quit();
            mThread = null;
        }
    }

    /**
     * 関数名: releaseCamera<br>
     * 機能概要:カメラをクローズする<br>
     * 備考  :なし<br>
     */
    private void releaseCamera() {
        if (null != camera) {
            Log.i("releaseCamera", "release Success");
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void onPictureTaken(byte[] data, Camera camera) {
        // 1. Create a File Uri
        Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(imageUri);
            out.write(data);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Preview stops when a picture is taken, so it is restarted here for the next shot.
        camera.startPreview(); // 預覽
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

            // An IOException here lands in the catch, which releases the camera and leaves it
            // null.
            camera.setPreviewDisplay(holder);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            camera.setParameters(parameters);

        } catch (Exception e) {
            releaseCamera();
        }
    }

    private void openCameraThread() {

        if (mThread == null) {
            try {
                // The constructor starts the thread and waits for its Looper before returning.
                mThread = new CameraHandlerThread(CAMERA_THREAD_NAME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Holds mThread's monitor for the call, the same lock notifyCameraOpened takes, and waits
        // there until the camera thread has run the open.
        synchronized (mThread) {
            // Posting inside the synchronized block means notifyCameraOpened, which needs the same
            // monitor, cannot run until wait() releases it, so the wakeup cannot arrive before the
            // wait begins.
            mThread.openThreadCamera();
            try {
                mThread.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class CameraHandlerThread extends HandlerThread implements
            Camera.AutoFocusCallback, Camera.PreviewCallback {
        Handler mHandler = null;

        public CameraHandlerThread(String name) throws InterruptedException {
            super(name);
            // start() must come before getLooper(), which blocks until the new thread has created
            // its Looper.
            start();
            mHandler = new Handler(getLooper());
        }

        synchronized void notifyCameraOpened() {
            // notify() requires this object's monitor, hence the synchronized method.
            notify();
        }

        void openThreadCamera() {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing camera first makes a failed open leave null rather than an earlier
                    // object.
                    camera = null;
                    try {
                        openCamera();
                        Log.d("CameraHandlerThread", "run");
                    } catch (Exception e) {
                        Log.d("CameraHandlerThread", e.toString());
                        interrupt();
                    }

                    // Runs whether or not the open succeeded, and wakes surfaceCreated, which waits
                    // on this object.
                    notifyCameraOpened();

                }
            });
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        }
    }
}
