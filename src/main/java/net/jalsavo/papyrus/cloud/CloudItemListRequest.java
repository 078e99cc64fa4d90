/*
 * Sends a GET for the user's items at "<user id>/items" in one of two modes: a version-based
 * listing with an optional refresh flag, or a filtered listing.
 */
package net.jalsavo.papyrus.cloud;

public class CloudItemListRequest extends CloudDataRequest {
    private String mFilter;

    public CloudItemListRequest(int itemListVersion, boolean refresh) {
        super();

        setValueForKey("item_list_version", itemListVersion);
        // The refresh key is sent only when refresh is true; false sends nothing at all rather
        // than "no".
        if (refresh)
            setValueForKey("refresh", "yes");
    }

    /**
     * This form sends no item_list_version, so the filter is its only parameter.
     */
    public CloudItemListRequest(String filter) {
        super();

        mFilter = filter;

        setValueForKey("filter", mFilter);
    }

    // public

    public String getFilter() { return mFilter; }

    // override

    @Override
    public String getPathForURL() {
        return String.format("%s/items", getUserID());
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
