/*
 * Shows one stored scan full-screen and lets the user delete it on the server and on the device.
 * The constructor sets the layout, then findview looks up the views, wires the back button and
 * creates the local DAO, and then init decodes the image and attaches the delete handler, so
 * findview must run first. A delete sends a SOAP request that marks the server row by its PKey,
 * removes the local file and the DB row, and raises the shared refresh flag. The dialog closes
 * when the SOAP callback reports a result or an error.
 */
package me.pqpo.i_scan.FileManageer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.TreeMap;

import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.DB.DBItemDAO;
import me.pqpo.i_scan.R;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.ImageFormatUtil;

public class FilePreviewDialog extends Dialog implements ConnectionManager.AsyncResponse {

    private String TAG = "FilePreviewDialog";
    private Context context;
    private String fileName;
    private ImageView imgFileImage, imgBack;
    private Button btnDeleteUploadedFileDialog;
    private DBItemDAO itemDAO;
    private String mPreviewFilePkey;

    /**
     * pkey is used only to find the server row in the UPDATE; fileName is resolved against the
     * directory held in CommonData and is also the key for the local DB delete.
     */
    public FilePreviewDialog(Context context, String fileName,String pkey) {
        super(context, R.style.MyFullScreenDialog);
        setContentView(R.layout.preview_file_dialog);
        this.context = context;
        this.fileName = fileName;
        this.mPreviewFilePkey=pkey;

        Log.d(TAG, fileName);

        findview();
        init();

    }

    private void findview() {
        imgFileImage=findViewById(R.id.imgFileImage);
        imgBack=findViewById(R.id.imgBack);
        btnDeleteUploadedFileDialog=findViewById(R.id.btnDeleteUploadedFileDialog);


        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        itemDAO=new DBItemDAO(context);


    }

    private void init() {
        String filePath = CommonData.getInstance().getmFilePath();
        final File file = new File(filePath, fileName);
        Bitmap myBitmap = null;
        // BitmapFactory returns null for data it cannot decode, and that null sends the file to
        // the TIFF reader below.
        myBitmap = BitmapFactory.decodeFile(file.getPath());
        if (myBitmap != null) {
            Log.d(TAG, "decodeFile");
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            imgFileImage.setImageBitmap(bitmap);
        } else {
            Log.d(TAG, "openTiffFileAsBitmap");
            Bitmap bitmap = ImageFormatUtil.openTiffFileAsBitmap(file);
            imgFileImage.setImageBitmap(bitmap);
        }


        // The SOAP request is only queued here; the file delete, DB delete and refresh flag run at
        // once without waiting for its reply, and the dialog is closed later by processFinish or
        // conntionError.
        btnDeleteUploadedFileDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MSQL_DeleteUploaded();
                if (file.exists()) {
                    file.delete();
                }
                Toast.makeText(context,"檔案已刪除",Toast.LENGTH_SHORT).show();
                // The result of deleteByFileName only goes to the log, so the toast above shows
                // even when no row matched.
                Log.d(TAG,"刪除db資料 : "+itemDAO.deleteByFileName(fileName));
                // Sets the needRefresh flag on the CommonData singleton; code that reads the flag
                // decides when to reload.
                CommonData.getInstance().setNeedRefresh(true);

            }
        });


    }

    /**
     * Soft delete: sets IsPostBeDel=1 on the row with this dialog's PKey, sent through the
     * MSQL_SelectData SOAP method with this dialog as the callback.
     */
    private void MSQL_DeleteUploaded() {

        Log.d(TAG,"MSQL_DeleteUploaded: 21313213213123");

        TreeMap<String, String> mPropertyForSoap = new TreeMap<>();

        mPropertyForSoap.put("strConnStr", CommonData.DB_CONN_STR);
        // escapeSql doubles single quotes, so a key ab'c becomes ab''c and stays inside the
        // literal; a null key is formatted by %s as the text null.
        String sql = String.format("UPDATE AttFileInfo SET IsPostBeDel=1 WHERE PKey='%s'", escapeSql(mPreviewFilePkey));
        mPropertyForSoap.put("strSQL", sql);

        ConnectionManager.getInstance(context).SoapRequest("api_change_pwd", "MSQL_SelectData", mPropertyForSoap, this);

    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void processFinish(String api,String METHOD_NAME, String result) {

        Log.d(TAG, "METHOD_NAME : result ==== " + METHOD_NAME + " : " + result);

        dismiss();


    }

    @Override
    public void conntionError(String api,String METHOD_NAME, String error) {
        Toast.makeText(context,error,Toast.LENGTH_SHORT).show();
        Log.d(TAG, "conntionError : result ==== " + METHOD_NAME + " : " + error);
        dismiss();
    }
}
