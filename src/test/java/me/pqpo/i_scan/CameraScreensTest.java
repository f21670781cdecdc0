/*
 * Drives the two camera screens under Robolectric's shadow camera. Creating the surface starts the
 * preview, a tap on the view asks for focus, and the shutter button leads to a picture only after
 * a focus that succeeds. The test pulls the camera's JPEG callback and fires it by hand. The
 * resulting gallery insert is then checked through the fake media provider and a stream registered
 * for its first row. A third test checks that the camera thread ends on pause and that the preview
 * returns on resume.
 */
package me.pqpo.i_scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;

import me.pqpo.i_scan.Camera.MyCamera;
import me.pqpo.i_scan.Camera.MyCameraThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {

    /** Job 15: MyCamera previews, focuses on tap, shoots after focus and saves the JPEG to the gallery. */
    @Test
    public void myCameraSavesPictureToGallery() throws Exception {
        shootIntoGallery(MyCamera.class);
    }

    /** Job 15: MyCameraThread does the same with the camera opened on its HandlerThread. */
    @Test
    public void myCameraThreadSavesPictureToGallery() throws Exception {
        shootIntoGallery(MyCameraThread.class);
    }

    /** Job 15: leaving MyCameraThread ends its camera thread; coming back opens the camera again. */
    @Test
    public void myCameraThreadEndsItsThreadOnPauseAndReopensOnReturn() throws Exception {
        ActivityController<MyCameraThread> screen = Robolectric.buildActivity(MyCameraThread.class).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.get().findViewById(R.id.myCameraView)).getFakeSurfaceHolder();
        // The screen is itself the surface callback, so calling it directly stands in for the
        // surface appearing.
        screen.get().surfaceCreated(holder);
        Thread thread = ReflectionHelpers.getField(screen.get(), "mThread");
        screen.pause();
        // join waits up to 2 seconds, so a thread that is slow to end still passes.
        thread.join(2000);
        assertFalse(thread.isAlive());
        screen.resume();
        // The surface is reported again after resume, as happens on coming back to the screen.
        screen.get().surfaceCreated(holder);
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(screen.get(), "camera")).isPreviewing());
    }

    private static void shootIntoGallery(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        SurfaceView view = activity.findViewById(R.id.myCameraView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Every callback the screen added to the holder is told the surface exists, and that is
        // what starts the preview.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());
        assertEquals(holder, shadow.getPreviewDisplay());

        view.performClick();
        assertTrue(shadow.hasRequestedAutoFocus());
        shadow.invokeAutoFocusCallback(true, camera);
        // A focus after a plain tap must not take a picture, so the camera holds no JPEG callback
        // yet.
        assertNull(ReflectionHelpers.getField(camera, "mJpegCallback"));

        activity.findViewById(R.id.btn_camera).performClick();
        // A failed focus after the shutter press still takes no picture.
        shadow.invokeAutoFocusCallback(false, camera);
        assertNull(ReflectionHelpers.getField(camera, "mJpegCallback"));
        activity.findViewById(R.id.btn_camera).performClick();
        shadow.invokeAutoFocusCallback(true, camera);

        // the first row Robolectric's FakeMediaProvider ("media" authority) inserts
        Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(entry, saved);
        byte[] jpeg = photo();
        // The preview is stopped first, as on a real capture, so the later isPreviewing check
        // proves the screen restarted it.
        camera.stopPreview();
        Camera.PictureCallback device = ReflectionHelpers.getField(camera, "mJpegCallback");
        device.onPictureTaken(jpeg, camera);
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // There must be exactly one image row, with id 1, the id the output stream was
            // registered for.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
        }
        // The saved bytes equal the JPEG exactly, so the screen writes the camera's bytes
        // unchanged.
        assertArrayEquals(jpeg, saved.toByteArray());
        assertTrue(shadow.isPreviewing());
        assertFalse(shadow.isReleased());
    }

    private static byte[] photo() {
        // A plain white 120×160 JPEG at quality 90; only its bytes matter, because they are
        // compared after saving.
        Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
