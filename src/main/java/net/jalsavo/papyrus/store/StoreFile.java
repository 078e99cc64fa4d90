/*
 * Models one downloadable file stored as a file name under a base directory, linked to its
 * catalog. It also records transfer progress (expected and received byte counts) and what to run
 * once the transfer ends (an action with parameters, a script, a sub-view). getPath is the single
 * way the on-disk location is built, and isValid and discard both go through it. As a result, even
 * a validity check or a discard creates the base directory when it is missing.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSString;

public class StoreFile {

    private StoreCatalog mCatalog;
    private String mBasePath;
    private String mFilename;
    private Uri mURL;
    private boolean mNeedsUnzip;
    private HashMap<String,Object> mParams;
    /**
     * Expected total size in bytes; getFileProgress treats zero or a negative value as unknown.
     */
    private long mFileSize;
    /**
     * Bytes received so far; it is only stored here, and callers must keep it current for
     * getFileProgress to mean anything.
     */
    private long mReceivedSize;

    // onDone
    private String mActionWhenDone;
    private HashMap<String,Object> mParamsWhenDone;
    private String mScriptWhenDone;
    private String mSubViewWhenDone;

    public StoreFile(String filename, String basePath, StoreCatalog catalog) {
        mCatalog = catalog;
        mBasePath = basePath;
        mFilename = filename;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setURL(Uri url) {
        mURL = url;
    }

    public Uri getURL() {
        return mURL;
    }

    public void setNeedsUnzip(boolean value) {
        mNeedsUnzip = value;
    }

    public boolean isNeedsUnzip() {
        return mNeedsUnzip;
    }

    public void setParams(HashMap<String,Object> params) {
        mParams = params;
    }

    public HashMap<String,Object> getParams() {
        return mParams;
    }

    public void setFileSize(long size) {
        mFileSize = size;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setReceivedSize(long size) {
        mReceivedSize = size;
    }

    public long getReceivedSize() {
        return mReceivedSize;
    }

    public void setActionWhenDone(String actionWhenDone) {
        mActionWhenDone = actionWhenDone;
    }

    public String getActionWhenDone() {
        return mActionWhenDone;
    }

    public void setParamsWhenDone(HashMap<String,Object> paramsWhenDone) {
        mParamsWhenDone = paramsWhenDone;
    }

    public HashMap<String,Object> getParamsWhenDone() {
        return mParamsWhenDone;
    }

    public void setScriptWhenDone(String scriptWhenDone) {
        mScriptWhenDone = scriptWhenDone;
    }

    public String getScriptWhenDone() {
        return mScriptWhenDone;
    }

    public void setSubViewWhenDone(String subViewWhenDone) {
        mSubViewWhenDone = subViewWhenDone;
    }

    public String getSubViewWhenDone() {
        return mSubViewWhenDone;
    }

    /**
     * Creates the base directory before joining, so every returned path has an existing parent,
     * whether the caller reads, writes or deletes.
     */
    public String getPath() {
        if (!BKFileManager.fileExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }
        return NSString.getStringByAppendingPathComponent(mBasePath, mFilename);
    }

    /**
     * Returns received/expected as a fraction, for example 512 of 2048 bytes gives 0.25. A size of
     * 0 or less returns 0 rather than dividing by zero. Nothing clamps the result, so a received
     * count above the size gives a value over 1.
     */
    public float getFileProgress() {
        float progress = 0.0f;
        if (mFileSize > 0) {
            progress = (float) mReceivedSize / mFileSize;
        }
        return progress;
    }

    /**
     * Valid means only that something exists at the path; neither size nor content is checked.
     */
    public boolean isValid() {
        String path = getPath();
        boolean res = BKFileManager.fileExistsAtPath(path);
        return res;
    }

    /**
     * Deletes the file only when it exists, so calling this again, or before any download, does
     * nothing.
     */
    public void discard() {
        String path = getPath();
        if (BKFileManager.fileExistsAtPath(path)) {
            BKFileManager.removeItemAtPath(path);
        }
    }

}
