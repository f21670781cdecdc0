/*
 * Fetches the current user's linked contacts from the server, merges them into the local receiver
 * table, and publishes the IDs of selected contacts to CommonData. run() sends the SOAP query, and
 * the reply arrives at processFinish. On an empty reply it switches to the next server address and
 * retries; otherwise it converts the XML to JSON, parses it with Gson and syncs each contact with
 * ReceiverTableDAO. The static SCApplication.requestCount is shared across retries and reset on
 * success or once the retry limit is passed. Callers learn the outcome through DialogInterface,
 * and a settings dialog opens afterward when requested.
 */
package me.pqpo.i_scan.AdditionalFunctions;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.Conn.ReceiverID.ObjectReceiverInfo;
import me.pqpo.i_scan.Conn.ReceiverID.ReceiverResponse;
import me.pqpo.i_scan.DB.ReceiverDBItem;
import me.pqpo.i_scan.DB.ReceiverTableDAO;
import me.pqpo.i_scan.R;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.common.SCApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

public class ReceiverIDGetter implements Runnable, ConnectionManager.AsyncResponse {
    private Context context;
    private String TAG = "ReceiverIDGetter";

    /**
     * When true, a ReceiverIDSettingDialog listing the fetched contacts is shown after a
     * successful fetch.
     */
    private boolean NeedShowDialog;
    /**
     * Optional callback; null is allowed and each use checks for it.
     */
    private DialogInterface dialogInterface;

    private TreeMap<String, String> mSoapPropertyMap;
    private ConnectionManager.AsyncResponse delegate;
    private ArrayList<ObjectReceiverInfo> mReceiverInfoList;

    private Gson gson = new Gson();

    private ReceiverTableDAO receiverTableDAO;

    public ReceiverIDGetter(Context context, boolean needShowDialog, DialogInterface dialogInterface) {
        this.context = context;
        this.NeedShowDialog = needShowDialog;
        receiverTableDAO = new ReceiverTableDAO(context);
        this.dialogInterface = dialogInterface;
    }

    @Override
    public void run() {
        MSQL_SelectDataReceiver();
    }

    /**
     * 查收件人
     */
    private void MSQL_SelectDataReceiver() {
        String strUUserID = CommonData.getInstance().getStrUUserID();

        // Quotes are doubled so the value stays inside the SQL string literal
        String safeUserID = String.valueOf(strUUserID).replace("'", "''");

        //SOAP方式
        mSoapPropertyMap = new TreeMap<>();
        // DB_CONN_STR is read on every call, so a retry after changeIP targets the newly chosen
        // server.
        mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        // Returns one row per linked employee as ContactID and ContactName, sorted by name, for
        // the user ID in CommonData.
        mSoapPropertyMap.put("strSQL",
                "SELECT EmplID2 AS ContactID, EmplName2 AS ContactName FROM fn_Data_EmployeeLink()" +
                        " WHERE EmplID='" + safeUserID + "'" +
                        " ORDER BY EmplName2"
        );

        ConnectionManager.getInstance(context).SoapRequest("api_get_receiver_id", "MSQL_SelectData", mSoapPropertyMap, this);
    }

    @Override
    public void processFinish(String api, String methodName, String msg) {
        Log.d(TAG, "METHOD_NAME : result ==== " + methodName + " : " + msg);

        // An empty reply is treated as an unreachable server. The code switches server and retries
        // while under the limit; otherwise it signals the callback with true.
        if (msg.equals("")) {
            if (changeIP())
                MSQL_SelectDataReceiver();
            else if (dialogInterface != null)
                dialogInterface.isShowDialog(true, null);
            return;
        }

        //Success
        SCApplication.requestCount = 0;

        // false tells the callback the fetch succeeded.
        if (dialogInterface != null)
            dialogInterface.isShowDialog(false, null);


        // Gson maps the LHG array to the contact list; a reply with no LHG leaves it null, which
        // is replaced by an empty list below.
        ReceiverResponse response = gson.fromJson(convertXml2Json(msg), ReceiverResponse.class);
        mReceiverInfoList = new ArrayList<>();
        mReceiverInfoList = response.LHG;

        if (mReceiverInfoList != null) {
            Log.d(TAG, "==== size ====: " + mReceiverInfoList.size());
        } else {
            mReceiverInfoList = new ArrayList<>();
        }


        //更新資料庫
        List<String> mReceiverList = new ArrayList<>();
        // New contacts are inserted unselected, while existing rows keep their stored setting.
        // That setting is then copied into each info object so the list and dialog match the
        // database. For example, with A new and B stored as selected, A is inserted as false and
        // only B lands in mReceiverList.
        for (ObjectReceiverInfo info : mReceiverInfoList) {
            if (!receiverTableDAO.isDataExist(info.ContactID)) {
                ReceiverDBItem receiverDBItem = new ReceiverDBItem(info.ContactID, info.ContactName, false);
                receiverTableDAO.insert(receiverDBItem);
            }

            Log.d(TAG, "ObjectReceiverInfo: ContactID: " + info.ContactID + " ContactName:  " + info.ContactName + "  Setting: " + receiverTableDAO.getReceiverSetting(info.ContactID));

            info.setSelected(receiverTableDAO.getReceiverSetting(info.ContactID));
            if (info.isSelected()) {
                mReceiverList.add(info.ContactID);
            }
        }

        // Replaces the global selected-receiver list, even with an empty one.
        CommonData.getInstance().setmReceiverList(mReceiverList);
        Log.d(TAG, "==== mReceiverList ====: " + mReceiverList.size());


        //開啟設定對話框
        ReceiverIDSettingDialog dialog;
        if (NeedShowDialog) {
            dialog = new ReceiverIDSettingDialog(context, mReceiverInfoList);
            dialog.show();
        }
    }

    /**
     * Moves SCApplication.serverIp to the next entry of login_server_ip, wrapping around, and
     * rebuilds DB_CONN_STR for it. For servers [s0,s1,s2] with s2 current, index 2 gives
     * (2+1)%3=0, so s0. An address not in the list gives -1, and (-1+1)%3=0 picks the first entry.
     * From a count of 0, three empty replies switch three times (count 1, 2, 3); the fourth finds
     * 3>2, resets the count, toasts and gives up.
     */
    private boolean changeIP() {
        if (SCApplication.requestCount > 2) {
            SCApplication.requestCount = 0;
            Toast.makeText(context, "伺服器無法連線，請聯絡廠商。", Toast.LENGTH_SHORT).show();
            return false;
        }

        String[] loginServerList = SCApplication.getInstance().getResources().getStringArray(R.array.login_server_ip);
        int i = linearSearch(loginServerList, SCApplication.serverIp) % loginServerList.length;
        if (i < loginServerList.length * 2) {
            SCApplication.serverIp = loginServerList[(i + 1) % loginServerList.length];
            CommonData.DB_CONN_STR = "Data Source=" + SCApplication.serverIp + ";Initial Catalog=LHG;User Id=iScan;Password=YOUR_DB_PASSWORD;";
            SCApplication.requestCount += 1;
            return true;
        }

        return false;
    }

    /**
     * Returns the first index whose entry equals key, or -1; entries must be non-null.
     */
    private int linearSearch(String[] arr, String key) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(key)) return i;
        }
        return -1;
    }

    @Override
    public void conntionError(String api, String methodName, String msg) {
        // Connection errors do not switch servers; they only toast and signal the callback with
        // true.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        if (dialogInterface != null)
            dialogInterface.isShowDialog(true, null);
    }

    /**
     * Narrows the converted reply to DocumentElement, whose LHG key holds the rows. If that path
     * is missing, the exception is logged and the root converted object is kept, or an empty
     * object if the XML conversion itself failed.
     */
    private String convertXml2Json(String xml) {
        JSONObject xmlJSONObj = new JSONObject();
        try {
            xmlJSONObj = XML.toJSONObject(xml);
            xmlJSONObj = xmlJSONObj.getJSONObject("soap:Envelope").getJSONObject("soap:Body")
                    .getJSONObject("MSQL_SelectDataResponse").getJSONObject("MSQL_SelectDataResult")
                    .getJSONObject("diffgr:diffgram").getJSONObject("DocumentElement");
        } catch (JSONException je) {
            Log.e("JSON exception", je.getMessage());
            je.printStackTrace();
        }

        try {
            // Re-parses LHG to test its type, since org.json's XML conversion yields an object for
            // a single repeated element and an array for several. Without LHG the JSONException is
            // caught and the object is returned unchanged.
            Object json = new JSONTokener(xmlJSONObj.get("LHG").toString()).nextValue();
            if (json instanceof JSONObject) {
                // A single row comes as an object; wrap it in an array
                Log.d(TAG, "JSONObject ");
                JSONArray jarray = new JSONArray();
                jarray.put(json);
                xmlJSONObj = xmlJSONObj.put("LHG", jarray);
            } else if (json instanceof JSONArray) {
                Log.d(TAG, "JSONArray ");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.d("JSON", xmlJSONObj.toString());
        return xmlJSONObj.toString();
    }


    /**
     * Each call in this class passes null for the list; true means the fetch failed and false
     * means it succeeded.
     */
    public interface DialogInterface {
        void isShowDialog(boolean showDialog, ArrayList<ObjectReceiverInfo> receiverInfoList);
    }
}
