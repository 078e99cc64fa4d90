/*
 * Script-facing load, run and close operations of BKTensorFlow; load and run return promise
 * objects made in the given script context.
 */
package net.jalsavo.papyrus.basekit;

import com.eclipsesource.v8.V8ArrayBuffer;

import java.util.HashMap;

public interface BKTensorFlowExport {
    Object scriptLoadModel(BKScriptContext scriptContext, String path, HashMap<String, Object> options);
    Object scriptRunModel(BKScriptContext scriptContext, V8ArrayBuffer input, V8ArrayBuffer output);
    void scriptCloseModel(BKScriptContext scriptContext);
}
