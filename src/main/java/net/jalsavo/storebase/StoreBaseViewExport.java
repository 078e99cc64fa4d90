/*
 * Declares the calls a script context can make on a store base view. These cover looking up
 * objects, views and groups by identifier, reading data by key and setting properties from a
 * dictionary. They also cover changing geometry, layout and position, and firing actions or named
 * calls. Every method takes the calling script's BKScriptContext as its first argument.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public interface StoreBaseViewExport
{
    /**
     * The three lookups return different types: PapyrusObjectView's Bridge, StoreBaseView's
     * Bridge, or a plain Object for groups.
     */
    PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String identifier);
    StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String identifier);
    Object scriptGroupForIdentifier(BKScriptContext context, String identifier);

    Object scriptDataForKey(BKScriptContext context, String key, Object defaultValue);
    void scriptPropertyWithDataDict(BKScriptContext context, HashMap<String, Object> dict);

    void scriptGeometryForType(BKScriptContext context, String type, Object obj);
    void scriptChangeLayout(BKScriptContext context, Rect visibleRect);
    /**
     * The move and center calls both take a Point, but are declared as separate operations.
     */
    void scriptMoveToPoint(BKScriptContext context, Point point);
    void scriptCenterToPoint(BKScriptContext context, Point point);

    void scriptDidFireAction(BKScriptContext context, String action, HashMap<String, Object> userInfo);
    void scriptCallForName(BKScriptContext context, String selector, ArrayList<Object> args, Object value);
}
