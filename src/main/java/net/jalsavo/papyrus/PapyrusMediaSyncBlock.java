/*
 * Holds one timed span of a media file with an identifier. Begin and end times form a half-open
 * interval that PapyrusMediaSyncer searches by time or by identifier.
 */
package net.jalsavo.papyrus;

public class PapyrusMediaSyncBlock
{
    private String mIdentifier;

    private String mMediaName;
    private long mBeginTime;
    private long mEndTime;

    public void setIdentifier(String identifier)
    {
        mIdentifier = identifier;
    }
    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setMediaName(String mediaName)
    {
        mMediaName = mediaName;
    }
    public String getMediaName()
    {
        return mMediaName;
    }

    public void setBeginTime(long beginTime)
    {
        mBeginTime = beginTime;
    }
    public long getBeginTime()
    {
        return mBeginTime;
    }

    public void setEndTime(long endTime)
    {
        mEndTime = endTime;
    }
    public long getEndTime()
    {
        return mEndTime;
    }

    public boolean containsTime(long time)
    {
        // Half-open: with begin 1000 and end 2000, the times 1000 and 1999 match but 2000 does
        // not, so adjacent blocks sharing a boundary never both match; begin >= end matches
        // nothing.
        return mBeginTime <= time && time < mEndTime;
    }
}
