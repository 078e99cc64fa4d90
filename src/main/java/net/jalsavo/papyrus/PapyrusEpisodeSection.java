/*
 * Wraps a parsed Section as an episode: identifier and title come from its properties, and its
 * position comes from the section's offset and volume.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusEpisodeSection
{
    private Section mImpl;

    public PapyrusEpisodeSection(Section impl)
    {
        mImpl = impl;
    }

    public Section getImpl()
    {
        return mImpl;
    }

    public String getIdentifier()
    {
        String identifier = mImpl.getProperty("episode");
        // An empty property value is reported as null, so callers need only a null check.
        if (identifier != null && identifier.length() > 0)
            return identifier;
        return null;
    }

    public String getTitle()
    {
        String title = mImpl.getProperty("episode-title");
        if (title != null && title.length() > 0)
            return title;
        return null;
    }

    public long getLocation()
    {
        return mImpl.getOffset();
    }

    public long getLength()
    {
        // Length is one less than the volume, e.g. volume 10 gives length 9.
        return mImpl.getVolume() - 1;
    }

    public boolean containsLocation(long location)
    {
        NSRange containingRange = new NSRange(this.getLocation(), this.getLength());
        if (containingRange.containsLocation(location)) return true;
        return false;
    }
}
