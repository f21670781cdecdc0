/*
 * Process-wide holder of the logged-in user's session data: user ID and name, the local file
 * folder, chosen receivers, file names, the file waiting to print, screen flags and the watermark
 * text. All of it sits on one lazily created instance, so anything written through a setter is
 * seen by every later getInstance caller until the process ends. The connection string is a
 * separate static field. Getters hand out the stored objects themselves, so changing a returned
 * list changes the shared state.
 */
package me.pqpo.i_scan.Util;

import java.util.ArrayList;
import java.util.List;

import me.pqpo.i_scan.DB.FileItem;

/**
 * 全域共用資料
 */
public class CommonData {
    /**
     * Null until the first getInstance call; nothing in this class clears it again.
     */
    private static CommonData instance;

    /** 每個 SOAP 請求送出的連線字串 */
    public static String DB_CONN_STR;

    private String strUUserID;
    private String strDisplayName;
    /**
     * Folder that fetched files are stored under, keyed by file name, as FilesTest.assertPage
     * reads it.
     */
    private String mFilePath;
    /** 選定的接收者, 未選時為空清單 */
    private List<String> mReceiverList = new ArrayList<>();
    /**
     * Null until setmFileNameList is called, unlike the receiver list, which starts empty.
     */
    private List<String> mFileNameList;
    /** 下載完成待列印的檔案 */
    private FileItem mFileToPrint;
    private boolean needRefresh;
    private boolean previewing;
    /** 水印內容 */
    private String mWaterMarkerContent;
    private int mTempWaterMarkerSerial;
    private String strReceiverID;
    private String strCCFromID;

    private CommonData() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CommonData getInstance() {
        if (instance == null) {
            instance = new CommonData();
        }
        return instance;
    }

    public String getStrUUserID() {
        return strUUserID;
    }

    public void setStrUUserID(String strUUserID) {
        this.strUUserID = strUUserID;
    }

    public String getStrDisplayName() {
        return strDisplayName;
    }

    public void setStrDisplayName(String strDisplayName) {
        this.strDisplayName = strDisplayName;
    }

    public String getmFilePath() {
        return mFilePath;
    }

    public void setmFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getmReceiverList() {
        return mReceiverList;
    }

    /**
     * Replaces the reference, so the caller's list becomes the shared one and the caller's later
     * edits show through.
     */
    public void setmReceiverList(List<String> mReceiverList) {
        this.mReceiverList = mReceiverList;
    }

    public List<String> getmFileNameList() {
        return mFileNameList;
    }

    public void setmFileNameList(List<String> mFileNameList) {
        this.mFileNameList = mFileNameList;
    }

    public FileItem getmFileToPrint() {
        return mFileToPrint;
    }

    public void setmFileToPrint(FileItem mFileToPrint) {
        this.mFileToPrint = mFileToPrint;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    public String getmWaterMarkerContent() {
        return mWaterMarkerContent;
    }

    public void setmWaterMarkerContent(String mWaterMarkerContent) {
        this.mWaterMarkerContent = mWaterMarkerContent;
    }

    public int getmTempWaterMarkerSerial() {
        return mTempWaterMarkerSerial;
    }

    public void setmTempWaterMarkerSerial(int mTempWaterMarkerSerial) {
        this.mTempWaterMarkerSerial = mTempWaterMarkerSerial;
    }

    public String getStrReceiverID() {
        return strReceiverID;
    }

    public void setStrReceiverID(String strReceiverID) {
        this.strReceiverID = strReceiverID;
    }

    public String getStrCCFromID() {
        return strCCFromID;
    }

    public void setStrCCFromID(String strCCFromID) {
        this.strCCFromID = strCCFromID;
    }
}
