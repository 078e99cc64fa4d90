/*
 * Declares the storage operations scripts can reach, each given the calling script context.
 */
package net.jalsavo.papyrus.basekit;

public interface BKScriptStorageExport {

    public void scriptSynchronize(BKScriptContext scriptContext);

    public void scriptClear(BKScriptContext scriptContext);

    public Object scriptValueForKey(BKScriptContext scriptContext, String key, Object value);

}
