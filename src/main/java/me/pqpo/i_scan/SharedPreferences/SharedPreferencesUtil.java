/*
 * Reads and writes boolean and string settings in the app's private preferences file named i-Scan;
 * every call opens that same file through the Context it is given.
 */
package me.pqpo.i_scan.SharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App 自己的設定檔, commit 讓背景執行緒馬上讀得到
 */
public class SharedPreferencesUtil {

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("i-Scan", Context.MODE_PRIVATE);
    }

    /** 沒存過時為 false */
    public static boolean getSharedPreferenceSetting(Context context, String key) {
        return get(context).getBoolean(key, false);
    }

    /**
     * Writes synchronously with commit, but the boolean success result is discarded, so callers
     * cannot see a failed write.
     */
    public static void saveSharedPreferenceSetting(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).commit();
    }

    /** 沒存過時為 "" */
    public static String getSharedPreferenceData(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static void saveSharedPreferenceData(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }
}
