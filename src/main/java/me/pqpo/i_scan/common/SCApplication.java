/*
 * Application subclass that keeps static server-connection state and a reference to itself; the
 * reference is set in onCreate, so getInstance returns null before then.
 */
package me.pqpo.i_scan.common;

import android.app.Application;

public class SCApplication extends Application {
    /** 目前連線的伺服器 IP(login_server_ip 之一) */
    public static String serverIp;
    /** 換 IP 重試次數 */
    public static int requestCount;
    public static boolean isRequestOneFileUpload2_M, isSecondTime;

    private static SCApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SCApplication getInstance() {
        return instance;
    }
}
