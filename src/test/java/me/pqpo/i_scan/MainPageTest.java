/*
 * Exercises the tabbed main page reached after a login. It covers the tabs and server code, the
 * receivers and upload records copied from the server into local tables, the receivers dialog,
 * password change, per-user auto print, delete all and log out. Tests first insert rows into
 * dbo.AttFileInfo through server with seed, log in through the inherited login or submitLogin
 * helpers, then inspect the UI, the local DAOs, the server rows via query and the stored
 * preferences. Loading happens in the background, so checks on local tables poll with waitFor. The
 * private helpers at the end open menus, confirm dialogs and read rows of the receivers list.
 */
package me.pqpo.i_scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.stream.Collectors;

import me.pqpo.i_scan.AdditionalFunctions.ChangePasswordDialog;
import me.pqpo.i_scan.AdditionalFunctions.ReceiverIDSettingDialog;
import me.pqpo.i_scan.DB.DBItemDAO;
import me.pqpo.i_scan.DB.FileItem;
import me.pqpo.i_scan.DB.ReceiverTableDAO;
import me.pqpo.i_scan.SharedPreferences.SharedPreferencesUtil;
import me.pqpo.i_scan.Util.CommonData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainPageTest extends AppTest {

    /** Job 3: tabs, the server's code, receivers and the user's live upload records loaded locally. */
    @Test
    public void mainPageShowsTabsCodeAndLoadsReceiversAndUploads() throws Exception {
        // U1 is a live upload from z9001 to z9002. U2 is from the same sender but flagged as
        // post-deleted, so only U1 may reach the local upload list.
        seed("U1", "z9002", "z9001", false);
        seed("U2", "z9003", "z9001", true);
        // Server index 3 is the entry whose code the page must display as S04.
        TabMainPage main = login(3, "z9001");
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("上傳文件", tabs.getTabAt(0).getText());
        assertEquals("上傳紀錄", tabs.getTabAt(1).getText());
        assertEquals("接收文件", tabs.getTabAt(2).getText());
        assertEquals("S04", ((TextView) main.findViewById(R.id.text_view_code)).getText().toString());
        ReceiverTableDAO receivers = new ReceiverTableDAO(main);
        // Receivers arrive asynchronously, so the test polls until the two expected rows exist.
        waitFor(() -> receivers.getAll().size() == 2);
        DBItemDAO items = new DBItemDAO(main);
        waitFor(() -> !items.getListByUploadUserId("z9001").isEmpty());
        // The post-deleted U2 must be filtered out, leaving exactly U1.
        assertEquals(List.of("U1"), keys(items.getListByUploadUserId("z9001")));
    }

    /** Jobs 3 and 4: replies cut short, on coming back to the app and asking for receivers, change nothing loaded. */
    @Test
    public void repliesCutShortLeaveReceiversAndUploadsAsLoaded() throws Exception {
        seed("U1", "z9002", "z9001", false);
        Intent next = submitLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), 0, "z9001", "1234");
        // The page is built from the login Intent through a controller so that it can later be
        // paused and resumed.
        ActivityController<TabMainPage> page = Robolectric.buildActivity(TabMainPage.class, next).setup();
        ReceiverTableDAO receivers = new ReceiverTableDAO(page.get());
        DBItemDAO items = new DBItemDAO(page.get());
        // The first full load must be in place before replies are broken, so the later checks
        // compare against a known state.
        waitFor(() -> receivers.getAll().size() == 2 && !items.getListByUploadUserId("z9001").isEmpty());
        cutRepliesShort();
        // Coming back to the page makes it ask the server again, and this time every reply is cut
        // short.
        page.pause().resume();
        page.get().findViewById(R.id.tvSettingReceiver).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReceiverIDSettingDialog);
        // The failed reloads must neither clear nor duplicate the rows already stored.
        assertEquals(2, receivers.getAll().size());
        assertEquals(List.of("U1"), keys(items.getListByUploadUserId("z9001")));
    }

    /** Job 4: the receivers dialog lists the colleagues; a tap ticks and stores one, another unticks. */
    @Test
    public void receiverDialogTogglesChosenReceiver() throws Exception {
        TabMainPage main = login(3, "z9001");
        ReceiverTableDAO receivers = new ReceiverTableDAO(main);
        ListView list = openReceivers(main);
        assertEquals(2, list.getCount());
        assertEquals("林志豪", name(list, 0));
        assertEquals("陳美玲", name(list, 1));
        tap(list, 0);
        assertEquals(R.mipmap.icon_checked, icon(list, 0));
        assertTrue(receivers.getReceiverSetting("z9003"));
        assertEquals(List.of("z9003"), CommonData.getInstance().getmReceiverList());

        // Closing through the back image and reopening checks that the tick is read back when the
        // dialog is rebuilt, and that reopening adds no receiver rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.imgBack).performClick();
        list = openReceivers(main);
        assertEquals(R.mipmap.icon_checked, icon(list, 0));
        assertEquals(R.mipmap.icon_unchecked, icon(list, 1));
        assertEquals(2, receivers.getAll().size());
        tap(list, 0);
        assertEquals(R.mipmap.icon_unchecked, icon(list, 0));
        assertFalse(receivers.getReceiverSetting("z9003"));
        assertTrue(CommonData.getInstance().getmReceiverList().isEmpty());
    }

    /** Job 5: a good new password changes it on the server and in the saved login. */
    @Test
    public void changePasswordUpdatesServerAndSavedLogin() throws Exception {
        // The save box is ticked so that the stored password can be checked after the change.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.cbSaveUserInfo)).setChecked(true);
        Intent next = submitLogin(login, 3, "z9001", "1234");
        TabMainPage main = Robolectric.buildActivity(TabMainPage.class, next).setup().get();
        // The 2000 ms idle lets the page's start-up loads finish before the dialog is opened.
        idle(2000);
        Dialog dialog = changePassword(main, "5678", "5678");
        // The dialog closes itself only after a successful change, so its closing is the signal to
        // check the server.
        waitFor(() -> !dialog.isShowing());
        assertEquals("變更密碼成功", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", query("SELECT EmplPassword FROM dbo.Employee WHERE EmplID='z9001'"));
        assertEquals("5678", SharedPreferencesUtil.getSharedPreferenceData(app, "user_pwd"));
    }

    /** Job 5: empty or unequal fields are refused; an unsaved login is not written on change. */
    @Test
    public void changePasswordRefusesEmptyAndUnequalFields() throws Exception {
        TabMainPage main = login(3, "z9001");
        Dialog dialog = changePassword(main, "", "");
        EditText newPwd = dialog.findViewById(R.id.edNewPwd);
        EditText checkPwd = dialog.findViewById(R.id.edCheckPwd);
        assertEquals(main.getString(R.string.error_field_required), newPwd.getError());
        newPwd.setText("5678");
        dialog.findViewById(R.id.btnConfirmChangePwd).performClick();
        assertEquals(main.getString(R.string.error_field_required), checkPwd.getError());
        checkPwd.setText("5679");
        dialog.findViewById(R.id.btnConfirmChangePwd).performClick();
        assertEquals(main.getString(R.string.error_pwd_not_match), checkPwd.getError());
        // Idling before the checks shows that no delayed request slipped through after the
        // refusals.
        idle(2000);
        assertTrue(dialog.isShowing());
        assertEquals("1234", query("SELECT EmplPassword FROM dbo.Employee WHERE EmplID='z9001'"));

        checkPwd.setText("5678");
        dialog.findViewById(R.id.btnConfirmChangePwd).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("5678", query("SELECT EmplPassword FROM dbo.Employee WHERE EmplID='z9001'"));
        assertEquals("", SharedPreferencesUtil.getSharedPreferenceData(app, "user_pwd"));
    }

    /** Job 6: auto print switches on and off per user; another user does not inherit it. */
    @Test
    public void autoPrintIsKeptPerUser() throws Exception {
        // Selecting the item flips its checked state. Logging in as z9002 shows it unchecked, and
        // logging back in as z9001 shows it still on, so the setting is kept per user.
        TabMainPage main = login(3, "z9001");
        MenuItem autoPrint = menuItem(main, R.id.menu_auto_print);
        assertFalse(autoPrint.isChecked());
        main.onOptionsItemSelected(autoPrint);
        assertTrue(autoPrint.isChecked());

        assertFalse(menuItem(login(3, "z9002"), R.id.menu_auto_print).isChecked());
        main = login(3, "z9001");
        autoPrint = menuItem(main, R.id.menu_auto_print);
        assertTrue(autoPrint.isChecked());
        main.onOptionsItemSelected(autoPrint);
        assertFalse(autoPrint.isChecked());
    }

    /** Job 7: delete all removes the local files and marks every upload and received file deleted. */
    @Test
    public void deleteAllClearsLocalFilesAndServerRecords() throws Exception {
        // z9001 sends U1 and U2 and receives R1. X1 passes between two other users and must appear
        // in neither result.
        seed("U1", "z9002", "z9001", false);
        seed("U2", "z9003", "z9001", false);
        seed("R1", "z9001", "z9002", false);
        seed("X1", "z9003", "z9002", false);
        TabMainPage main = login(3, "z9001");
        DBItemDAO items = new DBItemDAO(main);
        // Two uploads and one received file must be stored locally before anything is deleted.
        waitFor(() -> items.getListByUploadUserId("z9001").size() == 2 && items.getListByUserId("z9001").size() == 1);
        // This file is named like a document sent from z9002 to z9001, so the test can see whether
        // delete all removes it from the app's file folder.
        File file = new File(CommonData.getInstance().getmFilePath(), "z9002.z9001.20240101120000-0000.tif");
        assertTrue(file.createNewFile());

        // Cancelling leaves the file in place; only the positive button runs the deletion.
        confirm(main, R.id.menu_delete_all, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists());
        confirm(main, R.id.menu_delete_all, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "刪除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        // LISTAGG joins the flagged keys in sorted order, so the sent side must read exactly U1,U2
        // and the received side exactly R1.
        assertEquals("U1,U2", query("SELECT LISTAGG(PKey, ',') WITHIN GROUP (ORDER BY PKey) FROM dbo.AttFileInfo WHERE IsPostBeDel=1"));
        assertEquals("R1", query("SELECT LISTAGG(PKey, ',') WITHIN GROUP (ORDER BY PKey) FROM dbo.AttFileInfo WHERE IsReceBeDel=1"));
        assertTrue(items.getListByUploadUserId("z9001").isEmpty());
        assertTrue(items.getListByUserId("z9001").isEmpty());
    }

    /** Job 8: log out closes the app after the confirmation, not when it is cancelled. */
    @Test
    public void logoutClosesAppAfterConfirmation() throws Exception {
        // The negative button leaves the activity running; only the positive one finishes it.
        TabMainPage main = login(3, "z9001");
        confirm(main, R.id.menu_logout, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        confirm(main, R.id.menu_logout, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    /**
     * Inserts one AttFileInfo row whose file name begins with sender then receiver, and whose web
     * path puts the receiver folder before the sender folder. For example, seed("U1", "z9002",
     * "z9001", false) gives a name starting z9001.z9002. with IsPostBeDel false.
     */
    private void seed(String pKey, String to, String from, boolean postDeleted) throws Exception {
        String name = from + "." + to + ".20240101120000-" + pKey + ".tif";
        try (PreparedStatement st = server.connection().prepareStatement("INSERT INTO dbo.AttFileInfo (PKey, UserID, UpLoadUserID,"
                + " FileName, FileSize, WebPath, UploadDate, UploadDateTime, IsPostBeDel) VALUES (?, ?, ?, ?, 10, ?, '20240101', ?, ?)")) {
            st.setString(1, pKey);
            st.setString(2, to);
            st.setString(3, from);
            st.setString(4, name);
            st.setString(5, "/i-Scan_Upload/iScan_M/" + to + "/20240101/" + from + "/" + name);
            st.setString(6, "2024-01-01 12:00:00.000");
            st.setBoolean(7, postDeleted);
            st.executeUpdate();
        }
    }

    /**
     * Reduces the items to their keys in list order, so whole lists can be compared in one
     * assertion.
     */
    private static List<String> keys(List<FileItem> items) {
        return items.stream().map(FileItem::getPKey).collect(Collectors.toList());
    }

    /**
     * Reads the item from the options menu that Robolectric recorded for the activity.
     */
    private static MenuItem menuItem(TabMainPage main, int id) {
        return shadowOf(main).getOptionsMenu().findItem(id);
    }

    /**
     * Selects the menu item, clicks the given button on the AlertDialog it opens, and idles 100 ms
     * so the outcome is posted.
     */
    private static void confirm(TabMainPage main, int menuId, int button) {
        main.onOptionsItemSelected(menuItem(main, menuId));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(100);
    }

    /**
     * Opens the change-password dialog from the menu, fills both fields, submits once, and returns
     * the dialog for further checks.
     */
    private static Dialog changePassword(TabMainPage main, String pwd, String check) {
        main.onOptionsItemSelected(menuItem(main, R.id.menu_change_pwd));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChangePasswordDialog);
        ((EditText) dialog.findViewById(R.id.edNewPwd)).setText(pwd);
        ((EditText) dialog.findViewById(R.id.edCheckPwd)).setText(check);
        dialog.findViewById(R.id.btnConfirmChangePwd).performClick();
        return dialog;
    }

    /**
     * Waits until the receivers dialog is showing, then idles so the ListView lays out its rows;
     * before that, getChildAt(0) returns null.
     */
    private static ListView openReceivers(TabMainPage main) throws InterruptedException {
        main.findViewById(R.id.tvSettingReceiver).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReceiverIDSettingDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvReceiver);
        idle(100);
        assertNotNull(list.getChildAt(0));
        return list;
    }

    private static String name(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvReceiverName)).getText().toString();
    }

    /**
     * Returns the resource id that the row's check image was created from, which the tests compare
     * with the checked and unchecked mipmaps.
     */
    private static int icon(ListView list, int position) {
        return shadowOf(((ImageView) list.getChildAt(position).findViewById(R.id.imgCheckbox)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the row through performItemClick so the list's item listener runs, and requires the
     * database-update toast after every tap.
     */
    private static void tap(ListView list, int position) {
        View row = list.getChildAt(position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        assertEquals("資料庫更新成功", ShadowToast.getTextOfLatestToast());
    }
}
