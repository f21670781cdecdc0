/*
 * Runs the upload-records tab (1) and the received-files tab (2) end to end as user z9001 against
 * AppTest's in-process server. send puts files on the server by uploading a drawn TIFF page over
 * SOAP, the way another user would. Results are read back from the server's AttFileInfo and
 * Employee tables through query. HTTP downloads through FileDownloader need bindDownloadService
 * first, and printing needs installPrinter, whose Spooler records jobs so tests can count them.
 * endProcess undoes the download binding and the context property after each test.
 */
package me.pqpo.i_scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.DB.DBItemDAO;
import me.pqpo.i_scan.DB.FileItem;
import me.pqpo.i_scan.FileManageer.DownloadFileFragment;
import me.pqpo.i_scan.FileManageer.DownloadFilePreviewDialog;
import me.pqpo.i_scan.FileManageer.FilePreviewDialog;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.ImageFormatUtil;

import org.junit.After;
import org.junit.Test;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FilesTest extends AppTest {
    /**
     * Page size of every sent file; assertPage checks the shown image against it.
     */
    private static final int W = 96, H = 128;
    /**
     * Counts sends within one test so each uploaded file name is unique, formatted as 0001, 0002
     * and so on.
     */
    private int serial;

    @After
    public void endProcess() {
        // Unbinds FileDownloader's service so the next test does not start already bound to it.
        FileDownloader.getImpl().unBindService();
        // Removes the property installPrinter sets, so later tests get the default contexts.
        System.clearProperty("robolectric.createActivityContexts");
    }

    /** Job 11: sent files listed; one fetched over SOAP (servers 0-7) and shown; ticked ones deleted; none ticked refused. */
    @Test
    public void uploadRecordsListOpenOverSoapAndDeleteTicked() throws Exception {
        // z9001 sends a to z9002 and b to z9003, so both are z9001's upload records.
        String a = send("z9001", "z9002"), b = send("z9001", "z9003");
        TabMainPage main = open(0, 1);
        ListView list = main.findViewById(R.id.lvUploadRecord);
        // Waits until the fetched records are listed as two rows.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        View rowA = row(list, a), rowB = row(list, b);
        assertEquals(query("SELECT UploadDateTime FROM AttFileInfo WHERE PKey='" + b + "'"),
                ((TextView) rowB.findViewById(R.id.tvUploadDateTime)).getText().toString());
        assertEquals("接收者：z9003", ((TextView) rowB.findViewById(R.id.tvUploadUserID)).getText().toString());

        main.findViewById(R.id.btnDeleteUploadedFile).performClick();
        // With no row ticked, the delete button only warns.
        assertTrue(ShadowToast.showedToast("請先選擇檔案"));

        rowB.findViewById(R.id.layoutRecordRow).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FilePreviewDialog);
        // The preview shows b's page, and the file has been stored on the phone.
        assertPage(ShadowDialog.getLatestDialog(), b);
        ShadowDialog.getLatestDialog().findViewById(R.id.imgBack).performClick();

        rowA.findViewById(R.id.cbSelectToDelete).performClick();
        // the list reuses a's row for b, as on scrolling
        list.getAdapter().getView(list.indexOfChild(rowB), rowA, list);
        // a's tick must stay with file a even though its view now shows b; this click ticks b
        // through b's own row, so both files get deleted.
        rowB.findViewById(R.id.cbSelectToDelete).performClick();
        main.findViewById(R.id.btnDeleteUploadedFile).performClick();
        // The adapter goes null once no records remain.
        waitFor(() -> list.getAdapter() == null);
        assertEquals("TRUE", flag("IsPostBeDel", a));
        assertEquals("TRUE", flag("IsPostBeDel", b));
        // The delete button hides once the list is empty.
        assertEquals(View.GONE, main.findViewById(R.id.btnDeleteUploadedFile).getVisibility());
    }

    /** Job 11: on a later server the sent file is fetched over HTTP by FileDownloader, shown and deleted from the preview. */
    @Test
    public void uploadRecordFetchedOverHttpOnLaterServerAndDeletedFromPreview() throws Exception {
        String a = send("z9001", "z9002");
        // Bound before the login so that downloads on server 8 reach the in-process service.
        bindDownloadService();
        TabMainPage main = open(8, 1);
        ListView list = main.findViewById(R.id.lvUploadRecord);
        waitFor(() -> list.getChildCount() == 1);
        row(list, a).findViewById(R.id.layoutRecordRow).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FilePreviewDialog);
        Dialog preview = ShadowDialog.getLatestDialog();
        // assertPage returns the local copy, which is checked below to be gone after the delete.
        File file = assertPage(preview, a);

        preview.findViewById(R.id.btnDeleteUploadedFileDialog).performClick();
        // Deleting from the preview closes it and empties the list.
        waitFor(() -> !preview.isShowing() && list.getAdapter() == null);
        assertEquals("TRUE", flag("IsPostBeDel", a));
        // The local copy is removed too.
        assertFalse(file.exists());
    }

    /** Job 12: a received file comes by the 15-second poll, which reports the user alive and goes on after a poll without network; shown, printed, deleted. */
    @Test
    public void receivedFileArrivesByPollIsShownPrintedAndDeleted() throws Exception {
        installPrinter();
        TabMainPage main = open(0, 2);
        ListView list = main.findViewById(R.id.lvNeedDownload);
        // The first poll must have marked z9001 alive before anything else is checked.
        waitFor(() -> alive() != null);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network, the next poll must fail and show the error toast.
        shadowOf(network).setActiveNetworkInfo(null);
        waitFor(() -> ShadowToast.showedToast("連線發生錯誤"));
        shadowOf(network).setActiveNetworkInfo(connected);
        // Cleared so that a fresh value proves a poll ran after the network came back.
        execute("UPDATE Employee SET LastAliveDT=NULL");
        String a = send("z9002", "z9001");
        idle(5000);
        // Five seconds on, the new file is not listed yet and waits for a later poll.
        assertEquals(0, list.getChildCount());
        // Both the new row and a new alive mark show the poll kept going after the failed one.
        waitFor(() -> list.getChildCount() == 1 && alive() != null);
        View row = row(list, a);
        assertEquals("傳送者：z9002", ((TextView) row.findViewById(R.id.tvFileUploader)).getText().toString());

        // Offline, opening the row must show the fragment's loading dialog and then close it when
        // the fetch fails.
        shadowOf(network).setActiveNetworkInfo(null);
        row.findViewById(R.id.layoutReceiveRow).performClick();
        Dialog loading = ReflectionHelpers.getField(main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DownloadFileFragment).findFirst().get(), "mDialog");
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());
        // Back online, the same row opens its preview.
        shadowOf(network).setActiveNetworkInfo(connected);
        row.findViewById(R.id.layoutReceiveRow).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadFilePreviewDialog);
        Dialog preview = ShadowDialog.getLatestDialog();
        File file = assertPage(preview, a);

        preview.findViewById(R.id.btnPrintDowloadedFileDialog).performClick();
        // The Spooler holds exactly one job, labeled with the fetched file's name.
        List<PrintJob> jobs = main.getSystemService(PrintManager.class).getPrintJobs();
        assertEquals(1, jobs.size());
        assertEquals(file.getName(), jobs.get(0).getInfo().getLabel());

        preview.findViewById(R.id.btnDeleteDowloadedFileDialog).performClick();
        waitFor(() -> !preview.isShowing());
        // Deleting a received file sets IsReceBeDel, not IsPostBeDel.
        assertEquals("TRUE", flag("IsReceBeDel", a));
        assertFalse(file.exists());
    }

    /** Job 12: ticked received files are deleted, the others stay, also with a row reused, one opened meanwhile or one come again; none ticked is refused. */
    @Test
    public void receivedFilesTickedAreDeleted() throws Exception {
        String a = send("z9002", "z9001"), b = send("z9003", "z9001"), c = send("z9003", "z9001");
        // A fourth file is sent and renamed to scan on the server; the wait below for exactly
        // three rows shows it is left off the list.
        execute("UPDATE AttFileInfo SET FileName='scan' WHERE PKey='" + send("z9002", "z9001") + "'");
        TabMainPage main = open(0, 2);
        ListView list = main.findViewById(R.id.lvNeedDownload);
        waitFor(() -> list.getChildCount() == 3);
        main.findViewById(R.id.btnDeleteDowloadedFile).performClick();
        assertTrue(ShadowToast.showedToast("請先選擇檔案"));
        assertEquals(3, list.getChildCount());

        View rowA = row(list, a);
        rowA.findViewById(R.id.cbDFSelectToDelete).performClick();
        // a's view is rebound to show b, as scrolling would do.
        list.getAdapter().getView(list.indexOfChild(row(list, b)), rowA, list);
        row(list, c).findViewById(R.id.cbDFSelectToDelete).performClick();
        // Opening b starts a fetch whose loading dialog is still up when delete is pressed.
        row(list, b).findViewById(R.id.layoutReceiveRow).performClick();
        Dialog loading = ReflectionHelpers.getField(ConnectionManager.getInstance(main), "mDialog");
        assertTrue(loading.isShowing());
        main.findViewById(R.id.btnDeleteDowloadedFile).performClick();
        // Delete must remove a and c while b's fetch still finishes into its preview.
        waitFor(() -> list.getChildCount() == 1 && ShadowDialog.getLatestDialog() instanceof DownloadFilePreviewDialog);
        assertFalse(loading.isShowing());
        assertEquals("TRUE", flag("IsReceBeDel", a));
        assertEquals("FALSE", flag("IsReceBeDel", b));
        assertEquals("TRUE", flag("IsReceBeDel", c));
        // The only row left is b.
        assertEquals(b, ((FileItem) list.getAdapter().getItem(0)).getPKey());

        // The server restores a, so a poll brings it back unticked.
        execute("UPDATE AttFileInfo SET IsReceBeDel=0 WHERE PKey='" + a + "'");
        waitFor(() -> list.getChildCount() == 2);
        row(list, b).findViewById(R.id.cbDFSelectToDelete).performClick();
        main.findViewById(R.id.btnDeleteDowloadedFile).performClick();
        // Waits for any drop below two rows, then checks that exactly one stayed, which catches a
        // delete that removed both.
        waitFor(() -> list.getChildCount() < 2);
        assertEquals(1, list.getChildCount());
        // Only the ticked b went; a came back without its old tick.
        assertEquals(a, ((FileItem) list.getAdapter().getItem(0)).getPKey());
    }

    /** Job 13: with auto print on, a file fetched over HTTP is printed once and flagged IsBeDown, the user staying on the tab. */
    @Test
    public void autoPrintPrintsFileFetchedOverHttpOnceAndFlagsIt() throws Exception {
        String a = send("z9002", "z9001");
        TabMainPage main = receivedOnLaterServerWithAutoPrint();
        ListView list = main.findViewById(R.id.lvNeedDownload);
        row(list, a).findViewById(R.id.layoutReceiveRow).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadFilePreviewDialog);
        File file = assertPage(ShadowDialog.getLatestDialog(), a);
        // The HTTP fetch is flagged IsBeDown on the server.
        waitFor(() -> "TRUE".equals(flag("IsBeDown", a)));
        // Waiting for a poll after the download shows that a later poll does not print the file
        // again.
        execute("UPDATE Employee SET LastAliveDT=NULL");
        waitFor(() -> alive() != null);
        idle(1000);
        List<PrintJob> jobs = main.getSystemService(PrintManager.class).getPrintJobs();
        assertEquals(1, jobs.size());
        assertEquals(file.getName(), jobs.get(0).getInfo().getLabel());
        // The screen stays on tab 2: auto print does not switch tabs.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // No delete happened along the way.
        assertFalse(ShadowToast.showedToast("刪除成功"));
    }

    /** Job 13: a download that fails (404) with auto print on prints nothing, says so and drops the row. */
    @Test
    public void autoPrintSurvivesFailedHttpDownload() throws Exception {
        String a = send("z9002", "z9001");
        // Removing the stored file on the server makes the HTTP fetch answer 404.
        Files.delete(new File(query("SELECT FullPath FROM AttFileInfo WHERE PKey='" + a + "'")).toPath());
        TabMainPage main = receivedOnLaterServerWithAutoPrint();
        ListView list = main.findViewById(R.id.lvNeedDownload);
        row(list, a).findViewById(R.id.layoutReceiveRow).performClick();
        waitFor(() -> ShadowToast.showedToast("檔案不存在"));
        idle(1000);
        // The row is dropped, leaving the list with no adapter.
        assertNull(list.getAdapter());
        assertTrue(main.getSystemService(PrintManager.class).getPrintJobs().isEmpty());
        // A failed download is not flagged.
        assertEquals("FALSE", flag("IsBeDown", a));
    }

    /** A colleague sends a page the way the app does: a black/white TIFF through OneFileUpload2_M; its PKey. */
    private String send(String from, String to) throws Exception {
        Bitmap page = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // A black rectangle spans x 24–72 and y 32–64 on a white 96×128 page; assertPage samples
        // inside it and below it.
        new Canvas(page).drawRect(W / 4f, H / 4f, W * 3 / 4f, H / 2f, black);
        File tif = File.createTempFile("page", ".tif");
        // Written with the app's own TIFF writer, so the page is 1-bit just as the app sends it.
        assertTrue(ImageFormatUtil.saveBitmap2Tiff(page, tif.getPath()));
        // The name is sender.receiver, a fixed stamp and the serial, which keeps it unique for the
        // lookup below.
        String name = String.format("%s.%s.20261217050247-%04d.tif", from, to, ++serial);
        SoapObject call = new SoapObject("http://tempuri.org/", "OneFileUpload2_M")
                .addProperty("fs", Base64.encodeToString(Files.readAllBytes(tif.toPath()), Base64.NO_WRAP))
                .addProperty("strConnStr", "Data Source=" + servers()[0] + ";Initial Catalog=LHG;")
                .addProperty("strDBName", "iScan_M").addProperty("strReceiverID", to).addProperty("strUUserID", from)
                .addProperty("fileName", name).addProperty("strCCFromID", from);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(call);
        // Called directly on the first address with a 5-second timeout, without going through the
        // app.
        new HttpTransportSE("http://" + servers()[0] + "/LHGWS/LHGWS.asmx", 5000).call("http://tempuri.org/OneFileUpload2_M", envelope);
        // Finds the PKey by the unique file name.
        return query("SELECT PKey FROM AttFileInfo WHERE FileName='" + name + "'");
    }

    /** z9001 logs in and opens a tab; upload records only once the app has fetched them. */
    private TabMainPage open(int server, int tab) throws Exception {
        TabMainPage main = login(server, "z9001");
        DBItemDAO records = new DBItemDAO(main);
        if (tab == 1) {
            // For the records tab, waits until the app has stored z9001's upload records locally,
            // so the tab has something to show.
            waitFor(() -> !records.getListByUploadUserId("z9001").isEmpty());
        }
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Gives the selected tab one second to settle.
        idle(1000);
        return main;
    }

    /** The row of the list showing the file with this PKey. */
    private static View row(ListView list, String pKey) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows adapter position first-visible + i, so only visible rows are searched.
            if (((FileItem) list.getAdapter().getItem(list.getFirstVisiblePosition() + i)).getPKey().equals(pKey)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + pKey);
    }

    /** The preview shows the sent page, fetched onto the phone; the file. */
    private File assertPage(Dialog preview, String pKey) throws Exception {
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imgFileImage)).getDrawable()).getBitmap();
        assertEquals(W, shown.getWidth());
        assertEquals(H, shown.getHeight());
        // Point x 48, y 42 lies inside the rectangle and must be black; y 96 lies below it and
        // must be white.
        assertEquals(Color.BLACK, shown.getPixel(W / 2, H / 3));
        assertEquals(Color.WHITE, shown.getPixel(W / 2, H * 3 / 4));
        // The local copy lives under the shared file folder, named as on the server.
        File file = new File(CommonData.getInstance().getmFilePath(), query("SELECT FileName FROM AttFileInfo WHERE PKey='" + pKey + "'"));
        assertTrue(file.exists());
        return file;
    }

    private String flag(String column, String pKey) {
        // Returns the column as text, such as TRUE or FALSE for the flags.
        return query("SELECT " + column + " FROM AttFileInfo WHERE PKey='" + pKey + "'");
    }

    private String alive() {
        // Null until a poll reports z9001 alive.
        return query("SELECT LastAliveDT FROM Employee WHERE EmplID='z9001'");
    }

    /** z9001 on server 8 switches auto print on and waits on 接收文件 for the one received file. */
    private TabMainPage receivedOnLaterServerWithAutoPrint() throws Exception {
        bindDownloadService();
        installPrinter();
        TabMainPage main = open(8, 2);
        Toolbar toolbar = main.findViewById(R.id.toobar);
        // Goes through onOptionsItemSelected, the same path a menu tap takes; it returns true when
        // the item is handled.
        assertTrue(main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_auto_print)));
        assertTrue(toolbar.getMenu().findItem(R.id.menu_auto_print).isChecked());
        ListView list = main.findViewById(R.id.lvNeedDownload);
        // The single received file must be listed before the caller opens it.
        waitFor(() -> list.getChildCount() == 1);
        return main;
    }

    /** Android binds FileDownloader's download service with the binder its onBind returns. */
    private void bindDownloadService() {
        ComponentName name = new ComponentName(app, FileDownloadService.SeparateProcessService.class);
        FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get();
        // From now on, bindService for this component connects to the binder the created service
        // returned.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
        // Its ":filedownloader" process shares this JVM: the service took over the message flow that stays the app's in the app's process.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    /** The device's print system, taking jobs and listing them to the app's PrintManager, which prints from an activity's own context. */
    private void installPrinter() {
        // Set before any activity is built, so the PrintManager gets an activity context.
        System.setProperty("robolectric.createActivityContexts", "true");
        // Reports the device as able to print.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        // Calls that the app's PrintManager makes on the print service are passed by method name
        // to a new Spooler.
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class,
                ReflectionHelpers.createDelegatingProxy(IPrintManager.class, new Spooler()));
    }

    /**
     * In-memory print service: each installPrinter call creates a new one with an empty job list.
     */
    public static class Spooler {
        final List<PrintJobInfo> jobs = new ArrayList<>();

        /**
         * Records a queued job with a new id and the given label; nothing is rendered from the
         * document.
         */
        public Bundle print(String label, IPrintDocumentAdapter document, PrintAttributes attributes, String pkg, int appId, int userId) {
            PrintJobInfo job = new PrintJobInfo();
            job.setId(new PrintJobId());
            job.setLabel(label);
            job.setAttributes(attributes);
            job.setAppId(appId);
            job.setState(PrintJobInfo.STATE_QUEUED);
            jobs.add(job);
            return null;
        }

        public List<PrintJobInfo> getPrintJobInfos(int appId, int userId) {
            // Returns every recorded job, whatever the app id or user id.
            return jobs;
        }
    }
}
