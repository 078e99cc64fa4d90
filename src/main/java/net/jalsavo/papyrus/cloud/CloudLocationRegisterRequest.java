/*
 * Saves a reading position for an item with a PUT, sending location and volume as parameters. The
 * path names the item and, when one is given, an episode. CloudLocationRequest reads the same path
 * with GET.
 */
package net.jalsavo.papyrus.cloud;

public class CloudLocationRegisterRequest extends CloudDataRequest {
    private CloudItem mItem;
    private String mEpisode;
    private long mLocation;
    private long mVolume;

    public CloudLocationRegisterRequest(CloudItem item, String episode, long location, long volume) {
        super();

        mItem = item;
        mEpisode = episode;
        mLocation = location;
        mVolume = volume;

        setValueForKey("location", location);
        setValueForKey("volume", volume);
    }

    // public

    public CloudItem getItem() {
        return mItem;
    }

    public String getEpisode() {
        return mEpisode;
    }

    public long getLocation() { return mLocation; }

    public long getVolume() { return mVolume; }

    // override

    @Override
    public boolean isRelatedToItem(CloudItem item) {
        // Only identifiers are compared, the same rule as CloudItem.equals.
        if (mItem.getIdentifier().equals(item.getIdentifier()))
            return true;
        return false;
    }

    @Override
    public String getPathForURL() {
        // For example, user "u1", item "b7" and episode "3" give "u1/location/b7/3", while a null
        // episode gives "u1/location/b7". The episode appears only in the path and is never sent
        // as a parameter.
        String url = String.format("%s/location/%s", getUserID(), mItem.getIdentifier());
        if (mEpisode != null)
            url = String.format("%s/%s", url, mEpisode);
        return url;
    }

    @Override
    public String getHttpMethod() {
        return "PUT";
    }
}
