/*
 * Holds the state of one file transfer: the final and temp paths, the open output handle, the
 * expected and received byte counts, and in remote mode the body bytes that form the URL to fetch
 * from.
 */
package net.jalsavo.papyrus.article;

import java.io.OutputStream;
import java.util.ArrayList;

public class ArticleFileRequest extends ArticleRequest {

    private String mPath, mTempPath;
    private OutputStream mFileHandle;
    /**
     * Expected total bytes, including any kept from an earlier attempt; 0 until a response sets
     * it.
     */
    private long mFileSize;
    private long mReceivedSize;

    private ArrayList<Byte> mRemoteURL;
    private String mTransferType;
    private String mTransferScheme;
    /**
     * Set on the first stream data so the start callback fires only once.
     */
    private boolean mDownloadStarted;

    public ArticleFileRequest(String article) {
        super(article);
        mRemoteURL = new ArrayList<>();
    }

    public void setFilename(String filename) {
    }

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

    public void setDownloadStarted(boolean downloadStarted) {
        mDownloadStarted = downloadStarted;
    }

    public boolean isDownloadStarted() {
        return mDownloadStarted;
    }

    /**
     * True only for the exact, case-sensitive value "remote"; null or any other value means a
     * direct transfer.
     */
    public boolean isRemoteTransfer() {
        return mTransferType != null && mTransferType.equals("remote");
    }
}
