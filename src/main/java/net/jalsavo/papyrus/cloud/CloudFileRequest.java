/*
 * Holds the state of one file transfer rather than a JSON reply. That state is the destination and
 * temp paths, the output stream, the expected and received sizes and a download-started flag, all
 * set and read by the code that drives the transfer. The remote URL builds up as raw bytes in a
 * list that is handed to callers directly. setFilename replaces only the last component of the
 * current path.
 */
package net.jalsavo.papyrus.cloud;

import java.io.OutputStream;
import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSString;

public class CloudFileRequest extends CloudRequest {
    /**
     * getRemoteURL returns this list itself, so bytes a caller adds to it land here; it starts
     * empty.
     */
    private ArrayList<Byte> mRemoteURL;
    private String mTransferType;
    private String mTransferScheme;
    private String mTempPath;
    private String mPath;
    private OutputStream mFileHandle;
    private long mFileSize;
    private boolean mDownloadStarted;
    private long mReceivedSize;

    public CloudFileRequest() {
        super();
        mRemoteURL = new ArrayList<>();
    }

    // public

    public void setTransferType(String transferType) {
        mTransferType = transferType;
    }

    public String getTransferType() { return mTransferType; }

    public ArrayList<Byte> getRemoteURL() {
        return mRemoteURL;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() { return mPath; }

    public void setTempPath(String tempPath) {
        mTempPath = tempPath;
    }

    public String getTempPath() { return mTempPath; }

    public void setFileHandle(OutputStream fileHandle) {
        mFileHandle = fileHandle;
    }

    public OutputStream getFileHandle() { return mFileHandle; }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public long getFileSize() { return mFileSize; }

    public void setReceivedSize(long receivedSize) {
        mReceivedSize = receivedSize;
    }

    public long getReceivedSize() { return mReceivedSize; }

    public void setDownloadStarted(boolean downloadStarted) { mDownloadStarted = downloadStarted; }

    public boolean isDownloadStarted() { return mDownloadStarted; }

    /**
     * mPath must already be set. For example, the path "/docs/a.tmp" with the filename "b.pdf"
     * becomes "/docs/b.pdf".
     */
    public void setFilename(String filename) {
        String dirname = NSString.getStringByDeletingLastPathComponent(mPath);
        mPath = NSString.getStringByAppendingPathComponent(dirname, filename);
    }

    public boolean isRemoteTransfer() {
        // Only the exact, case-sensitive value "remote" counts; a null type or any other value
        // gives false.
        return mTransferType != null && mTransferType.equals("remote");
    }
}
