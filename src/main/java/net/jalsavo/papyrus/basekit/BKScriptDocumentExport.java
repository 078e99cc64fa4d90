/*
 * Declares the get-or-set entry point that BKScriptDocument implements for scripts.
 */
package net.jalsavo.papyrus.basekit;

public interface BKScriptDocumentExport {

    Object scriptValueForKey(BKScriptContext context, String key, Object value);

}
