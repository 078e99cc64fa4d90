/*
 * Mutable holder for one exam's score, filled in field by field through setters. containsLocation
 * checks a location against the range built from the stored location and length.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.NSRange;

public class PapyrusExamScore
{
    /**
     * Set only by the constructor; no setter exists.
     */
    private String mIdentifier; // readonly
    /**
     * Location and length stay 0 until their setters run, so a containsLocation call made earlier
     * tests a zero-length range at 0.
     */
    private long mLocation;
    private long mLength;
    /**
     * False until setScored(true) is called; the two totals likewise default to 0.
     */
    private boolean mScored;
    private int mTotalPoints;
    private int mTotalScore;

    public PapyrusExamScore(String identifier)
    {
        mIdentifier = identifier;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setLocation(long location)
    {
         mLocation = location;
    }

    public long getLocation()
    {
        return mLocation;
    }

    public void setLength(long length)
    {
        mLength = length;
    }

    public long getLength()
    {
        return mLength;
    }

    public void setScored(boolean scored)
    {
        mScored = scored;
    }

    public boolean isScored()
    {
        return mScored;
    }

    public void setTotalPoints(int totalPoints)
    {
        mTotalPoints = totalPoints;
    }

    public int getTotalPoints()
    {
        return mTotalPoints;
    }

    public void setTotalScore(int totalScore) {
        mTotalScore = totalScore;
    }

    public int getTotalScore() {
        return mTotalScore;
    }

    public boolean containsLocation(long location)
    {
        NSRange containingRange = new NSRange(mLocation, mLength);
        if (containingRange.containsLocation(location))
            return true;
        return false;
    }
}
