/*
 * Shows one downloaded file full screen, decoding it with BitmapFactory and falling back to a TIFF
 * decoder, and offers printing and deletion. The constructor sets the layout, binds the views and
 * then loads the image, in that order. Delete sends a SOAP update marking the row's key on the
 * server, removes the local file and database row at once, and sets CommonData's refresh flag,
 * which the fragment's dismiss listeners read. The dialog dismisses itself when that SOAP call
 * answers or fails.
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

import androidx.print.PrintHelper;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import me.pqpo.i_scan.Conn.ConnectionManager;
import me.pqpo.i_scan.DB.DBItemDAO;
import me.pqpo.i_scan.R;
import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.ImageFormatUtil;

public class DownloadFilePreviewDialog extends Dialog implements ConnectionManager.AsyncResponse{

    private Context context;
    private String fileName;
    private Button btnPrintDowloadedFileDialog, btnDeleteDowloadedFileDialog;
    private ImageView imgFileImage, imgBack;
    private DBItemDAO itemDAO;
    private String TAG = DownloadFilePreviewDialog.class.getSimpleName();
    private Bitmap bmp;
    private String mPreviewFilePkey;

    public DownloadFilePreviewDialog(Context context, String fileName, String PreviewFilePkey) {
        super(context, R.style.MyFullScreenDialog);
        // The layout must be set before findview, since findViewById searches the dialog's content
        // view.
        setContentView(R.layout.preview_download_file_dialog);
        this.context = context;
        this.fileName = fileName;
        this.mPreviewFilePkey = PreviewFilePkey;
        Log.d("FilePreviewDialog ", fileName);
        Log.d("mPreviewFilePkey ", PreviewFilePkey);
        findview();
        init();
    }

    private void findview() {
        imgFileImage = (ImageView) findViewById(R.id.imgFileImage);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        btnPrintDowloadedFileDialog = (Button) findViewById(R.id.btnPrintDowloadedFileDialog);
        btnDeleteDowloadedFileDialog = (Button) findViewById(R.id.btnDeleteDowloadedFileDialog);
        itemDAO = new DBItemDAO(context);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void init() {
        String filePath = CommonData.getInstance().getmFilePath();
        File file = new File(filePath, fileName);
        // A null result means BitmapFactory cannot read the file, and the TIFF decoder is tried
        // next.
        bmp = BitmapFactory.decodeFile(file.getPath());
        if (bmp != null) {
            Log.d("FilePreviewDialog", "decodeFile");
            // The displayed image is a second decode of the same file, while bmp is the bitmap
            // sent to the printer.
            imgFileImage.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        } else {
            Log.d("FilePreviewDialog", "openTiffFileAsBitmap");
            bmp = ImageFormatUtil.openTiffFileAsBitmap(file);
            imgFileImage.setImageBitmap(bmp);
        }
        btnPrintDowloadedFileDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPhotoPrint(bmp);
            }
        });
        btnDeleteDowloadedFileDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local delete below does not wait for this server update; the dismiss comes
                // from its callbacks.
                MSQL_DeleteDownloaded();
                /**
                 * 刪除檔案就刪除db資料
                 */
                if (isInsideFolder(filePath, file) && file.exists()) {
                    file.delete();
                }
                Log.d(TAG, "刪除db資料 : " + fileName);
                Log.d(TAG, "刪除db資料 : " + itemDAO.deleteByFileName(fileName));
                // The fragment's dismiss listener reloads the list when it sees this flag and then
                // clears it.
                CommonData.getInstance().setNeedRefresh(true);
                Toast.makeText(context, "檔案已刪除", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder + File.separator).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void doPhotoPrint(Bitmap bmp) {
        PrintHelper photoPrinter = new PrintHelper(context);
        // Fit mode scales the whole bitmap onto the page without cropping.
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap(fileName, bmp);
    }

    private void MSQL_DeleteDownloaded() {
        Log.d(TAG, "MSQL_DeleteDownloaded: 21313213213123");
        // 準備呼叫 SoapRequest
        TreeMap<String, String> mSoapPropertyMap = new TreeMap<>();
        mSoapPropertyMap.put("strConnStr", CommonData.DB_CONN_STR);
        // 單引號跳脫，避免 PKey 內容改變 SQL 語意
        String strSQL = String.format("UPDATE AttFileInfo SET IsReceBeDel=1 WHERE PKey='%s'",
                String.valueOf(mPreviewFilePkey).replace("'", "''"));
        mSoapPropertyMap.put("strSQL", strSQL);
        ConnectionManager.getInstance(context).SoapRequest("api_change_pwd", "MSQL_SelectData",mSoapPropertyMap, this);
    }

    @Override
    public void processFinish(String api, String METHOD_NAME, String DataString) {
        Log.d(TAG, "METHOD_NAME : result ==== " + METHOD_NAME + " : " + DataString);
        // Dismissing after any response fires the fragment's dismiss listener, which reloads the
        // list when the refresh flag is set.
        dismiss();
    }

    @Override
    public void conntionError(String api, String METHOD_NAME,String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        Log.d(TAG, "conntionError : result ==== " + METHOD_NAME + " : " + message);
        dismiss();
    }

}
