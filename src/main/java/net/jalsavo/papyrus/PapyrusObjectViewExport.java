/*
 * Declares the calls a view answers for script code, each given the BKScriptContext of the call:
 * property formats and values, applying a data dictionary, looking up views and data by key,
 * actions, moving, centering, relayout, named function calls and geometry queries.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public interface PapyrusObjectViewExport {
    String scriptFormatForProperty(BKScriptContext ctx, String key);
    String scriptValueForProperty(BKScriptContext ctx, String key, Object param);
    /**
     * Receives a whole property dictionary at once, where the other methods each handle a single
     * key.
     */
    void scriptPropertyWithDataDict(BKScriptContext ctx, HashMap<String,Object> data);
    Object scriptViewForKey(BKScriptContext ctx, String key, String event);
    Object scriptDataForKey(BKScriptContext ctx, String key, Object param);
    void scriptPerformAction(BKScriptContext ctx, String actionName, HashMap<String,Object> parameters);
    void scriptMoveToPoint(BKScriptContext ctx, Point point);
    void scriptCenterToPoint(BKScriptContext ctx, Point point);
    void scriptChangeLayout(BKScriptContext ctx, Rect boundaries);
    void scriptCallForName(BKScriptContext ctx, String functionName, ArrayList<Object> parameters, Object executionContext);
    void scriptGeometryForType(BKScriptContext ctx, String targetName, Object executionContext);
}
