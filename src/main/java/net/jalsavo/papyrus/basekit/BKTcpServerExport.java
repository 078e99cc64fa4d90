/*
 * Script-side hook run for each accepted connection stream.
 */
package net.jalsavo.papyrus.basekit;

public interface BKTcpServerExport {
    void scriptDidAcceptConnectionWithStream(BKScriptContext scriptContext, BKStream stream);
}
