/*
 * Reads and writes receiver entries in the ReceiverSetting table of the database shared through
 * iScanDBHelper.getDatabase, converting between ReceiverDBItem and rows. iScanDBHelper.onCreate
 * executes CREATE_TABLE. contact_id has no uniqueness constraint, yet lookups and changes key on
 * it: update and delete act on every matching row, while getReceiverSetting reads only the first.
 */
package me.pqpo.i_scan.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 *   ~~~~~~~~~~~~~~~~~~~~~~~~
 *   Table ReceiverSetting{收件者名單 Receiver}
 *   ~~~~~~~~~~~~~~~~~~~~~~~~
 *
 *   receiver_setting_status : 1 (true) / 0 (false)
 *
 * */

public class ReceiverTableDAO {

    private String TAG = "ReceiverDB";

    public static final String RECEIVER_TABLE_NAME = "ReceiverSetting";

    private static final String ContactID_COL = "contact_id";

    private static final String ContactName_COL = "contact_name";

    private static final String isReceiverMember_COL = "receiver_setting_status";

    /**
     * Positions start at 1 because _id occupies index 0; they must track CREATE_TABLE, since the
     * queries select all columns.
     */
    private int contact_id = 1;

    private int contact_name = 2;

    private int receive_setting = 3;

    /**
     * _id is an INTEGER PRIMARY KEY that insert never sets, so SQLite assigns it, and contact_id
     * stays at index 1.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF  NOT EXISTS "
                                                    +RECEIVER_TABLE_NAME
                                                    +"(_id INTEGER PRIMARY KEY  NOT NULL , "
                                                    +ContactID_COL+" VARCHAR, "
                                                    +ContactName_COL+" VARCHAR, "
                                                    +isReceiverMember_COL+" INTEGER DEFAULT 0);";


    private SQLiteDatabase db;

    public ReceiverTableDAO(Context context){
        Log.d(TAG,"==== ReceiverTableDAO getDatabase ==== ： "+RECEIVER_TABLE_NAME);
        db = iScanDBHelper.getDatabase(context);
    }

    /**
     * DB process
     * insert, delete, update, is data exist
     * */
    public void close(){
        // Closes the database object that DBItemDAO uses as well.
        db.close();
    }

    /**
     * Adds a row even when this contact_id is already stored, since neither this method nor the
     * schema prevents repeats; the insert result, -1 on failure, is discarded.
     */
    public ReceiverDBItem insert(ReceiverDBItem item){
        ContentValues cv = new ContentValues();

        Log.d(TAG,"==== insert data ====: "+item.getContactID());
        // 加入ContentValues 物件包裝的新增資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(ContactID_COL, item.getContactID());
        cv.put(ContactName_COL, item.getContactName());
        // true becomes 1 and false becomes 0, and getRecord and getReceiverSetting read this back
        // with > 0.
        cv.put(isReceiverMember_COL, item.isReceiverMember() ? 1 : 0);

        db.insert(RECEIVER_TABLE_NAME, null, cv);

        return item;
    }

    /**
     * Returns every row in whatever order SQLite gives, since queryDB passes no ORDER BY.
     */
    public List<ReceiverDBItem> getAll(){
        return queryDB(null);
    }

    //更新
    public boolean update(ReceiverDBItem item){

        // Only the status column is written, so a changed ContactName is logged but not saved;
        // returns true when at least one row with this contact_id changed.
        ContentValues cv = new ContentValues();

        int i = item.isReceiverMember()? 1:0; Log.d(TAG,"更新 ContactID: "+item.getContactID()+" ContactName :"+item.getContactName()+" setting: "+i);
        // 加入ContentValues 物件包裝的修改資料
        cv.put(isReceiverMember_COL,i);
        String where = ContactID_COL +"=?";

        return db.update(RECEIVER_TABLE_NAME, cv, where, new String[]{String.valueOf(item.getContactID())}) > 0;
    }

    /**
     * Removes every row with this contact_id; false means none existed.
     */
    public boolean delete(String contactID){
        String where = ContactID_COL +"=?";

        return db.delete(RECEIVER_TABLE_NAME,where,new String[]{String.valueOf(contactID)}) >0 ;
    }

    //is data exist?
    public boolean isDataExist(String contactID){
        if(!db.isOpen())
        {
            return false;
        }

        String where = ContactID_COL+"=?";

        Cursor cursor = db.query(
                RECEIVER_TABLE_NAME, null, where, new String[]{String.valueOf(contactID)}, null, null, null);

        if(cursor.moveToFirst()){
            cursor.close();
            return true;
        }else{
            cursor.close();
            Log.d(TAG,"==== 查詢無接收者資料 mContactID====："+contactID);

            return false;
        }

    }

    //Check if receiver is setting
    public boolean getReceiverSetting(String contactID){
        // A missing contact and a stored 0 both give false, so the result cannot tell them apart.
        boolean bl_isReceiver = false;
        String where = ContactID_COL+"=?";
        Cursor cursor = db.query(
                        RECEIVER_TABLE_NAME, null, where, new String[]{String.valueOf(contactID)}, null, null, null);

        if(cursor.moveToFirst()){
            //find contactID, return true/false
            bl_isReceiver = cursor.getInt(receive_setting)>0 ? true:false;

            cursor.close();
            return bl_isReceiver;
        }else{
            //noRecord(找不到的情況) return false
            cursor.close();
            return false;
        }
    }

    /**
     * The where text is used as given, with no bound arguments, so any values must already be
     * written into it; null returns all rows.
     */
    public List<ReceiverDBItem> queryDB(String where){

        List<ReceiverDBItem> resultList = new ArrayList<>();
        Cursor cursor = db.query(
                RECEIVER_TABLE_NAME, null, where, null, null,null,null);

        while (cursor.moveToNext()){
            resultList.add(getRecord(cursor));
        }
        cursor.close();

        return resultList;
    }

    /**
     * Same full-table scan as getAll, but keeps only the contact IDs, including any repeats.
     */
    public List<String> getAllContactIDinDB(){
        List<String> resultList = new ArrayList<>();

        Cursor cursor = db.query(
                RECEIVER_TABLE_NAME, null, null, null, null,null,null);

        while (cursor.moveToNext()){
            resultList.add(getRecord(cursor).getContactID());
        }
        cursor.close();

        return resultList;
    }


    // 把欄位指定給變數，返回值
    public ReceiverDBItem getRecord(Cursor cursor) {
        // 準備回傳結果用的物件
        ReceiverDBItem result = new ReceiverDBItem();

        // Assumes a cursor over all four columns in table order, as the queries here produce.
        result.setContactID(cursor.getString(contact_id));
        result.setContactName(cursor.getString(contact_name));
        result.setReceiverMember(cursor.getInt(receive_setting)>0 ? true:false);

        return result;
    }

}
