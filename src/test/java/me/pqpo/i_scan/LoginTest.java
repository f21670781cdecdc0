/*
 * Drives the login screen under Robolectric using the fixtures inherited from AppTest. Each test
 * builds a fresh LoginActivity, fills it directly or through submitLogin, and checks the started
 * Intent, field errors, toasts, stored preferences and the values placed in CommonData and
 * SCApplication. submitLogin yields the next Intent when the login is accepted and null when it is
 * refused, and the tests use that as their pass or fail signal. Some tests change shared
 * conditions first, such as the active network, cut-short replies or the save-login box, before
 * acting.
 */
package me.pqpo.i_scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import me.pqpo.i_scan.SharedPreferences.SharedPreferencesUtil;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.common.SCApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * The welcome dialog must be showing right after setup and must close by itself after the
     * idle. A second start is closed through its close image instead of the timer.
     */
    @Test
    public void startShowsWelcomeDialogThatClosesAndStoresInstallTime() {
        assertTrue(app instanceof SCApplication);
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome instanceof WelcomeDialog && welcome.isShowing());
        // install_time is already written while the dialog is still up, before any timed close.
        assertFalse(SharedPreferencesUtil.getSharedPreferenceData(app, "install_time").isEmpty());
        // The 1500 ms idle has to cover the dialog's own close delay, or the next assertion still
        // finds it showing.
        idle(1500);
        assertFalse(welcome.isShowing());

        Robolectric.buildActivity(LoginActivity.class).setup();
        welcome = ShadowDialog.getLatestDialog();
        welcome.findViewById(R.id.imgCloseDialog).performClick();
        assertFalse(welcome.isShowing());
    }

    /**
     * Index 2 selects the third entry of servers(). A good login must point both
     * SCApplication.serverIp and the database connection string at that same entry, and load the
     * account's id and display name into the CommonData singleton.
     */
    @Test
    public void rightAccountOpensMainPageOnChosenServer() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A non-null Intent means the login went through; its component names the next screen.
        Intent next = submitLogin(login, 2, "z9002", "1234");
        assertEquals(TabMainPage.class.getName(), next.getComponent().getClassName());
        assertEquals(servers()[2], SCApplication.serverIp);
        assertTrue(CommonData.DB_CONN_STR.contains(servers()[2]));
        assertEquals("z9002", CommonData.getInstance().getStrUUserID());
        assertEquals("陳美玲", CommonData.getInstance().getStrDisplayName());
    }

    /**
     * With both fields empty, each field gets its own error. Once the account is filled, only the
     * password error remains, and validation stops the request so no activity is started.
     */
    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = login.findViewById(R.id.edAccount);
        EditText password = login.findViewById(R.id.edPassword);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.error_field_required), account.getError());
        assertEquals(login.getString(R.string.error_invalid_password), password.getError());
        account.setText("z9001");
        login.findViewById(R.id.btnLogin).performClick();
        // The next submit clears the account error because the field is now filled, while the
        // empty password still fails.
        assertNull(account.getError());
        assertNotNull(password.getError());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * A wrong password for z9001, and z9004 with the otherwise correct password, are both refused
     * with the incorrect-password error and start nothing.
     */
    @Test
    public void wrongPasswordAndNonMobileUserAreRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.edPassword);
        assertNull(submitLogin(login, 0, "z9001", "9999"));
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError());
        // A refused password is wiped from the field, so the user has to type it again.
        assertEquals("", password.getText().toString());

        assertNull(submitLogin(login, 0, "z9004", "1234"));
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError());
    }

    /**
     * Two failure paths are covered: no active network, and a reachable server whose replies are
     * cut short. Each must show the connection-error toast and hide the loading dialog mDialog,
     * and the second must not be reported as a password error.
     */
    @Test
    public void noNetworkOrReplyCutShortShowsConnectionErrorAndClosesLoading() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored before the second half of the
        // test.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(submitLogin(login, 0, "z9001", "1234"));
        assertEquals("連線發生錯誤", ShadowToast.getTextOfLatestToast());
        assertFalse(login.mDialog.isShowing());

        // Restoring the network makes the second failure come only from the cut-short replies.
        shadowOf(network).setActiveNetworkInfo(connected);
        cutRepliesShort();
        assertNull(submitLogin(login, 0, "z9001", "1234"));
        assertEquals("連線發生錯誤", ShadowToast.getTextOfLatestToast());
        // A broken reply must not be reported as a wrong password on the field.
        assertNull(((EditText) login.findViewById(R.id.edPassword)).getError());
        assertFalse(login.mDialog.isShowing());
    }

    /**
     * With the save box ticked, a successful login stores the account and password. A new
     * LoginActivity then starts with the box ticked and both fields filled from that store.
     */
    @Test
    public void savedLoginFillsTheNextStart() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.cbSaveUserInfo)).setChecked(true);
        assertNotNull(submitLogin(login, 0, "z9003", "1234"));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.cbSaveUserInfo)).isChecked());
        assertEquals("z9003", ((EditText) again.findViewById(R.id.edAccount)).getText().toString());
        assertEquals("1234", ((EditText) again.findViewById(R.id.edPassword)).getText().toString());
    }
}
