package me.pqpo.i_scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import lhgws.LHGWS;
import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.DB.iScanDBHelper;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.common.SCApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test is a new start of the app's process (its static state empty) against a new stand-in
 * company server, in-process, on the addresses of R.array.login_server_ip.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected LHGWS server;
    private File serverDir;
    private HttpServer cutShort;

    @Before
    public void newProcess() throws Exception {
        ReflectionHelpers.setStaticField(ConnectionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CommonData.class, "instance", null);
        iScanDBHelper.database = null;
        SCApplication.serverIp = null;
        SCApplication.requestCount = 0;
        SCApplication.isRequestOneFileUpload2_M = false;
        CommonData.DB_CONN_STR = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        serverDir = Files.createTempDirectory("lhgws").toFile();
        startServer(servers());
    }

    @After
    public void stopServer() {
        server.stop();
        if (cutShort != null) {
            cutShort.stop(0);
        }
    }

    protected String[] servers() {
        return app.getResources().getStringArray(R.array.login_server_ip);
    }

    /** (Re)starts the stand-in on the given addresses only, on the same data. */
    protected void startServer(String... addresses) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = LHGWS.start(serverDir, addresses);
    }

    /** From now on the first server's replies break off inside the SOAP body; the others stay. */
    protected void cutRepliesShort() throws Exception {
        String[] all = servers();
        startServer(Arrays.copyOfRange(all, 1, all.length));
        String[] hostPort = all[0].split(":");
        cutShort = HttpServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
        cutShort.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                    + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        cutShort.start();
    }

    /** One value from the stand-in's database. */
    protected String query(String sql) {
        try (Statement st = server.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Changes the stand-in's data behind the app's back. */
    protected void execute(String sql) throws SQLException {
        try (Statement st = server.connection().createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /** Lets the main looper run, its clock going on, while the network and other threads work. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Picks the server, fills the login screen and presses 登入; the activity it starts, or null. */
    protected static Intent submitLogin(LoginActivity login, int server, String account, String password) throws InterruptedException {
        ((Spinner) login.findViewById(R.id.spinner_server)).setSelection(server);
        idle(100);
        ((EditText) login.findViewById(R.id.edAccount)).setText(account);
        EditText edPassword = login.findViewById(R.id.edPassword);
        edPassword.setText(password);
        ShadowToast.reset();
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> login.isFinishing() || edPassword.getError() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Starts the app, logs in on the given server and opens the main page it starts. */
    protected TabMainPage login(int server, String account) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = submitLogin(login, server, account, "1234");
        assertEquals(TabMainPage.class.getName(), next.getComponent().getClassName());
        TabMainPage main = Robolectric.buildActivity(TabMainPage.class, next).setup().get();
        idle(2000);
        return main;
    }
}
