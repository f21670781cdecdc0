/*
 * Mutable holder for one AttFileInfo row. DBItemDAO.insert reads each getter into its column, and
 * DBItemDAO.getRecord fills a fresh instance through the setters. Setters check nothing, so null
 * values pass through until the NOT NULL columns make the insert fail.
 */
package me.pqpo.i_scan.DB;

/**
 *  AttFileInfo 的資料結構
 */
public class FileItem {

    /**
     * Text primary key of the row; DBItemDAO.isDataExist looks rows up by it.
     */
    private String PKey;

    private String UserID;

    private String UpLoadUserID;

    private String FileName;

    /** 檔案在本機的位置*/
    private String FullPath;

    private String WebPath;

    /**
     * Kept as a float, so whole numbers are exact only up to 16,777,216; larger byte counts may
     * already be rounded when set.
     */
    private float FileSize;

    private String UploadDate;

    /**
     * DBItemDAO sorts by this value as text, so its format decides the order of query results.
     */
    private String UploadDateTime;

    private String isBedown;

    public String getPKey() {
        return PKey;
    }

    public void setPKey(String PKey) {
        this.PKey = PKey;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public String getUpLoadUserID() {
        return UpLoadUserID;
    }

    public void setUpLoadUserID(String upLoadUserID) {
        UpLoadUserID = upLoadUserID;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getFullPath() {
        return FullPath;
    }

    public void setFullPath(String fullPath) {
        FullPath = fullPath;
    }

    public String getWebPath() {
        return WebPath;
    }

    public void setWebPath(String webPath) {
        WebPath = webPath;
    }

    public float getFileSize() {
        return FileSize;
    }

    public void setFileSize(float fileSize) {
        FileSize = fileSize;
    }

    public String getUploadDate() {
        return UploadDate;
    }

    public void setUploadDate(String uploadDate) {
        UploadDate = uploadDate;
    }

    public String getUploadDateTime() {
        return UploadDateTime;
    }

    public void setUploadDateTime(String uploadDateTime) {
        UploadDateTime = uploadDateTime;
    }

    public String getIsBedown() {
        return isBedown;
    }

    public void setIsBedown(String isBedown) {
        this.isBedown = isBedown;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order; a null String appears inside quotes as 'null'.
        return "FileItem{" +
                "PKey='" + PKey + '\'' +
                ", UserID='" + UserID + '\'' +
                ", UpLoadUserID='" + UpLoadUserID + '\'' +
                ", FileName='" + FileName + '\'' +
                ", FullPath='" + FullPath + '\'' +
                ", WebPath='" + WebPath + '\'' +
                ", FileSize=" + FileSize +
                ", UploadDate='" + UploadDate + '\'' +
                ", UploadDateTime='" + UploadDateTime + '\'' +
                ", isBedown='" + isBedown + '\'' +
                '}';
    }
}
