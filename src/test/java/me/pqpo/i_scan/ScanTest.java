/*
 * Drives the scan screen end to end under Robolectric. A test logs in as z9001, may choose
 * receivers in the receiver dialog, and opens ImageHandleActivity from the intent a tab item
 * starts. It then feeds the screen a generated JPEG through a faked gallery result or camera
 * callback, crops the page and sends it. The checks read back the cropped bitmap, the watermark
 * text in CommonData, toasts, and AttFileInfo rows through query. The helpers run in order: login
 * before open, pick before crop, and crop before send, because each works on the screen state the
 * step before it leaves.
 */
package me.pqpo.i_scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import me.pqpo.i_scan.AdditionalFunctions.ReceiverIDSettingDialog;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.ImageFormatUtil;
import me.pqpo.i_scan.common.SCApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends AppTest {

    /** Job 9: album photo is rotated, cropped, binarized, watermarked and sent as TIFF to each chosen receiver. */
    @Test
    public void albumPageIsSentToEachChosenReceiver() throws Exception {
        ImageHandleActivity scan = open(login(true), R.id.navigation_album, "action_album");
        // A 300x400 photo is portrait, so the dark band that photo draws covers x 60–240 and y
        // 50–150, in the upper part.
        pick(scan, photo(300, 400));
        scan.findViewById(R.id.btnRotate).performClick();
        Bitmap page = crop(scan);
        assertEquals(360, page.getWidth());
        assertEquals(260, page.getHeight());
        // Reads all 93,600 pixels row by row, so index i sits in row i / 360.
        int[] px = new int[360 * 260];
        page.getPixels(px, 0, 360, 0, 0, 360, 260);
        int bottomInk = 0;
        for (int i = 0; i < px.length; i++) {
            assertTrue(px[i] == Color.BLACK || px[i] == Color.WHITE);
            // Indexes from 360*230 on are the last 30 rows (rows 230–259), and only black pixels
            // there are counted.
            bottomInk += i >= 360 * 230 && px[i] == Color.BLACK ? 1 : 0;
        }
        // The bottom strip must hold more than 20 black pixels; the band drawn by photo lies far
        // above it.
        assertTrue(bottomInk > 20);
        // The band was rows 50–150 of the upright photo. A clockwise quarter turn moves it to
        // about columns 250–349 of the 400x300 image, which puts x=280 inside it and x=130
        // outside. A turn the other way would move it to columns 50–149, so these two pixels fix
        // the direction of the rotation.
        assertEquals(Color.BLACK, page.getPixel(280, 130));
        assertEquals(Color.WHITE, page.getPixel(130, 130));
        // The watermark holds the sender ID with a name in brackets, the send time, and a serial
        // of the form ID-4 digits-0001 for the day's first page.
        assertTrue(CommonData.getInstance().getmWaterMarkerContent()
                .matches("z9001\\(王小明\\) 傳送時間:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 單號:z9001-\\d{4}-0001"));

        send(scan);
        assertTrue(ShadowToast.showedToast("上傳檔案成功"));
        // There is one row per chosen receiver, and login(true) picked two of them.
        assertEquals("2", query("SELECT COUNT(*) FROM AttFileInfo WHERE UpLoadUserID='z9001'"));
        for (String to : new String[] {"z9002", "z9003"}) {
            // The stored name is sender.receiver.14-digit time stamp-4 digits.tif.
            assertTrue(query("SELECT FileName FROM AttFileInfo WHERE UserID='" + to + "'")
                    .matches("z9001\\." + to + "\\.\\d{14}-\\d{4}\\.tif"));
            Bitmap tiff = ImageFormatUtil.openTiffFileAsBitmap(
                    new File(query("SELECT FullPath FROM AttFileInfo WHERE UserID='" + to + "'")));
            // The stored TIFF must decode to the same pixels as the cropped page, so writing and
            // reading it loses nothing after binarization.
            assertTrue(tiff.sameAs(page));
        }
    }

    /** Job 9: a photo over 2000 px is decoded at a reduced size for cropping. */
    @Test
    public void largePhotoIsDecodedSmallerForCropping() throws Exception {
        ImageHandleActivity scan = open(login(false), R.id.navigation_album, "action_album");
        pick(scan, photo(3000, 2250));
        Bitmap shown = ((BitmapDrawable) ((ImageView) scan.findViewById(R.id.iv_crop)).getDrawable()).getBitmap();
        // Half of 3000x2250 is 1500x1125. The expected 1125x1500 swaps width and height, so this
        // landscape photo is also shown turned to portrait.
        assertEquals(1125, shown.getWidth());
        assertEquals(1500, shown.getHeight());
    }

    /** Job 9: each page sent on the same day gets the next serial in its watermark. */
    @Test
    public void watermarkSerialCountsTodaysPages() throws Exception {
        TabMainPage main = login(true);
        // Both pages share one login, so the receivers stay chosen, and the second send counts as
        // the day's second page.
        for (String serial : new String[] {"0001", "0002"}) {
            ImageHandleActivity scan = open(main, R.id.navigation_album, "action_album");
            pick(scan, photo(300, 400));
            crop(scan);
            assertTrue(CommonData.getInstance().getmWaterMarkerContent().endsWith("-" + serial));
            send(scan);
        }
        // Two pages times two receivers gives four rows.
        assertEquals("4", query("SELECT COUNT(*) FROM AttFileInfo"));
    }

    /** Job 9: with no receiver chosen, sending asks for one and opens the receiver dialog. */
    @Test
    public void sendingWithoutReceiverOpensReceiverDialog() throws Exception {
        ImageHandleActivity scan = cropped(false);
        scan.findViewById(R.id.naviSend).performClick();
        assertEquals("還沒指定傳送者", ShadowToast.getTextOfLatestToast());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReceiverIDSettingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The refused send leaves the table empty.
        assertEquals("0", query("SELECT COUNT(*) FROM AttFileInfo"));
    }

    /** Job 9: backing out of the gallery closes the scan screen. */
    @Test
    public void cancelledPickClosesScan() throws Exception {
        ImageHandleActivity scan = open(login(false), R.id.navigation_album, "action_album");
        ShadowActivity.IntentForResult req = shadowOf(scan).getNextStartedActivityForResult();
        // A cancel with no data must finish the activity.
        shadowOf(scan).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
    }

    /** Job 14: when the server stops answering before the upload, the page goes to the next server in the list. */
    @Test
    public void uploadMovesOnWhenTheServerStops() throws Exception {
        ImageHandleActivity scan = cropped(true);
        scan.findViewById(R.id.naviSend).performClick();
        // A non-null receiver ID marks that sending has begun, and the servers are started only
        // after that.
        waitFor(() -> CommonData.getInstance().getStrReceiverID() != null);
        String[] all = servers();
        // copyOfRange drops index 0, so every listed address except the first is passed on.
        startServer(Arrays.copyOfRange(all, 1, all.length));
        waitFor(scan::isFinishing);
        // The app must have switched its serverIp to the second entry of the list.
        assertEquals(all[1], SCApplication.serverIp);
        assertEquals("2", query("SELECT COUNT(*) FROM AttFileInfo WHERE UpLoadUserID='z9001'"));
    }

    /** Job 9: an upload whose reply breaks off is not reported sent, and its progress dialog closes. */
    @Test
    public void uploadWithReplyCutShortIsNotReportedSent() throws Exception {
        ImageHandleActivity scan = cropped(true);
        scan.findViewById(R.id.naviSend).performClick();
        waitFor(() -> CommonData.getInstance().getStrReceiverID() != null);
        cutRepliesShort();
        // pDlg is the main fragment's progress dialog. It is read by reflection so the test can
        // watch it close.
        Dialog upload = ReflectionHelpers.getField(scan.getSupportFragmentManager().findFragmentById(R.id.main_fragment), "pDlg");
        // Gives the cut-off reply time to be handled before the test waits for the dialog to
        // close.
        idle(1000);
        waitFor(() -> !upload.isShowing());
        assertFalse(ShadowToast.showedToast("上傳檔案成功"));
        // The activity stays open instead of finishing as it does after a successful send.
        assertFalse(scan.isFinishing());
    }

    /** Job 10: camera picture is focused, shot, cropped and sent. */
    @Test
    public void cameraPageIsSent() throws Exception {
        ImageHandleActivity scan = open(login(true), R.id.navigation_camera, "action_camera");
        SurfaceView view = scan.findViewById(R.id.myCameraView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric's fake holder only records its callbacks, so the test fires surfaceCreated
        // itself to start the preview.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(scan.getSupportFragmentManager().findFragmentById(R.id.main_fragment), "camera");
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());
        scan.findViewById(R.id.naviTakePic).performClick();
        // A failed focus must not take a picture, so no JPEG callback is registered yet.
        shadow.invokeAutoFocusCallback(false, camera);
        assertNull(ReflectionHelpers.getField(camera, "mJpegCallback"));
        scan.findViewById(R.id.naviTakePic).performClick();
        shadow.invokeAutoFocusCallback(true, camera);
        // A real camera stops its preview once it takes a picture, and the test does the same
        // before handing over the JPEG.
        camera.stopPreview();
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
        // A landscape 400x300 photo is given, and the cropped page below comes out portrait.
        jpeg.onPictureTaken(photo(400, 300), camera);
        idle(100);
        Bitmap page = crop(scan);
        assertEquals(248, page.getWidth());
        assertEquals(348, page.getHeight());
        send(scan);
        assertEquals("2", query("SELECT COUNT(*) FROM AttFileInfo WHERE UpLoadUserID='z9001'"));
    }

    private TabMainPage login(boolean chooseReceivers) throws Exception {
        ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.Pick");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(gallery, filter);
        TabMainPage main = login(0, "z9001");
        if (chooseReceivers) {
            main.findViewById(R.id.tvSettingReceiver).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReceiverIDSettingDialog);
            ReceiverIDSettingDialog dialog = (ReceiverIDSettingDialog) ShadowDialog.getLatestDialog();
            // Lets the receiver list fill before its child views are clicked.
            idle(100);
            ListView list = dialog.findViewById(R.id.lvReceiver);
            // Clicks rows 0 and 1, which the upload checks expect to be z9002 and z9003.
            for (int i = 0; i < 2; i++) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
            // Closes the dialog with the receivers kept, before the test moves on.
            dialog.findViewById(R.id.imgBack).performClick();
        }
        return main;
    }

    /**
     * Clicks a tab item, checks the action of the intent it started, and builds the scan activity
     * from that same intent.
     */
    private ImageHandleActivity open(TabMainPage main, int item, String action) {
        main.findViewById(item).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        // setup() takes the activity through create, start and resume, so its first request, such
        // as the gallery pick, is already issued.
        return Robolectric.buildActivity(ImageHandleActivity.class, intent).setup().get();
    }

    /** An album photo picked and cropped, ready to send. */
    private ImageHandleActivity cropped(boolean chooseReceivers) throws Exception {
        ImageHandleActivity scan = open(login(chooseReceivers), R.id.navigation_album, "action_album");
        pick(scan, photo(300, 400));
        crop(scan);
        return scan;
    }

    private static void pick(ImageHandleActivity scan, byte[] jpeg) {
        ShadowActivity.IntentForResult req = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, req.intent.getAction());
        assertEquals("image/*", req.intent.getType());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver returns the JPEG bytes when that content URI is opened.
        shadowOf(scan.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg));
        shadowOf(scan).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // Gives the screen time to decode the photo and show it for cropping.
        idle(100);
    }

    private static Bitmap crop(ImageHandleActivity scan) throws InterruptedException {
        scan.findViewById(R.id.navigation_crop).performClick();
        // Waits until the crop step has put the cropped view on screen before reading its bitmap.
        waitFor(() -> scan.findViewById(R.id.imgCroped) != null);
        return ((BitmapDrawable) ((ImageView) scan.findViewById(R.id.imgCroped)).getDrawable()).getBitmap();
    }

    private static void send(ImageHandleActivity scan) throws InterruptedException {
        scan.findViewById(R.id.naviSend).performClick();
        // Finishing is the signal that the upload step returned to the caller.
        waitFor(scan::isFinishing);
    }

    /** A white page with a dark band across its upper part, as JPEG. */
    private static byte[] photo(int w, int h) {
        // For 300x400 the band spans x 60–240 and y 50–150.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint dark = new Paint();
        dark.setColor(Color.DKGRAY);
        new Canvas(b).drawRect(w / 5f, h / 8f, w * 4 / 5f, h * 3 / 8f, dark);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95 leaves the edges near white and dark gray, but not exact, so the
        // binarization still has work to do.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
