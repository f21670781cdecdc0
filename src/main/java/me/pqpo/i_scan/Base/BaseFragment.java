/*
 * Base fragment that gives subclasses the host activity as context, a Handler and a shared
 * progress dialog. showLoadingDialog and closeLoadingDialog must be paired: the isShowing flag,
 * set only by the show path, is what allows the close. The FragmentLifecycle hooks forward to the
 * fragment's own onPause and onResume.
 */
package me.pqpo.i_scan.Base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;

import me.pqpo.i_scan.R;
import me.pqpo.i_scan.Util.DialogUtil;
import me.pqpo.i_scan.Util.FragmentLifecycle;

public class BaseFragment extends Fragment implements FragmentLifecycle {
     // variables
     private String TAG = "BaseFragment";
     protected ProgressDialog mDialog;

     protected Context context;
     protected Handler mHandler;

     protected boolean isShowing = false;

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // 取得本類別的 Context(請勿使用getApplicationContext)
          context = getActivity();
          mHandler = new Handler();

          // Created once per onCreate from the activity context; both dialog methods rely on it
          // existing, so they must not run before onCreate.
          mDialog = DialogUtil.createProgressDialog(context, "請稍候");
     }


     @Override
     public void onPauseFragment() {
          Log.i(TAG, "onPauseFragment()");
          // Calls the fragment's own onPause directly, so subclass pause logic runs whenever the
          // FragmentLifecycle hook fires.
          onPause();
     }


     @Override
     public void onResumeFragment() {
          Log.i(TAG, "onResumeFragment()");
          onResume();
     }

     /**
      * 顯示Loading dialog
      */
     public void showLoadingDialog() {
          // 為了避免還沒拿到activity的讀取資料就問題，先判斷是不是存在

          if (null != context.getApplicationContext()) {
               // 尚未顯示時才顯示
               if (null != mDialog && !mDialog.isShowing()) {
                    Log.d(TAG, "==== showLoadingDialog ====");
                    isShowing = true;
                    // The dialog's default content is built while it is first shown, so the custom
                    // layout is set after show() to replace it.
                    mDialog.show();
                    mDialog.setContentView(R.layout.progress_dialog);
               }
          }
     }


     /**
      * 關閉Loading dialog
      */
     public void closeLoadingDialog() {

          // The check uses isShowing rather than mDialog.isShowing(), so only a dialog opened
          // through showLoadingDialog is dismissed here.
          if (null != mDialog && isShowing) {
               isShowing = false;
               mDialog.dismiss();
               Log.d(TAG, "==== closeLoadingDialog ====");
          }
     }
}
