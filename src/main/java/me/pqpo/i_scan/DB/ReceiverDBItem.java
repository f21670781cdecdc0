/*
 * Plain holder for one ReceiverSetting row. The membership flag is kept as a boolean, which
 * ReceiverTableDAO stores as 1 or 0.
 */
package me.pqpo.i_scan.DB;

/**
 * 接收者設定 (ReceiverSetting) 的資料結構
 */
public class ReceiverDBItem {

    private String ContactID;
    private String ContactName;
    private boolean isReceiverMember;

    /**
     * Used by ReceiverTableDAO.getRecord, which fills the fields through setters.
     */
    public ReceiverDBItem(){

    }

    public ReceiverDBItem(String contactID, String contactName, boolean isMember){
        this.ContactID = contactID;
        this.ContactName = contactName;
        this.isReceiverMember = isMember;


    }

    /**
     * Leaves ContactName null, so insert writes a null contact_name.
     */
    public ReceiverDBItem(String contactID, boolean isMember){
        this.ContactID = contactID;
        this.isReceiverMember = isMember;
    }

    public String getContactID(){
        return ContactID;
    }
    public void setContactID(String contactID){
        this.ContactID = contactID;
    }


    public String getContactName() {
        return ContactName;
    }
    public void setContactName(String contactName) {
        ContactName = contactName;
    }

    public boolean isReceiverMember() {
        return isReceiverMember;
    }
    public void setReceiverMember(boolean isReceiverMember) {
        this.isReceiverMember = isReceiverMember;
    }
}
