/*
 * Checks server switching by starting AppTest's in-process server on only some of the configured
 * addresses. The app must move from the chosen address to later ones, wrap past the end of the
 * list, and give up after a bounded number of tries. The third test covers the receiver dialog and
 * the background poll as well as login.
 */
package me.pqpo.i_scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import me.pqpo.i_scan.common.SCApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FailoverTest extends AppTest {

    /** Job 14: the chosen server (the list's last) does not answer, so the login goes round to the first. */
    @Test
    public void loginMovesOnToTheNextServerRoundTheList() throws Exception {
        String[] all = servers();
        // Every address except the last one answers.
        startServer(Arrays.copyOf(all, all.length - 1));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = submitLogin(login, all.length - 1, "z9001", "1234");
        assertEquals(TabMainPage.class.getName(), next.getComponent().getClassName());
        // Moving on from the last index wraps round to index 0.
        assertEquals(all[0], SCApplication.serverIp);
    }

    /** Job 14: with no server answering, three switches and then 伺服器無法連線，請聯絡廠商。 */
    @Test
    public void loginGivesUpAfterThreeSwitches() throws Exception {
        // No address answers, so every attempt fails.
        startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(submitLogin(login, 0, "z9001", "1234"));
        assertEquals("伺服器無法連線，請聯絡廠商。", ShadowToast.getTextOfLatestToast());
        // Starting at index 0, three switches stop at index 3.
        assertEquals(servers()[3], SCApplication.serverIp);
        assertFalse(login.mDialog.isShowing());
    }

    /** The receivers and the poll move on too when the server in use stops answering. */
    @Test
    public void receiversAndPollMoveOnWhenTheServerStops() throws Exception {
        String[] all = servers();
        TabMainPage main = login(0, "z9002");
        // Address 0 stops answering once the login is done.
        startServer(Arrays.copyOfRange(all, 1, all.length));
        main.findViewById(R.id.tvSettingReceiver).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof me.pqpo.i_scan.AdditionalFunctions.ReceiverIDSettingDialog);
        assertEquals(all[1], SCApplication.serverIp);

        // Cleared so that the next value written proves a later poll reached a server.
        execute("UPDATE dbo.Employee SET LastAliveDT=NULL");
        startServer(Arrays.copyOfRange(all, 2, all.length));
        waitFor(() -> query("SELECT LastAliveDT FROM dbo.Employee WHERE EmplID='z9002'") != null);
        // The poll moved on to index 2 or later, the only addresses still answering.
        assertTrue(Arrays.asList(all).indexOf(SCApplication.serverIp) >= 2);
    }
}
