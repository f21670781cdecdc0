/*
 * Holds one receiver row from a contact query, plus a selection flag that is kept only on this
 * device.
 */
package me.pqpo.i_scan.Conn.ReceiverID;

/**
 * 接收者, 欄位名稱對應查詢結果
 */
public class ObjectReceiverInfo {
    public String ContactID;
    public String ContactName;

    /** 本機設定是否選取 */
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
