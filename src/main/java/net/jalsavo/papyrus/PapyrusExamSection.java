/*
 * Wraps a parsed Section as an exam, exposing its string properties (identifier, title, audio,
 * score title and sbml, alert message), a numeric time limit and points total, and the span given
 * by the section's offset and volume.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusExamSection
{
    private Section mSection;

    public PapyrusExamSection(Section section)
    {
        mSection = section;
    }

    /**
     * Unlike the episode wrapper, property values here are returned as stored, so an empty string
     * is not turned into null.
     */
    public String getIdentifier()
    {
        return mSection.getProperty("exam");
    }

    public String getTitle()
    {
        return mSection.getProperty("title");
    }

    public long getLocation()
    {
        return mSection.getOffset();
    }

    public long getLength()
    {
        // One less than the volume, the same length rule as the episode section.
        return mSection.getVolume() - 1;
    }

    public String getAudio()
    {
        return mSection.getProperty("audio");
    }

    public long getLimitTime()
    {
        // Zero when no limit-time property exists; otherwise parsed by NSString.timeInterval.
        long timeInterval = 0;
        String timeIntervalString = mSection.getProperty("limit-time");
        if (timeIntervalString != null)
            timeInterval = NSString.timeInterval(timeIntervalString);
        return timeInterval;
    }

    public String getScoreTitle()
    {
        return mSection.getProperty("score-title");
    }

    public String getScoreSbml()
    {
        return mSection.getProperty("score-sbml");
    }

    public int getTotalPoints()
    {
        // Zero when total-points is missing.
        int totalPoints = 0;
        String totalPointsString = mSection.getProperty("total-points");
        if (totalPointsString != null)
            totalPoints = NSString.integerValue(totalPointsString);
        return totalPoints;
    }

    public String alertMessage()
    {
        return mSection.getProperty("alert-message");
    }

    public boolean containsLocation(long location)
    {
        NSRange containingRange = new NSRange(this.getLocation(), this.getLength());
        if (containingRange.containsLocation(location)) return true;
        return false;
    }
}
