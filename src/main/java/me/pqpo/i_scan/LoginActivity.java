/*
 * Login screen that checks an employee ID and password against a server chosen from a spinner.
 * onCreate shows a welcome dialog for 1.5 seconds, records the install time on first launch and
 * restores saved credentials. attemptLogin validates the fields and, after a short delay, sends a
 * SOAP query through ConnectionManager with this activity as the callback. processFinish handles
 * the reply: an empty result switches servers through changeIP and retries, and a matching row
 * stores the user in CommonData and opens TabMainPage.
 */
package me.pqpo.i_scan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.TreeMap;

import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.Conn.Login.LHGUser;
import me.pqpo.i_scan.Conn.Login.LoginRs;
import me.pqpo.i_scan.SharedPreferences.SharedPreferencesUtil;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.DialogUtil;
import me.pqpo.i_scan.Util.TimeUtils;
import me.pqpo.i_scan.common.SCApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * A login screen that offers login via account/password.
 */
public class LoginActivity extends AppCompatActivity implements ConnectionManager.AsyncResponse {
    private String TAG = "LoginActivity";

    private EditText edAccount;
    private EditText edPassword;
    private CheckBox cbSaveUserInfo;
    /**
     * Follows the checkbox; credentials are saved only after a successful login and only while
     * this is true.
     */
    private boolean isSave;
    private Spinner spinner;

    private Context context;
    private Gson gson = new Gson();
    private CommonData commonData;
    protected ProgressDialog mDialog;
    protected boolean isShowing = false;
    private Handler mHandler = new Handler();
    /**
     * Parameters for the SOAP call, rebuilt for each request; TreeMap keeps the keys in sorted
     * order.
     */
    private TreeMap<String, String> mSoapPropertyMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;

        final WelcomeDialog dialog = new WelcomeDialog(context);
        dialog.show();
        /*------dialog effect------*/
        mDialog = DialogUtil.createProgressDialog(context, "請稍候");
        // Set up the login form.
        edAccount = findViewById(R.id.edAccount);
        // Posted on the view so the welcome dialog closes 1500 ms after it appears, whether or not
        // the user has touched anything.
        edAccount.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 1500);

        edPassword = findViewById(R.id.edPassword);
        cbSaveUserInfo = findViewById(R.id.cbSaveUserInfo);

        spinner = findViewById(R.id.spinner_server);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The spinner position indexes the same string array that changeIP rotates
                // through, and the connection string is rebuilt to point at the chosen server.
                SCApplication.serverIp = getResources().getStringArray(R.array.login_server_ip)[arg2];
                CommonData.DB_CONN_STR = "Data Source=" + SCApplication.serverIp + ";Initial Catalog=LHG;User Id=iScan;Password=YOUR_DB_PASSWORD;";
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        commonData = CommonData.getInstance();

        boolean isFirstLaunch = SharedPreferencesUtil.getSharedPreferenceSetting(context, "first_launch");
        String installTime = SharedPreferencesUtil.getSharedPreferenceData(context, "install_time");

        // The install time is written only once, when first_launch is set or no time is stored,
        // and first_launch is then cleared.
        if (isFirstLaunch || installTime.equals("")) {
            String currentTime = TimeUtils.getInstallTime();
            SharedPreferencesUtil.saveSharedPreferenceData(context, "install_time", currentTime);
            SharedPreferencesUtil.saveSharedPreferenceSetting(context, "first_launch", false);
        }

        Button mLoginButton = findViewById(R.id.btnLogin);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // The checkbox state is restored from a saved setting, while account and password come
        // from separate entries.
        isSave = SharedPreferencesUtil.getSharedPreferenceSetting(context, "save_user_info");
        if (isSave) {
            cbSaveUserInfo.setChecked(isSave);
            edAccount.setText(SharedPreferencesUtil.getSharedPreferenceData(context, "user_id"));
            edPassword.setText(SharedPreferencesUtil.getSharedPreferenceData(context, "user_pwd"));
        } else {
            edAccount.setText("");
            edPassword.setText("");
        }

        // Changing the checkbox saves the setting at once, but the stored credentials change only
        // at the next login result.
        cbSaveUserInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isSave = isChecked;
                SharedPreferencesUtil.saveSharedPreferenceSetting(context, "save_user_info", isChecked);
            }
        });
    }

    private void attemptLogin() {
        // Reset errors.
        edAccount.setError(null);
        edPassword.setError(null);
        // Store values at the time of the login attempt.
        final String mAccount = edAccount.getText().toString();
        final String password = edPassword.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Reject an empty password.
        if (TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            Log.d(TAG, "==== TextUtils.isEmpty(password) ====: " + TextUtils.isEmpty(password));
            edPassword.setError(getString(R.string.error_invalid_password));
            focusView = edPassword;
            cancel = true;
        }
        // Check for a valid account.
        if (TextUtils.isEmpty(mAccount)) {
            edAccount.setError(getString(R.string.error_field_required));
            focusView = edAccount;
            cancel = true;
        }
        // When both fields fail, focus goes to the account field because it is checked last and
        // overwrites focusView.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            showLoadingDialog();
            // The query starts 600 ms later, after the loading dialog is already on screen.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MSQL_Login(mAccount, password);
                }
            }, 600);

        }
    }

    /**
     * Moves to the next server in the array and returns true, or gives up once requestCount is
     * over 2. Starting from 0, the counts 0, 1 and 2 each allow a switch, so three retries follow
     * the first attempt; the fourth empty reply resets the count and shows the toast.
     */
    private boolean changeIP() {
        if (SCApplication.requestCount > 2) {
            SCApplication.requestCount = 0;
            Toast.makeText(context, "伺服器無法連線，請聯絡廠商。", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            String[] ipArr = getResources().getStringArray(R.array.login_server_ip);
            // With the servers [A, B, C], current B gives index 1 and moves to C, and C wraps to
            // A. A server not in the array gives -1, and (-1 + 1) % 3 moves to A.
            int index = linearSearch(ipArr, SCApplication.serverIp) % ipArr.length;
            if (index < ipArr.length * 2) {
                SCApplication.serverIp = ipArr[(index + 1) % ipArr.length];
                CommonData.DB_CONN_STR = "Data Source=" + SCApplication.serverIp + ";Initial Catalog=LHG;User Id=iScan;Password=YOUR_DB_PASSWORD;";
                SCApplication.requestCount += 1;
                return true;
            }
        }
        return false;
    }

    // Linear search for the index of target; -1 if absent
    private int linearSearch(String[] searchArr, String target) {
        for (int i = 0; i < searchArr.length; i++) {
            if (searchArr[i].equals(target))
                return i;
        }
        return -1;
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 3;
    }

    /**
     * 連線server 進登入
     */
    private void MSQL_Login(String strUserID, String strUserPWD) {
        // The ID and password go into a SELECT on dbo.Employee that also requires IsMobilePhone=1,
        // so only mobile-enabled accounts can return a row.
        mSoapPropertyMap = new TreeMap<>();
        mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        // single quotes are doubled so the values stay inside the SQL string literals
        mSoapPropertyMap.put("strSQL", "SELECT * FROM dbo.Employee WHERE EmplID=" + "'"
                + strUserID.replace("'", "''") + "'" + " AND EmplPassword=" + "'" + strUserPWD.replace("'", "''") + "'"
                + " AND IsMobilePhone=1");
        // The "api_user_login" tag is passed back unchanged to processFinish or conntionError.
        ConnectionManager
                .getInstance(context)
                .SoapRequest(
                        "api_user_login",
                        "MSQL_SelectData",
                        mSoapPropertyMap,
                        this);
    }

    @Override
    public void processFinish(String api, String METHOD_NAME, String result) {
        // An empty result counts as a server that could not be reached: the query is sent again to
        // the next server with the current field values, and the dialog closes only when changeIP
        // gives up.
        if (result.equals("")) {
            if (changeIP()) {
                MSQL_Login(edAccount.getText().toString(), edPassword.getText().toString());
            } else {
                closeLoadingDialog();
            }
            return;
        }
        closeLoadingDialog();
        Log.d(TAG, "METHOD_NAME ==== " + METHOD_NAME);
        // If convertXml2Json returns null, Gson returns null as well, and the error path below
        // runs.
        LoginRs userRs = gson.fromJson(convertXml2Json(result), LoginRs.class);
        if (userRs == null) {
            conntionError(api, METHOD_NAME, "連線發生錯誤");
            return;
        }
        //已登入成功
        if (userRs.DocumentElement != null) {
            // DocumentElement is present only when the query returned a matching employee row.
            LoginSuccess(userRs.DocumentElement.LHG);
            Toast.makeText(this, "登入成功", Toast.LENGTH_SHORT).show();
        } else {
            // On a wrong password, the password field is cleared and both stored credentials are
            // blanked, whatever the checkbox says.
            edPassword.setError(getString(R.string.error_incorrect_password));
            edPassword.requestFocus();
            edPassword.setText("");
            saveUserInfo("", "");
        }
    }

    private void LoginSuccess(LHGUser.UserInfo user_info) {
        Log.d(TAG, "==== PKey ====: " + user_info.PKey);
        Log.d(TAG, "==== EmplID ====: " + user_info.EmplID);
        Log.d(TAG, "==== DisplayName ====: " + user_info.DisplayName);
        /* data 放進commonData ,避免global memory 直接取用commonData 即可*/
        commonData.setStrUUserID(user_info.EmplID);
        commonData.setStrDisplayName(user_info.DisplayName);
        if (isSave) {
            saveUserInfo(
                    edAccount.getText().toString(),
                    edPassword.getText().toString());
        } else {
            saveUserInfo("", "");
        }
        // finish removes the login screen from the back stack, so pressing back from the main page
        // does not return to it.
        startActivity(new Intent(this, TabMainPage.class));
        finish();
    }

    private void saveUserInfo(String account, String password) {
        SharedPreferencesUtil.saveSharedPreferenceData(context, "user_id", account);
        SharedPreferencesUtil.saveSharedPreferenceData(context, "user_pwd", password);
    }

    @Override
    public void conntionError(String api, String METHOD_NAME, String error_msg) {
        Toast.makeText(context, error_msg, Toast.LENGTH_SHORT).show();
        closeLoadingDialog();
    }

    /**
     * Extracts the diffgram part of the SOAP response as JSON; null when the response has none.
     */
    private String convertXml2Json(String xmlStr) {
        JSONObject jsonObj = null;
        try {
            jsonObj = XML.toJSONObject(xmlStr);
            // Follows the fixed path soap:Envelope, soap:Body, MSQL_SelectDataResponse,
            // MSQL_SelectDataResult, diffgr:diffgram; any missing level throws JSONException and
            // leads to null.
            jsonObj = jsonObj.getJSONObject("soap:Envelope")
                    .getJSONObject("soap:Body")
                    .getJSONObject("MSQL_SelectDataResponse")
                    .getJSONObject("MSQL_SelectDataResult")
                    .getJSONObject("diffgr:diffgram");
        } catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
        Log.d("JSON", "diffgram extracted");
        return jsonObj.toString();
    }

    /**
     * The isShowing flag records that this class opened the dialog, so closeLoadingDialog
     * dismisses it only after a matching show.
     */
    public void showLoadingDialog() {
        if (context != null && mDialog != null && !mDialog.isShowing()) {
            Log.d(TAG, "==== showLoadingDialog ====");
            isShowing = true;
            mDialog.show();
            // The custom layout is set after show, because the dialog installs its own content
            // while it is being created, which would replace a layout set earlier.
            mDialog.setContentView(R.layout.progress_dialog);
        }
    }

    public void closeLoadingDialog() {
        // Calling this more than once is harmless: the flag is cleared on the first call, and
        // later calls do nothing.
        if (mDialog != null && isShowing) {
            isShowing = false;
            mDialog.dismiss();
            Log.d(TAG, "==== closeLoadingDialog ====");
        }
    }
}
