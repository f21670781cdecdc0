/*
 * Base activity that hides the window title and keeps the activity itself in context for
 * subclasses, logging onCreate and onResume.
 */
package me.pqpo.i_scan.Base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
     // variables
     private String TAG = "BaseActivity";
     protected ProgressDialog mDialog;

     protected Context context;
     protected boolean isShowing = false;

     @Override
     public void onCreate(Bundle savedInstanceState) {
          // Window features have to be requested before any content is set, so this runs ahead of
          // super.onCreate and any setContentView in subclasses.
          requestWindowFeature(Window.FEATURE_NO_TITLE);  // 不顯示標題列
          super.onCreate(savedInstanceState);
          Log.d(TAG, "==== onCreate ====");
          // 取得本類別的 Context(請勿使用getApplicationContext)
          context = this;
     }


     @Override
     protected void onResume() {
          super.onResume();
          Log.d(TAG, "==== onResume ====");
     }

}
