/*
 * Carries a map through an Intent as a JSON string extra and reads it back.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Intent;

import java.util.HashMap;

public class IntentUtils {

    public static HashMap<String, Object> getDictionaryExtra(Intent intent, String name) {
        HashMap<String, Object> dictionary = null;
        String txt = intent.getStringExtra(name);
        if (txt != null) {
            // The result is null when the extra is absent. The cast assumes the JSON text parses
            // to a HashMap, e.g. an object at top level.
            dictionary = (HashMap<String, Object>) BKJsonParser.parseText(txt);
        }
        return dictionary;
    }

    public static void putExtra(Intent intent, String name, HashMap<String, Object> dictionary) {
        String txt = BKJsonWriter.stringWithDict(dictionary);
        intent.putExtra(name, txt);
    }
}
