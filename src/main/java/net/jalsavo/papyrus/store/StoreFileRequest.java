package net.jalsavo.papyrus.store;

import java.io.OutputStream;
import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSString;

public class StoreFileRequest extends StoreRequest {

    private String mTransferType;
    /**
     * Starts empty and the getter hands out the live list, so callers fill it in place.
     */
    private ArrayList<Byte> mRemoteURL = new ArrayList<Byte>();
    private String mPath;
    private String mTempPath;
    private OutputStream mFileHandle;
    private long mFileSize;
    private long mReceivedSize;
    private boolean mDownloadStarted;

    public void setTransferType(String transferType) {
        mTransferType = transferType;
    }

    public String getTransferType() {
        return mTransferType;
    }

    public ArrayList<Byte> getRemoteURL() {
        return mRemoteURL;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setTempPath(String tempPath) {
        mTempPath = tempPath;
    }

    public String getTempPath() {
        return mTempPath;
    }

    public void setFileHandle(OutputStream fileHandle) {
        mFileHandle = fileHandle;
    }

    public OutputStream getFileHandle() {
        return mFileHandle;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setReceivedSize(long receivedSize) {
        mReceivedSize = receivedSize;
    }

    public long getReceivedSize() {
        return mReceivedSize;
    }

    public void setDownloadStarted(boolean flag) {
        mDownloadStarted = flag;
    }

    public boolean isDownloadStarted() {
        return mDownloadStarted;
    }

    /**
     * Keeps the directory of the current path and swaps the file name, for example "/a/b/old.zip"
     * with "new.zip" becomes "/a/b/new.zip".
     */
    public void setFilename(String filename) {
        String basePath = NSString.getStringByDeletingLastPathComponent(mPath);
        mPath = NSString.getStringByAppendingPathComponent(basePath, filename);
    }

    /**
     * Only the exact, case-sensitive value "remote" counts; a null type gives false.
     */
    public boolean isRemoteTransfer() {
        return mTransferType != null && mTransferType.equals("remote");
    }

}
