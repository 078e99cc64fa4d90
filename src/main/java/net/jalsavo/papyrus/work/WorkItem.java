/*
 * Holds one work entry in memory: the app identifier, subview and work-info map it was built with,
 * a paused flag, and an optional metadata map. WorkDAO fills the first four from a database row,
 * while metadata is only set through setMetaData.
 */
package net.jalsavo.papyrus.work;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;

public class WorkItem
{
    private String mAppIdentifier;
    private String mSubView;
    private HashMap<String,Object> mWorkInfo;
    private HashMap<String,Object> mMetaData;
    private boolean mPaused;

    public WorkItem(String appIdentifier, String subView, HashMap<String,Object> workInfo)
    {
        mAppIdentifier = appIdentifier;
        mSubView = subView;
        mWorkInfo = workInfo;
    }

    public String getAppIdentifier()
    {
        return mAppIdentifier;
    }

    public String getSubView()
    {
        return mSubView;
    }

    public HashMap<String, Object> getWorkInfo()
    {
        return mWorkInfo;
    }

    /**
     * Reads the "control-subview" key from the work info; returns null when the item holds no work
     * info.
     */
    public String getControlSubView()
    {
        if (mWorkInfo != null) {
            return NSDictionary.getStringForKey(mWorkInfo, "control-subview");
        }
        return null;
    }

    public void setMetaData(HashMap<String, Object> metaData)
    {
        mMetaData = metaData;
    }

    public HashMap<String,Object> getMetaData()
    {
        return mMetaData;
    }

    /**
     * Title and description both come from the metadata map, so they are null until setMetaData
     * supplies one.
     */
    public String getTitle()
    {
        if (mMetaData != null) {
            return NSDictionary.getStringForKey(mMetaData, "title");
        }
        return null;
    }

    public String getDescription()
    {
        if (mMetaData != null) {
            return NSDictionary.getStringForKey(mMetaData, "description");
        }
        return null;
    }

    public void setPaused(boolean paused)
    {
        mPaused = paused;
    }

    public boolean isPaused()
    {
        return mPaused;
    }
}
