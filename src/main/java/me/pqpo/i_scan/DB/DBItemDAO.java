/*
 * Stores and reads FileItem rows in the AttFileInfo table of the database shared through
 * iScanDBHelper.getDatabase. iScanDBHelper.onCreate runs CREATE_TABLE. Every query here selects
 * all columns, so getRecord can map each row back by the fixed indexes 0 to 9. Lists come back in
 * ascending UploadDateTime order, compared as text.
 */
package me.pqpo.i_scan.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.pqpo.i_scan.Util.CommonData;

/**
 *     Table_AttFileInfo ---有人傳給該使用者的檔案列
 */
public class DBItemDAO {

    private String TAG = "DBItemDAO";

    /**
     * iScanDBHelper.onUpgrade drops the table by this name before creating it again.
     */
    public static final String TABLE_NAME = "AttFileInfo";

    /** primary_key */
    public static final String PKEY = "PKey";

    /** 收檔者 User ID */
    public static final String UserID_COL = "UserID";

    /** 傳檔者UserID */
    public static final String UpLoadUserID_COL = "UpLoadUserID";

    /** 檔案名稱 */
    public static final String FileName_COL = "FileName";

    /** 檔案路徑*/
    public static final String FullPath_COL = "FullPath";

    /** web path*/
    public static final String WebPath_COL = "WebPath";

    /** 檔案大小*/
    public static final String FileSize_COL = "FileSize";

    /** 上傳日期*/
    public static final String UploadDate_COL = "UploadDate";

    /** 上傳日期時間*/
    public static final String UploadDateTime_COL = "UploadDateTime";

    /** 是否供對方下載*/
    public static final String isBeDown_COL = "isDeDown";


    // 表格欄位的索引
    private int pkey = 0;

    /**
     * These positions follow the column order of CREATE_TABLE; moving a column there without
     * renumbering here shifts every field that getRecord reads.
     */
    private int user_id = 1;

    private int upload_user_id = 2;

    private int file_name = 3;

    private int full_path = 4;

    private int file_size = 5;

    private int upload_date = 6;

    private int upload_datetime = 7;

    private int web_path = 8;

    private int is_be_down = 9;




    // 使用上面宣告的變數建立表格的SQL指令
    public static final String CREATE_TABLE = "CREATE TABLE IF  NOT EXISTS "
            +TABLE_NAME
            +" ("
            +PKEY+" TEXT PRIMARY KEY, "
            +UserID_COL+" TEXT NOT NULL, "
            +UpLoadUserID_COL+" TEXT NOT NULL, "
            +FileName_COL+" TEXT NOT NULL, "
            +FullPath_COL+" TEXT NOT NULL, "
            +FileSize_COL+" REAL NOT NULL, "
            +UploadDate_COL+" TEXT NOT NULL, "
            +UploadDateTime_COL+" TEXT NOT NULL, "
            +WebPath_COL+" TEXT, "
            +isBeDown_COL+" TEXT"+") ";




    // 資料庫物件
    private SQLiteDatabase db;

    /**
     * Each DAO receives the same static database object, so this reuses a handle that is already
     * open instead of opening another.
     */
    public DBItemDAO(Context context) {

        Log.d(TAG,"==== DBItemDAO getDatabase ==== ");
        db = iScanDBHelper.getDatabase(context);
    }

    public boolean isOpen(){
        return db.isOpen();
    }


    /**
     * Also closes the handle that ReceiverTableDAO uses; a later getDatabase opens a new one, but
     * this instance keeps the closed reference.
     */
    public void close(){
        db.close();
    }

    // 新增參數指定的物件
    public FileItem insert(FileItem fileItem) {
        // 建立準備新增資料的ContentValues 物件
        ContentValues cv = new ContentValues();

        Log.d(TAG,"==== insert data ====: "+fileItem.getFileName());
        // 加入ContentValues 物件包裝的新增資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料

        cv.put(PKEY, fileItem.getPKey());
        cv.put(UserID_COL, fileItem.getUserID());
        cv.put(UpLoadUserID_COL, fileItem.getUpLoadUserID());
        cv.put(FileName_COL, fileItem.getFileName());
        cv.put(FullPath_COL, fileItem.getFullPath());
        cv.put(FileSize_COL, fileItem.getFileSize());
        cv.put(UploadDate_COL, fileItem.getUploadDate());
        cv.put(UploadDateTime_COL, fileItem.getUploadDateTime());
        cv.put(WebPath_COL, fileItem.getWebPath());
        cv.put(isBeDown_COL, fileItem.getIsBedown());


        // 新增一筆資料
        db.insert(TABLE_NAME, null, cv);
        // The row id from db.insert is discarded, including -1 on failure such as an existing
        // PKey, so the same object is returned either way.
        return fileItem;
    }

    // 判斷資料是否存在?
    public  boolean isDataExist(String pKey)
    {
        // A closed handle reports no data instead of running the query.
        if(!db.isOpen())
        {
            return false;
        }

        String where = PKEY+"=?";

        // String.valueOf turns a null key into the text null, which then matches only a PKey
        // stored as that text.
        Cursor cursor = db.query(
                TABLE_NAME, null, where, new String[]{String.valueOf(pKey)}, null, null, null);


        if(cursor.moveToFirst())
        {
            cursor.close();
            return true;
        }else
        {
            cursor.close();
            Log.d(TAG,"==== 查詢無資料 ====");
            return false;
        }
    }

    // 刪除參數指定編號的資料
    public boolean deleteByPkey(long pKey) {
        // 設定條件為主鍵
        // 格式為: 「欄位名稱＝資料」
        String where = PKEY +"=" + pKey;
        // 刪除指定編號資料並回傳刪除是否成功
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    // 刪除指定filename
    public boolean deleteByFileName(String fileName){
        // Deletes every row with exactly this file name; returns true if at least one row was
        // removed.
        String where = FileName_COL +"=?";

        return db.delete(TABLE_NAME,where,new String[]{String.valueOf(fileName)})>0;
    }

    /**
     * Empties the table but keeps its definition, unlike the drop in onUpgrade.
     */
    public void deleteAllData(){


        String sql = "delete from "+TABLE_NAME;
        db.execSQL(sql);
    }

    /**
     * Starts from the rows whose UserID equals userID, already in UploadDateTime order. It keeps
     * those whose file name has a second dot-separated part equal to the user ID in CommonData.
     * With that ID U7, scan.U7.pdf splits into scan, U7 and pdf and is kept; report.pdf and a name
     * without a dot are dropped.
     */
    public List<FileItem> getListByUserId(String userID) {
        // 設定查詢條件
        String where = UserID_COL +"=?";

        List<FileItem> resultList = new ArrayList<>();
        List<FileItem> result = queryAll(where, new String[]{String.valueOf(userID)});


        for(int j = 0; j<result.size(); j++){

            String fileName = result.get(j).getFileName();
            // split takes a regex, hence the escaped dot, and it drops trailing empty parts, so a.
            // yields one part.
            String arry[] = fileName.split("\\.");

            // 只保留檔名第二段為目前使用者ID的檔案
            if(arry.length > 1 && CommonData.getInstance().getStrUUserID().equals(arry[1])){

                resultList.add(result.get(j));
            }
        }
        return  resultList;
    }

    public List<FileItem> getListByUploadUserId(String uploadUserID) {
        // 設定查詢條件
        String where = UpLoadUserID_COL +"=?";
        return queryAll(where, new String[]{String.valueOf(uploadUserID)});
    }

    /**
     * When several rows have this name, the one whose UploadDateTime sorts first as text is
     * returned; null when none match.
     */
    public FileItem getByFileName(String fileName){
        String where = FileName_COL +"=?";
        Cursor cursor = db.query(
                TABLE_NAME, null, where, new String[]{String.valueOf(fileName)}, null, null, UploadDateTime_COL);

        FileItem result = null;
        if (cursor.moveToFirst()) {
            result = getRecord(cursor);
        }
        cursor.close();

        return result;
    }

    // 讀取符合條件的所有資料
    private List<FileItem> queryAll(String where, String[] whereArgs) {

        List<FileItem> resultlist = new ArrayList<>();

        // 查詢資料庫並取得Cursor 物件
        Cursor cursor = db.query(
                TABLE_NAME, null, where, whereArgs, null, null, UploadDateTime_COL);

        // The cursor starts before the first row, so each row is read once and no match gives an
        // empty list.
        while (cursor.moveToNext()) {
            resultlist.add(getRecord(cursor));
        }

        cursor.close();
        return resultlist;
    }


    // 把欄位指定給變數，返回FileItem物件
    public FileItem getRecord(Cursor cursor) {
        // 準備回傳結果用的物件
        FileItem result = new FileItem();

        // Reading by position is right only for cursors that hold all ten columns in table order,
        // as this class's queries do.
        result.setPKey(cursor.getString(pkey));
        result.setUserID(cursor.getString(user_id));
        result.setUpLoadUserID(cursor.getString(upload_user_id));
        result.setFileName(cursor.getString(file_name));
        result.setFullPath(cursor.getString(full_path));
        result.setFileSize(cursor.getFloat(file_size));
        result.setUploadDate(cursor.getString(upload_date));
        result.setUploadDateTime(cursor.getString(upload_datetime));
        result.setWebPath(cursor.getString(web_path));
        result.setIsBedown(cursor.getString(is_be_down));

        return result;
    }


}
