/*
 * Opens the app's SQLite database as one static handle per process and names the file after the
 * current user ID from CommonData. It defines the schema by running the CREATE_TABLE statements of
 * DBItemDAO and ReceiverTableDAO. Both DAOs call getDatabase in their constructors, so they share
 * whichever handle is cached.
 */
package me.pqpo.i_scan.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import me.pqpo.i_scan.Util.CommonData;

public class iScanDBHelper extends SQLiteOpenHelper {

    private String TAG = "ReceiverDB";

    // 資料庫版本，改變結構時要更新版本
    public static final int DB_VERSION = 3;

    // 共用的資料庫物件
    public static SQLiteDatabase database = null;

    public static String DROUP_TABLE = "DROP TABLE IF EXISTS ";


    public iScanDBHelper(Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version){

        super(context, name, factory, version);
    }


    public static SQLiteDatabase getDatabase(Context context){
        String DB_NAME;
        // db名稱加入userid，每個使用者使用各自的db
        DB_NAME = "i-Scan-"+ CommonData.getInstance().getStrUUserID()+".db";
        // The cached handle is reused whenever it is open, even if the user ID has changed since
        // it was opened; a file for a new ID is opened only after the old handle is closed.
        if(database==null||!database.isOpen()){
            database = new iScanDBHelper(context, DB_NAME, null, DB_VERSION).getWritableDatabase();
        }

        return database;
    }


    // 當表格需要建立時，系統會呼叫這個方法，預設的Helper 不會自動建立表格，需要在這裡建立
    @Override
    public void onCreate(SQLiteDatabase db){

        Log.d(TAG,"==== onCreate ====");

        // 建立收件檔案table
        db.execSQL(DBItemDAO.CREATE_TABLE);

        // receiver table
        db.execSQL(ReceiverTableDAO.CREATE_TABLE);

        Log.d(TAG,"==== DBItemDAO.CREATE_TABLE ＯＫ！ ====");
    }

    // 當需要更新資料時，系統會呼叫這個方法
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

        Log.d(TAG,"==== onUpgrade ====");

        // An upgrade discards both tables and their rows, and onCreate then builds them again
        // empty.
        if (newVersion > oldVersion){// 版本升級時刪除舊表格，再重新建立
            db.execSQL(DROUP_TABLE + DBItemDAO.TABLE_NAME);
            db.execSQL(DROUP_TABLE + ReceiverTableDAO.RECEIVER_TABLE_NAME);
        }

        onCreate(db);
    }

    // 當打開資料庫時，系統會呼叫這個方法
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        Log.d(TAG,"==== onOpen ====");
    }

}
