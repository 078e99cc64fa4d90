/*
 * Mutable value object for one reading event: who read which item and product, when, for how long,
 * and at what location and volume.
 */
package net.jalsavo.papyrus.tracker;

import java.util.Date;

public class TrackRecord {
    private String mUser;
    private String mItem;
    private String mProduct;
    private String mPoints;
    /**
     * Stays null until set, but TrackListRegisterRequest needs it to be non-null to compute
     * "read_at".
     */
    private Date mDate;
    /**
     * The three long fields default to 0 when never set and are sent as they are.
     */
    private long mDuration;
    private long mLocation;
    private long mVolume;

    public void setUser(String user) {
        mUser = user;
    }

    public String getUser() {
        return mUser;
    }

    public void setItem(String item) {
        mItem = item;
    }

    public String getItem() {
        return mItem;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public String getProduct() {
        return mProduct;
    }

    public void setPoints(String points) {
        mPoints = points;
    }

    public String getPoints() {
        return mPoints;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setLocation(long location) {
        mLocation = location;
    }

    public long getLocation() {
        return mLocation;
    }

    public void setVolume(long volume) {
        mVolume = volume;
    }

    public long getVolume() {
        return mVolume;
    }
}
