/*
 * Script-facing calls to speak text, stop speaking, and read or set the speaking language.
 */
package net.jalsavo.papyrus.basekit;

public interface BKTextToSpeechExport
{
    void scriptSpeakText(BKScriptContext context, String text, boolean duckOthers);
    void scriptStopSpeaking(BKScriptContext context);
    Object scriptSpeakingLanguage(BKScriptContext context, String language);
}
