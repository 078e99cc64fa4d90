/*
 * Interface with no methods; BKScriptRect passes its class to JSObject.
 */
package net.jalsavo.papyrus.basekit;

public interface BKScriptRectExport {
}
