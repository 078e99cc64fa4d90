package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreMembershipListRequest extends StoreDataRequest {

    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreMembershipListRequest(ArrayList<String> identifiers, RunBlock handler) {
        mIdentifiers = identifiers;
        mHandler = handler;
        // The same list object is stored in the request values and in mIdentifiers, so later
        // changes to it affect both.
        setValueForKey("memberships", identifiers);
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
        return "memberships";
    }

}
