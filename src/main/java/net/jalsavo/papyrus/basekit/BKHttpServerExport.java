/*
 * Script-side entry points of BKHttpServer, called by its Bridge with the script context they act
 * in.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

public interface BKHttpServerExport {
    Object scriptStartWithPort(BKScriptContext context, int port, Object requestHandler);
    void scriptStop(BKScriptContext context);
    void scriptDidReceiveRequest(BKScriptContext context, NSURLRequest request, HashMap<String, Object> params, RunBlock handler);
}
