/*
 * Holds one file record as sixteen String fields, with a constructor that sets them all by
 * position, a getter and setter for each, and a toString that prints every field. ServiceFileResp
 * keeps a list of these records in its LHG field.
 */
package me.pqpo.i_scan.Conn.FileService;

public class Obj {
    public String CCFromID;
    public String FileExt;
    public String FileName;
    /**
     * Kept as text, like every other field, so no number is parsed or checked here.
     */
    public String FileSize;
    public String FullPath;
    public String IsBeDown;
    public String IsPostBeDel;
    public String IsReceBeDel;
    public String PKey;
    public String Statement;
    public String UpLoadUserID;
    /**
     * Dates are stored as the strings received, with no parsing or format check.
     */
    public String UploadDate;
    public String UploadDateTime;
    public String UserID;
    public String WebPath;
    public String msrepl_tran_version;

    /**
     * The arguments are all Strings and are assigned purely by position, so swapping two of them
     * in a call compiles but stores each value in the wrong field.
     */
    public Obj(String CCFromID, String FileExt, String FileName,String FileSize,String FullPath,String IsBeDown, String IsPostBeDel, String IsReceBeDel, String PKey,
      String Statement, String UpLoadUserID,String UploadDate,String UploadDateTime,String UserID,String WebPath, String msrepl_tran_version){

        this.CCFromID = CCFromID;   this.FileExt = FileExt;     this.FileName = FileName;    this.FileSize = FileSize;    this.FullPath = FullPath;
        this.IsBeDown = IsBeDown;   this.IsPostBeDel = IsPostBeDel;     this.IsReceBeDel = IsReceBeDel;    this.PKey = PKey;
        this.Statement = Statement; this.UpLoadUserID = UpLoadUserID;   this.UploadDate = UploadDate;      this.UploadDateTime = UploadDateTime;
        this.UserID = UserID;       this.WebPath = WebPath;             this.msrepl_tran_version = msrepl_tran_version;
    }

    public String getCCFromID() {
        return CCFromID;
    }

    /**
     * "this." is needed here because the parameter has the same name as the field and would
     * otherwise be assigned to itself.
     */
    public void setCCFromID(String CCFromID) {
        this.CCFromID = CCFromID;
    }

    public String getFileExt() {
        return FileExt;
    }

    /**
     * The parameter name differs from the field name only in case, so the unqualified name on the
     * left refers to the field.
     */
    public void setFileExt(String fileExt) {
        FileExt = fileExt;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getFileSize() {
        return FileSize;
    }

    public void setFileSize(String fileSize) {
        FileSize = fileSize;
    }

    public String getFullPath() {
        return FullPath;
    }

    public void setFullPath(String fullPath) {
        FullPath = fullPath;
    }

    public String getIsBeDown() {
        return IsBeDown;
    }

    public void setIsBeDown(String isBeDown) {
        IsBeDown = isBeDown;
    }

    public String getIsPostBeDel() {
        return IsPostBeDel;
    }

    public void setIsPostBeDel(String isPostBeDel) {
        IsPostBeDel = isPostBeDel;
    }

    public String getIsReceBeDel() {
        return IsReceBeDel;
    }

    public void setIsReceBeDel(String isReceBeDel) {
        IsReceBeDel = isReceBeDel;
    }

    public String getPKey() {
        return PKey;
    }

    /**
     * Same name as the field, so "this." is required, as it is in setCCFromID.
     */
    public void setPKey(String PKey) {
        this.PKey = PKey;
    }

    public String getStatement() {
        return Statement;
    }

    public void setStatement(String statement) {
        Statement = statement;
    }

    public String getUpLoadUserID() {
        return UpLoadUserID;
    }

    public void setUpLoadUserID(String upLoadUserID) {
        UpLoadUserID = upLoadUserID;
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

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public String getWebPath() {
        return WebPath;
    }

    public void setWebPath(String webPath) {
        WebPath = webPath;
    }

    public String getMsrepl_tran_version() {
        return msrepl_tran_version;
    }

    /**
     * The parameter shadows the field of the same name, so "this." selects the field.
     */
    public void setMsrepl_tran_version(String msrepl_tran_version) {
        this.msrepl_tran_version = msrepl_tran_version;
    }

    /**
     * Wraps each value in single quotes; a null field prints as 'null' and does not throw.
     */
    @Override
    public String toString() {
        return "Obj{" +
                "CCFromID='" + CCFromID + '\'' +
                ", FileExt='" + FileExt + '\'' +
                ", FileName='" + FileName + '\'' +
                ", FileSize='" + FileSize + '\'' +
                ", FullPath='" + FullPath + '\'' +
                ", IsBeDown='" + IsBeDown + '\'' +
                ", IsPostBeDel='" + IsPostBeDel + '\'' +
                ", IsReceBeDel='" + IsReceBeDel + '\'' +
                ", PKey='" + PKey + '\'' +
                ", Statement='" + Statement + '\'' +
                ", UpLoadUserID='" + UpLoadUserID + '\'' +
                ", UploadDate='" + UploadDate + '\'' +
                ", UploadDateTime='" + UploadDateTime + '\'' +
                ", UserID='" + UserID + '\'' +
                ", WebPath='" + WebPath + '\'' +
                ", msrepl_tran_version='" + msrepl_tran_version + '\'' +
                '}';
    }
}
