/*
 * Reads the saved position for an item, and optionally for one episode, with a GET on the path
 * that CloudLocationRegisterRequest writes with PUT. It sends no parameters; the episode goes only
 * into the path.
 */
package net.jalsavo.papyrus.cloud;

public class CloudLocationRequest extends CloudDataRequest {
    private CloudItem mItem;
    private String mEpisode;

    public CloudLocationRequest(CloudItem item, String episode) {
        super();
        mItem = item;
        mEpisode = episode;
    }

    // public

    public CloudItem getItem() { return mItem; }

    public String getEpisode() {
        return mEpisode;
    }

    // override

    @Override
    public boolean isRelatedToItem(CloudItem item) {
        // A request for a different CloudItem instance with the same identifier still counts as
        // related.
        if (mItem.getIdentifier().equals(item.getIdentifier()))
            return true;
        return false;
    }

    @Override
    public String getPathForURL() {
        String url = String.format("%s/location/%s", getUserID(), mItem.getIdentifier());
        if (mEpisode != null)
            url = String.format("%s/%s", url, mEpisode);
        return url;
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
