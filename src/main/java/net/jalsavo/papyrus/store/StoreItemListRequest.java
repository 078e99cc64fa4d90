package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreItemListRequest extends StoreDataRequest {

    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreItemListRequest(ArrayList<String> identifiers, RunBlock handler) {
        mIdentifiers = identifiers;
        mHandler = handler;
        // The same list object goes into the request values and into mIdentifiers, so changing it
        // afterwards changes both.
        setValueForKey("items", identifiers);
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        // Shares its path with the list request; the server tells the two apart only by the body
        // key, "query" or "items".
        return "items";
    }

}
