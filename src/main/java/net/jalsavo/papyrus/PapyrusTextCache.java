/*
 * Keeps one process-wide map from text keys to strings. getSharedCache builds the single instance
 * lazily through DispatchOnce. Every read, write and clear synchronizes on the internal map, so
 * calls from different threads run one at a time.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PapyrusTextCache {
    static private PapyrusTextCache sSharedCache = null;
    static private DispatchOnce sSharedCacheOnce = new DispatchOnce();

    private HashMap<String,String> mTextDict = new HashMap<>();

    static public PapyrusTextCache getSharedCache() {
        sSharedCacheOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object sender) {
                sSharedCache = new PapyrusTextCache();
            }
        });

        return sSharedCache;
    }

    public String getTextForKey(String key) {
        synchronized(mTextDict) {
            // Null when no text was stored for the key.
            String value = mTextDict.get(key);
            return value;
        }
    }

    public void setTextForKey(String key, String value) {
        synchronized(mTextDict) {
            mTextDict.put(key, value);
        }
    }

    public void clear() {
        synchronized(mTextDict) {
            mTextDict.clear();
        }
    }
}
