/*
 * Declares the calls that scripts make on a store view controller. Each call takes the calling
 * BKScriptContext first, then identifiers or keys. Some calls act on the controller, such as
 * firing actions or updating data bindings; others return a bridge or value for the script to use.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.StoreCatalog;

public interface StoreViewBaseControllerExport {
    public void scriptPointsForIdentifier(BKScriptContext cx, String pointsIdentifier, Object value);
    public void scriptProductForIdentifier(BKScriptContext cx, String productIdentifier, Object product);
    public void scriptMembershipForIdentifier(BKScriptContext cx, String membershipIdentifier, Object membership);
    public MyBooksItemList.Bridge scriptBookcaseForIdentifier(BKScriptContext cx, String booksIdentifier);
    public StoreCatalog.Bridge scriptCatalogForIdentifier(BKScriptContext cx, String catalogIdentifier);
    /**
     * Script counterpart of firing an action: an action name together with a params map.
     */
    public void scriptDidFireAction(BKScriptContext cx, String action, HashMap<String, Object> params);
    /**
     * Passes a data map for one binding identifier from a script.
     */
    public void scriptUpdateDataBindingForIdentifier(BKScriptContext cx, String bindingIdentifier, HashMap<String, Object> dataMap);
    public Object scriptValueForKey(BKScriptContext cx, String key);
    public Object scriptDataForKeyWithIdentifier(BKScriptContext cx, String key, String identifier);
    public Object scriptGroupForIdentifier(BKScriptContext cx, String groupIdentifier);
    public Object scriptStatusForKey(BKScriptContext cx,String statusName);
    public Object scriptModuleForKey(BKScriptContext cx, String moduleId, String moduleName);
    public StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext cx, String viewId);
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext cx, String objectId);
}
