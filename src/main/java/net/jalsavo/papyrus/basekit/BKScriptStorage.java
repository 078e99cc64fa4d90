/*
 * Keeps a script-visible key-value map in memory, loaded from storage.xml in the runtime's
 * directory on construction and written back only when synchronize finds changes. Every read,
 * write and clear locks the map itself and sets a changed flag where needed; saving hands a copy
 * to a shared asynchronous writer and clears the flag. The nested Bridge exposes synchronize,
 * clear and a combined get-or-set to scripts through the BKScriptStorageExport methods, converting
 * values between script and native form.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

public class BKScriptStorage implements BKScriptStorageExport {

    //---------------------------------------------------+
    //  BKScriptStorage.Bridge Class                     |
    //+--------------------------------------------------

    static public class Bridge extends JSObject implements Export {
        private BKScriptStorage mStorage;

        public Bridge(BKScriptContext scriptContext, BKScriptStorage storage) {
            // Only the Export methods are made visible to scripts.
            super(scriptContext, Export.class);
            mStorage = storage;
        }

        @Override
        public void synchronize() {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            mStorage.scriptSynchronize(scriptContext);
        }

        @Override
        public void clear() {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            mStorage.scriptClear(scriptContext);
        }

        @Override
        public Object value(String key, Object value) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            // The script value is converted to native form before storing, and the result is
            // converted back for the script; a write returns null.
            return toValue(mStorage.scriptValueForKey(scriptContext, key, toNative(value)));
        }
    }

    public interface Export {
        public void synchronize();
        public void clear();
        public Object value(String key, Object value);
    }

    //---------------------------------------------------+
    //  Properties                                       |
    //+--------------------------------------------------

    protected HashMap<String,Object> mDataDict;
    /**
     * True after any set or clear since the last load or save; it decides whether synchronize
     * writes.
     */
    protected boolean mDataAltered;

    private String mBasePath;

    //---------------------------------------------------+
    //  Object-Oriented Methods                          |
    //+--------------------------------------------------

    public BKScriptStorage(String basePath) {
        mBasePath = basePath;

        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // Loading runs after the directory exists, so a first run starts with an empty map.
        loadData();
    }

    //---------------------------------------------------+
    //  Public Methods                                   |
    //+--------------------------------------------------

    public void synchronize() {
        // mDataDict is replaced only in loadData during construction, so locking on it always uses
        // the same object.
        synchronized (mDataDict) {
            if (mDataAltered) {
                saveData();
            }
        }
    }

    public void clear() {
        synchronized (mDataDict) {
            mDataDict.clear();
            mDataAltered = true;
        }
    }

    public void setValueForKey(String key, Object value) {
        synchronized (mDataDict) {
            mDataDict.put(key, value);
            mDataAltered = true;
        }
    }

    public Object getValueForKey(String key) {
        synchronized (mDataDict) {
            return mDataDict.get(key);
        }
    }

    //---------------------------------------------------+
    //  Protected Methods                                |
    //+--------------------------------------------------

    protected void loadData() {
        HashMap<String,Object> dataDict = NSDictionary.getDictionaryWithContentsOfFile(getPathForDataFile());

        if (dataDict != null) {
            // A missing or unreadable file gives an empty map instead of null, so every later lock
            // has an object to use.
            mDataDict = dataDict;
        } else {
            mDataDict = new HashMap<String,Object>();
        }

        mDataAltered = false;
    }

    protected void saveData() {
        // A shallow copy goes to the writer, so later puts or a clear do not change what is
        // written.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), new HashMap<String,Object>(mDataDict));
        mDataAltered = false;
    }

    protected String getPathForDataFile() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "storage.xml");
    }

    //---------------------------------------------------+
    //  BKScriptStorageExport Methods                    |
    //+--------------------------------------------------

    @Override
    public void scriptSynchronize(BKScriptContext scriptContext) {
        synchronize();
    }

    @Override
    public void scriptClear(BKScriptContext scriptContext) {
        clear();
    }

    @Override
    public Object scriptValueForKey(BKScriptContext scriptContext, String key, Object value) {
        // A null value always means read, so storage.value("k", null) returns the current value
        // and cannot remove the key.
        if (value != null) {
            setValueForKey(key, value);
            return null;
        } else {
            return getValueForKey(key);
        }
    }
}
