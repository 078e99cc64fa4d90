/*
 * Script-facing start and stop calls, each given the calling script context.
 */
package net.jalsavo.papyrus.basekit;

public interface BKSpeechToTextExport {
    void scriptStartListening(BKScriptContext scriptContext);
    void scriptStopListening(BKScriptContext scriptContext);
}
