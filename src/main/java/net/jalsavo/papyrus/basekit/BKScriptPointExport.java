/*
 * Interface with no methods; BKScriptPoint passes its class to JSObject.
 */
package net.jalsavo.papyrus.basekit;

public interface BKScriptPointExport {
}
