/*
 * Shows a full-screen, non-cancelable dialog where the signed-in user types a new password twice
 * and sends it to the server as an SQL UPDATE through the shared ConnectionManager SOAP call. The
 * confirm button runs checkMatch, which stores both entries in fields. If they are non-empty and
 * equal, the request is posted 600 ms later on the Handler. The reply comes back through
 * processFinish or conntionError. On success the saved password preference is updated when saved
 * login is on, and the dialog closes. strPwd1 must be set by checkMatch before the request and the
 * preference write read it.
 */
package me.pqpo.i_scan.AdditionalFunctions;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.TreeMap;

import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.R;
import me.pqpo.i_scan.SharedPreferences.SharedPreferencesUtil;
import me.pqpo.i_scan.Util.CommonData;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ChangePasswordDialog extends Dialog implements ConnectionManager.AsyncResponse {
    private String TAG = "ChangePasswordDialog";
    private Context context;
    private ImageView imgBack;
    private EditText edNewPwd;
    private EditText edCheckPwd;
    private String strPwd1;
    private String strPwd2;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the dialog, so
     * the delayed request runs on that thread.
     */
    private Handler mHandler = new Handler();

    private Button btnConfirmChangePwd;

    public ChangePasswordDialog(Context context) {
        super(context, R.style.MyFullScreenDialog);
        setContentView(R.layout.change_pwd_dialog);
        // With cancel disabled, the back key and outside touches do not close the dialog; only the
        // back image or a successful change dismisses it.
        setCancelable(false);
        this.context = context;
        findviews();
    }

    private void findviews() {
        imgBack = findViewById(R.id.imgBack);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        edNewPwd = findViewById(R.id.edNewPwd);
        edCheckPwd = findViewById(R.id.edCheckPwd);
        btnConfirmChangePwd = findViewById(R.id.btnConfirmChangePwd);
        btnConfirmChangePwd.setOnClickListener(listener);
    }

    /**
     * Builds the UPDATE from the user ID held in CommonData and the confirmed password; the reply
     * is routed back to this object as AsyncResponse under the api_change_pwd tag.
     */
    private void MSQL_ChangePassword() {
        String strUid = CommonData.getInstance().getStrUUserID();
        String strNewPwd = strPwd1;

        // Quotes are doubled so the values stay inside the SQL string literals
        String safePwd = strNewPwd.replace("'", "''");
        // String.valueOf turns a null user ID into the text "null" instead of throwing.
        String safeUid = String.valueOf(strUid).replace("'", "''");

        TreeMap<String, String> soapPropertyMap = new TreeMap<>();
        soapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        soapPropertyMap.put("strSQL", "UPDATE dbo.Employee SET EmplPassword=N'" + safePwd + "' WHERE EmplID='" + safeUid + "'");
        // The update goes through the same MSQL_SelectData SOAP method that ReceiverIDGetter uses
        // for its SELECT, so success is judged from the reply shape in isChangeSuccess.
        ConnectionManager.getInstance(context).SoapRequest("api_change_pwd", "MSQL_SelectData", soapPropertyMap, this);
    }

    @Override
    public void conntionError(String api, String methodName, String msg) {
        Log.d(TAG, "conntionError : result ==== " + methodName + " : " + msg);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void processFinish(String api, String methodName, String msg) {
        Log.d(TAG, "processFinish : result ==== " + methodName + " : " + msg);
        if (isChangeSuccess(msg)) {
            Toast.makeText(context, "變更密碼成功", Toast.LENGTH_SHORT).show();
            updateSharepreference();
        } else {
            Toast.makeText(context, "變更密碼失敗", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts the SOAP XML to JSON with org.json, then walks Envelope, Body, Response, Result,
     * schema and element to read the msdata:IsDataSet flag. A missing node, non-XML text or
     * non-boolean flag raises JSONException, which is caught, so the result stays false.
     */
    private boolean isChangeSuccess(String inputData) {
        boolean isChange = false;
        JSONObject obj = null;
        try {
            obj = XML.toJSONObject(inputData);
            obj = obj.getJSONObject("soap:Envelope").getJSONObject("soap:Body")
                    .getJSONObject("MSQL_SelectDataResponse").getJSONObject("MSQL_SelectDataResult")
                    .getJSONObject("xs:schema").getJSONObject("xs:element");
            isChange = obj.getBoolean("msdata:IsDataSet");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isChange;
    }

    private void updateSharepreference() {
        // The new password is stored only when the user chose to save login info; otherwise
        // preferences are left untouched, and the dialog closes either way.
        boolean isLoginChecked = SharedPreferencesUtil.getSharedPreferenceSetting(context, "save_user_info");
        if (isLoginChecked) {
            SharedPreferencesUtil.saveSharedPreferenceData(context, "user_pwd", strPwd1);
        }
        dismiss();
    }

    /**
     * When checkMatch fails nothing is scheduled; the error is shown on the offending field
     * instead.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean checkPwd = checkMatch();
            if (checkPwd) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MSQL_ChangePassword();
                    }
                }, 600);
            }
        }
    };

    /**
     * Rereads both fields on every click, so later steps use the latest entries. Checks run in
     * order: empty new password, empty confirmation, then mismatch. For example, "abc" and "abd"
     * put the mismatch error on edCheckPwd and return false. The comparison is exact and nothing
     * is trimmed, so " " counts as filled.
     */
    private boolean checkMatch() {
        strPwd1 = edNewPwd.getText().toString();
        strPwd2 = edCheckPwd.getText().toString();

        if (TextUtils.equals(strPwd1, "")) {
            edNewPwd.setError(context.getString(R.string.error_field_required));
            edNewPwd.requestFocus();
            return false;
        }

        if (TextUtils.equals(strPwd2, "")) {
            edCheckPwd.setError(context.getString(R.string.error_field_required));
            edCheckPwd.requestFocus();
            return false;
        } else if (!TextUtils.equals(strPwd1, strPwd2)) {
            edCheckPwd.setError(context.getString(R.string.error_pwd_not_match));
            edCheckPwd.requestFocus();
            return false;
        }
        return true;
    }
}
