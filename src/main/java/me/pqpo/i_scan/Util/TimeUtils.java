/*
 * Returns the current local time as a 14-digit stamp; both methods build a fresh SimpleDateFormat
 * on every call.
 */
package me.pqpo.i_scan.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    /** 安裝時間, 第一次啟動時存入 */
    public static String getInstallTime() {
        return getCurrentTime();
    }

    /** 檔名用的時間 yyyyMMddHHmmss */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
