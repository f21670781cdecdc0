/*
 * Sends SOAP calls to a .NET web service on a background thread and passes the raw response text
 * to a callback supplied by the caller. A lazily created singleton holds the current Context, a
 * progress dialog and a flag that tracks whether it is showing. SoapRequest records the API name,
 * then builds and runs a KsoapAsuncTask. The task creates and shows the dialog, checks
 * connectivity, runs the ksoap2 call, then closes the dialog and routes the result to
 * processFinish or conntionError. getInstance overwrites the shared context on every call, so the
 * dialog and the connectivity check use the Context passed most recently.
 */
package me.pqpo.i_scan.Conn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.TreeMap;

import me.pqpo.i_scan.R;
import me.pqpo.i_scan.Util.DialogUtil;
import me.pqpo.i_scan.common.SCApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionManager {
    private static ConnectionManager instance;
    private String TAG = ConnectionManager.class.getSimpleName();
    private static final String DB_CONN_STR = "Data Source="+SCApplication.serverIp+";Initial Catalog=LHG;User Id=iScan;Password=YOUR_DB_PASSWORD;";
    private Context context;
    private String API_NAME = "";
    protected ProgressDialog mDialog;
    protected boolean isShowing = false;

    /**
     * Creates the single instance on the first call and returns that same object to every caller
     * afterwards, each time replacing its context with the one passed in.
     */
    public static ConnectionManager getInstance(Context context){
        if (instance == null){
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager();
                }
            }
        }
        instance.setContext(context);
        return instance;
    }


    /**
     * Both callbacks run from onPostExecute; processFinish receives the response XML, or "" when
     * KsoapConn caught an error, while conntionError receives a fixed message for results starting
     * with "Error:".
     */
    public interface AsyncResponse {
        void processFinish(String api, String method, String output);
        void conntionError(String api, String method,String msg);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * API_NAME must be set before the task is constructed, because the task copies it into its own
     * field at that moment; a later request that overwrites the shared field does not change an
     * earlier task's name.
     */
    public void SoapRequest(String api, String method_name, TreeMap<String, String> mSoapPropertyMap, AsyncResponse listener){
        API_NAME = api;
        KsoapAsuncTask asyncTask= new KsoapAsuncTask(method_name, mSoapPropertyMap, listener);
        Log.d(TAG,"==== METHOD_NAME ====: "+method_name);
        asyncTask.execute();
    }

    /**
     * Does nothing without a dialog; the custom layout is set after show() so it replaces the
     * layout the ProgressDialog installs when it is first shown.
     */
    public void showLoadingDialog() {
        if(context.getApplicationContext() == null || this.mDialog==null)  return;
        if(this.mDialog.isShowing()==false) {
            Log.d(TAG, "==== showLoadingDialog ====");
            this.isShowing=true;
            this.mDialog.show();
            this.mDialog.setContentView(R.layout.progress_dialog);
        }
    }

    /**
     * Uses the isShowing flag rather than mDialog.isShowing(), so it dismisses only a dialog
     * opened through showLoadingDialog.
     */
    public void closeLoadingDialog() {
        if(this.mDialog==null || isShowing==false) return;
        isShowing=false;
        this.mDialog.dismiss();
        Log.d(TAG,"==== closeLoadingDialog ====");
    }


    class KsoapAsuncTask extends AsyncTask<Void,Void, String> {

        private static final String NAMESPACE = "http://tempuri.org/";
        private final String WS_URL = "http://"+SCApplication.serverIp+"/LHGWS/LHGWS.asmx";
        public AsyncResponse delegate = null;

        /**
         * Copied at construction so the callbacks report the API name that was current when this
         * request was made.
         */
        private String API_NAME = ConnectionManager.this.API_NAME;
        private String METHOD_NAME;
        private String SOAP_ACTION;
        private TreeMap<String, String> mSoapPropertyMap;

        public KsoapAsuncTask(String method_name, TreeMap<String, String> mSoapPropertyMap, AsyncResponse listener){
            this.METHOD_NAME = method_name;
            this.SOAP_ACTION = NAMESPACE + method_name;
            this.mSoapPropertyMap = mSoapPropertyMap;
            this.delegate =  listener;
            // While a dialog is visible the reference is kept rather than replaced, so
            // closeLoadingDialog can still dismiss the one on screen.
            if (!isShowing)
                mDialog = DialogUtil.createProgressDialog(context, "請稍候");
        }

        /**
         * Returns true only when an active network exists and is both connected and available; a
         * null context counts as offline.
         */
        private boolean checkInternet() {
            if (context == null) {
                return false;
            } else {
                ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()){
                    return true;
                }else {
                    return false;
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // The result is either the KsoapConn text (which may be ""), or an "Error:" string
            // when there is no network or when KsoapConn throws.
            if(checkInternet()) {
                try {
                    return KsoapConn(METHOD_NAME, SOAP_ACTION, mSoapPropertyMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                return "Error: 網路異常，請確認網路流暢後再試。";
            }
            return "Error: 連線發生錯誤";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // MSQL_SelectData calls run without a loading dialog; for all others the context must
            // be an Activity, because it is cast here.
            if(!METHOD_NAME.equals("MSQL_SelectData")){
                if(mDialog == null || isShowing || ((Activity) context).isFinishing())  return;
                else
                    showLoadingDialog();
            }
        }


        /**
         * Adds each map entry as a property in the TreeMap's sorted key order; the second argument
         * is used as the SOAPAction. It returns "" on any caught exception, so those failures
         * reach processFinish rather than conntionError.
         */
        public String KsoapConn(String EI_METHOD,String EI_NAMESPACE, TreeMap<String, String> SOAP_MAP) throws IOException, XmlPullParserException {

            SoapObject soapObject = new SoapObject(NAMESPACE,EI_METHOD);

            for (String key: SOAP_MAP.keySet()) {
                Log.d(TAG,"==== addProperty key : value ==== "+key+" : "+SOAP_MAP.get(key));
                soapObject.addProperty(key,SOAP_MAP.get(key));
            }

            SoapSerializationEnvelope envelope = getSoapSerializationEnvelope(soapObject);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);

            HttpTransportSE transport = getHttpTransportSE();
            try {
                // responseDump and requestDump are filled only because the transport's debug flag
                // is set in getHttpTransportSE.
                transport.call(EI_NAMESPACE, envelope);   // call webservice
                String requestXML = transport.requestDump;

                Log.i(TAG, "Request: " + requestXML);   // printed request xml content
                Log.i(TAG, "\n====================================\n");
                return transport.responseDump;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (SoapFault soapFault){
                soapFault.printStackTrace();
            }
             catch (HttpResponseException e){
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";
        }



        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            closeLoadingDialog();

            // Only strings built in doInBackground carry the "Error:" prefix; an empty response is
            // passed on as a success.
            if(s!=null && s.startsWith("Error:")) {
                delegate.conntionError(API_NAME, METHOD_NAME,"連線發生錯誤");
                return;
            }

            delegate.processFinish(API_NAME, METHOD_NAME,s);

        }

        /**
         * Parses the XML with org.json and walks down from soap:Envelope to the DocumentElement
         * node of an MSQL_SelectData response, returning that node as JSON text.
         */
        private String convertXml2Json(String xmlResult) {
            JSONObject jsonObj = null;
            try {
                jsonObj = XML.toJSONObject(xmlResult);
                jsonObj = jsonObj.getJSONObject("soap:Envelope").getJSONObject("soap:Body").
                        getJSONObject("MSQL_SelectDataResponse").getJSONObject("MSQL_SelectDataResult").
                        getJSONObject("diffgr:diffgram").getJSONObject("DocumentElement");
            } catch (JSONException e) {
                Log.e("JSON exception", e.getMessage());
                e.printStackTrace();
            }
            return jsonObj.toString();
        }


        public final SoapSerializationEnvelope getSoapSerializationEnvelope(SoapObject soapObjectBodyOut) {
            int envelopver = SoapEnvelope.VER11;
            //The preferred SOAP version. It can be VER10, VER11, or VER12.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(envelopver);
            //Is true when the call will be sent to a .NET based webservice.
            envelope.dotNet = true;
            //Controls whether to include all implicit types into the SoapMessage. If set to true, the type of all properties must be specified explicitely. The default is false.
            envelope.implicitTypes = true;
            //By default, the envelope uses Adornments, a verbose but compatich way to mapping types. When both sides are using ksoap2, this is a waste, so envelope to false to get compact output without adorments.
            envelope.setAddAdornments(false);

            envelope.setOutputSoapObject(soapObjectBodyOut);
            envelope.bodyOut = soapObjectBodyOut;
            envelope.encodingStyle="UTF-8";

            return envelope;
        }

        public final HttpTransportSE getHttpTransportSE() {
            // The timeout is in milliseconds: 2500 by default, and 5,000,000 (about 83 minutes)
            // while the static upload flag is set.
            int timeOut = 2500;
            if(SCApplication.isRequestOneFileUpload2_M){
                timeOut = 5000000;  // longer timeout for file upload requests
            }
            HttpTransportSE httpTransport = new HttpTransportSE(WS_URL, timeOut);
            httpTransport.debug = true;
            httpTransport.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");
            return httpTransport;
        }

    }

}
