/*
 * Shows the welcome layout as a full-screen dialog that back presses and outside taps cannot
 * close, so the close image is the only way to dismiss it.
 */
package me.pqpo.i_scan;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class WelcomeDialog extends Dialog {
    private Context context;
    private ImageView imgWelcomeBg, imgCloseDialog;

    public WelcomeDialog(Context context) {
        super(context, R.style.MyFullScreenDialog);
        this.setContentView(R.layout.welcome_dialog);
        // Turning off cancel means the dismiss call set up in findView is the only way out.
        this.setCancelable(false);
        this.context = context;
        findView();
    }

    private void findView() {
        imgCloseDialog= (ImageView) findViewById(R.id.imgCloseDialog);
        imgWelcomeBg= (ImageView) findViewById(R.id.imgWelcomeBg);
        imgCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelcomeDialog.this.dismiss();
            }
        });
    }


}
