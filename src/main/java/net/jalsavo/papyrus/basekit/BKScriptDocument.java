/*
 * Keeps a key-value map for scripts, and every access locks on the map itself. scriptValueForKey
 * acts as a setter when given a value and as a getter otherwise. The Bridge exposes it to scripts
 * as value(key, value), converting the argument to native and the result back to a script value.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

public class BKScriptDocument implements BKScriptDocumentExport {

    protected HashMap<String, Object> mDataDict;

    public BKScriptDocument() {
        mDataDict = new HashMap<String, Object>();
    }

    public void clear() {
        synchronized (mDataDict) {
            mDataDict.clear();
        }
    }

    public void setValueForKey(String key, Object value) {
        synchronized (mDataDict) {
            mDataDict.put(key, value);
        }
    }

    public Object getValueForKey(String key) {
        synchronized (mDataDict) {
            return mDataDict.get(key);
        }
    }

    public Object scriptValueForKey(BKScriptContext context, String key, Object value) {
        // A null value always means read, so a key can't be set to null this way. A set returns
        // null: value("k", 3) stores 3, and a later read of "k" returns it.
        if (value != null) {
            setValueForKey(key, value);
            return null;
        }
        return getValueForKey(key);
    }

    public static class Bridge extends JSObject implements Export {

        private BKScriptDocument mDocument;

        public Bridge(BKScriptContext context, BKScriptDocument document) {
            super(context, Export.class);
            mDocument = document;
        }

        public Object value(String key, Object value) {
            BKScriptContext context = (BKScriptContext) getContext();
            return toValue(mDocument.scriptValueForKey(context, key, toNative(value)));
        }
    }

    public interface Export {
        Object value(String key, Object value);
    }

}
