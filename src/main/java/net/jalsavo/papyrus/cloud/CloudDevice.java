/*
 * Holds what is known about one device. The identifier is fixed in the constructor, while the
 * name, type, status, login and sync dates and OS version are set later. Only the name has a
 * fallback: while none is set, getName reports the current device's name from UIDevice.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;

import net.jalsavo.papyrus.basekit.UIDevice;

public class CloudDevice {
    /**
     * It has no setter, and the device requests build their URL paths from it.
     */
    private String mIdentifier;
    private String mName;
    private String mType;
    private String mStatus;
    private Date mLastLoginDate;
    private Date mLastSyncDate;
    private String mOSVersion;

    public CloudDevice(String deviceID) {
        mIdentifier = deviceID;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * A non-null name from setName always wins, and setting it back to null restores the fallback
     * to the local device's name.
     */
    public String getName() {
        if (mName != null)
            return mName;
        return UIDevice.getCurrentDevice().getName();
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() { return mType; }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        mLastLoginDate = lastLoginDate;
    }

    public Date getLastLoginDate() {
        return mLastLoginDate;
    }

    public void setLastSyncDate(Date lastSyncDate) {
        mLastSyncDate = lastSyncDate;
    }

    public Date getLastSyncDate() {
        return mLastSyncDate;
    }

    public void setOSVersion(String osVersion) {
        mOSVersion = osVersion;
    }

    public String getOSVersion() {
        return mOSVersion;
    }
}
