package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreItemQueryRequest extends StoreDataRequest {

    private String mProductIdentifier;
    private RunBlock mHandler;

    /**
     * Looks items up by product id. The body holds a nested map, {"query": {"product_id": id}},
     * posted to "items".
     */
    public StoreItemQueryRequest(String identifier, RunBlock handler) {
        mProductIdentifier = identifier;
        mHandler = handler;

        HashMap<String, Object> query = new HashMap<String, Object>();
        query.put("product_id", identifier);

        setValueForKey("query", query);
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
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
        return "items";
    }

}
