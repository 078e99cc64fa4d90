/*
 * Fetches an item's marks with a GET on "<user id>/marks/<item id>", the same path
 * CloudMarkListRegisterRequest writes to. mark_list_version is its only parameter. isRelatedToItem
 * matches the request to an item by identifier.
 */
package net.jalsavo.papyrus.cloud;

public class CloudMarkListRequest extends CloudDataRequest {
    private CloudItem mItem;

    public CloudMarkListRequest(CloudItem item, int markListVersion) {
        super();

        mItem = item;

        setValueForKey("mark_list_version", markListVersion);
    }

    // public

    public CloudItem getItem() { return mItem; }

    // override

    @Override
    public boolean isRelatedToItem(CloudItem item) {
        if (mItem.getIdentifier().equals(item.getIdentifier()))
            return true;
        return false;
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/marks/%s", getUserID(), mItem.getIdentifier());
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
