/*
 * Builds two kinds of dialog without showing them: a progress dialog with a message and a confirm
 * dialog with two buttons. The caller decides when to show each.
 */
package me.pqpo.i_scan.Util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    /** 讀取中 dialog, 呼叫端 show 後再 setContentView */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // A touch outside does not close it, but cancelable stays at its default, so the back key
        // still can.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** 確認 dialog, 取消鍵只關閉 */
    public static AlertDialog createDialog(Context context, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positive) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, null)
                .create();
    }
}
