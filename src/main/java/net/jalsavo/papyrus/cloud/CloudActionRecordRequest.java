/*
 * Posts an action for one item to the user's item path and sends the action name under the
 * "action" key. isRelatedToItem matches by item identifier, so a different CloudItem instance with
 * the same identifier still counts as related.
 */
package net.jalsavo.papyrus.cloud;

public class CloudActionRecordRequest extends CloudDataRequest {
    private CloudItem mItem;
    private String mAction;

    public CloudActionRecordRequest(CloudItem item, String action) {
        super();
        mItem = item;
        mAction = action;
        setValueForKey("action", action);
    }

    // public

    public CloudItem getItem() { return mItem; }
    public String getAction() { return mAction; }

    // override

    @Override
    public String getPathForURL() {
        // For example, user "u1" and item "b7" give "u1/items/b7".
        return String.format("%s/items/%s", getUserID(), mItem.getIdentifier());
    }

    @Override
    public boolean isRelatedToItem(CloudItem item) {
        if (mItem.getIdentifier().equals(item.getIdentifier()))
            return true;
        return false;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }
}
