/*
 * Declares the operations a script can call on a catalog chosen by catalogKey: reading localized
 * strings, counts, categories and values, and updating, submitting, removing, categorizing and
 * testing entries by type and id. Every method takes the script context first and the catalog key
 * second.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;

public interface StoreCatalogExport
{
    String scriptLocalizedStringForKey(BKScriptContext ctx, String catalogKey);
    int scriptCountForKey(BKScriptContext ctx, String catalogKey, String type, String id, String category);
    ArrayList<String> scriptCategoriesForKey(BKScriptContext ctx, String catalogKey, String type, String id);
    Object scriptValueForKey(BKScriptContext ctx, String catalogKey, String type, String key);
    ArrayList<Object> scriptValuesForKey(BKScriptContext ctx, String catalogKey, String type, String id,
                                         String category, ArrayList<Object> keys, ArrayList<Object> objects);
    /**
     * Options arrive as a bare Object, while scriptSubmitForKey takes its values as a HashMap.
     */
    void scriptUpdateForKey(BKScriptContext ctx, String catalogKey, String type, Object options);
    void scriptSubmitForKey(BKScriptContext ctx, String catalogKey, String type, String id, HashMap<String,Object> values);
    void scriptRemoveForKey(BKScriptContext ctx, String catalogKey, String type, String id);
    void scriptCategorizeForKey(BKScriptContext ctx, String catalogKey, String type, String category, ArrayList<Object> add, ArrayList<Object> remove);
    boolean scriptContainsForKey(BKScriptContext ctx, String catalogKey, String type, String id);
}
