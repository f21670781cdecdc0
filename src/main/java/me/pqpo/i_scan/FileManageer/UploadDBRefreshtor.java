/*
 * Fetches the current user's own upload records that the sender has not deleted and adds any
 * missing ones to the local database. run sends one SOAP select; processFinish turns the SOAP XML
 * reply into JSON, reads the LHG rows with Gson and inserts each row whose PKey is not yet stored.
 * Unlike ReceiveFileDownloader it has no server rotation, no timer and no page refresh after the
 * insert.
 */
package me.pqpo.i_scan.FileManageer;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.Conn.FileService.Obj;
import me.pqpo.i_scan.Conn.FileService.ServiceFileResp;
import me.pqpo.i_scan.DB.DBItemDAO;
import me.pqpo.i_scan.DB.FileItem;
import me.pqpo.i_scan.Util.CommonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

public class UploadDBRefreshtor implements Runnable, ConnectionManager.AsyncResponse {

    private String TAG = "UploadDBRefreshtor";
    private Context context;

    private Gson gson = new Gson();
    private TreeMap<String, String> mSoapPropertyMap;


    private List<Obj> dataList;
    private CommonData commonData;



    private DBItemDAO itemDAO;
    private List<String> mFileNameList;


    public UploadDBRefreshtor(Context context) {
        this.context = context;
        commonData = CommonData.getInstance();

        dataList = new ArrayList<>();
        itemDAO =new DBItemDAO(context);
        mFileNameList = commonData.getmFileNameList();

    }

    @Override
    public void run() {
        startRefreshDB();
    }


    private void startRefreshDB() {
        //[寄件夾]顯示本機APP歷史記錄檔案清單(從網路)
        MSQL_SelectDataUploadRecord();

    }


    /**
     * Builds a fresh property map for each call and selects only the listed columns; the user ID
     * is quote-escaped and rows come newest first.
     */
    private void MSQL_SelectDataUploadRecord() {

        //[返回資料表]AttFileInfo
        String sql = String.format("SELECT PKey, UserID, UpLoadUserID, FileName, FileSize, WebPath, UploadDate, UploadDateTime FROM AttFileInfo WHERE IsPostBeDel=0 AND UpLoadUserID='%s' ORDER BY UploadDateTime DESC", escapeSql(commonData.getStrUUserID()));
        mSoapPropertyMap = new TreeMap<>();
        mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        mSoapPropertyMap.put("strSQL", sql);
        ConnectionManager.getInstance(context).SoapRequest("api_upload_record", "MSQL_SelectData", mSoapPropertyMap, this);
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void processFinish(String api,String METHOD_NAME, String result) {
        Log.d(TAG, "METHOD_NAME : result ==== " + METHOD_NAME + " : " + result);
        // There is no empty-reply check here: if the expected path is missing, convertXml2Json
        // returns the whole parsed document or an empty object, LHG is absent, dataList comes back
        // null and nothing is inserted.
        String jsonStr = convertXml2Json(result);
        ServiceFileResp rest = gson.fromJson(jsonStr, ServiceFileResp.class);
        dataList = rest.LHG;
        if (dataList != null) {

            // If the DAO reports it is closed, a new one is created before inserting.
            if (itemDAO.isOpen()) {
                insertDataToDB();
            } else {
                itemDAO = new DBItemDAO(context);
                insertDataToDB();
            }

        }
    }

    @Override
    public void conntionError(String api,String METHOD_NAME, String error) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
    }


    /**
     * Same skip-by-PKey insert as the inbox downloader, except that IsBeDown is not copied; a
     * non-numeric FileSize throws NumberFormatException and stops the loop.
     */
    private void insertDataToDB() {

        for (int i = 0; i < dataList.size(); i++) {
            if (itemDAO.isDataExist(dataList.get(i).getPKey())) {
                //pkey存在DB中不重新加入
            } else {
                String filePath = commonData.getmFilePath() + "/" + dataList.get(i).FileName;
                FileItem item = new FileItem();
                item.setPKey(dataList.get(i).PKey);
                item.setUserID(dataList.get(i).UserID);
                item.setUpLoadUserID(dataList.get(i).UpLoadUserID);
                item.setFileName(dataList.get(i).FileName);
                item.setFullPath(filePath);
                item.setFileSize(Float.parseFloat(dataList.get(i).FileSize));
                item.setUploadDate(dataList.get(i).UploadDate);
                item.setUploadDateTime(dataList.get(i).UploadDateTime);
                item.setWebPath(dataList.get(i).WebPath);
                itemDAO.insert(item);
            }
        }




    }

    /**
     * Walks the same SOAP path as the inbox downloader, but it never returns a marker: it starts
     * from an empty object, so an XML parse failure yields {}, and a missing path leaves the whole
     * parsed document.
     */
    private String convertXml2Json(String result) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj = XML.toJSONObject(result);
            jsonObj = jsonObj
                    .getJSONObject("soap:Envelope")
                    .getJSONObject("soap:Body")
                    .getJSONObject("MSQL_SelectDataResponse")
                    .getJSONObject("MSQL_SelectDataResult")
                    .getJSONObject("diffgr:diffgram")
                    .getJSONObject("DocumentElement");
        } catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            e.printStackTrace();
        }

        try {
            // A single LHG object is wrapped in a one-element array so Gson can always read a
            // list.
            Object json =  new JSONTokener(jsonObj.get("LHG").toString()).nextValue();
            if(json instanceof JSONObject){
                Log.d(TAG, "JSONObject " + "");
                JSONArray jArr = new JSONArray();
                jArr.put(json);
                jsonObj = jsonObj.put("LHG", jArr);
            }else if (json instanceof JSONArray){
                Log.d(TAG, "JSONArray " + "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("JSON", jsonObj.toString());
        return jsonObj.toString();
    }

}
