/*
 * Exposes one section's audio-track properties, read from the wrapped section on each call, with
 * begin and end times parsed into time intervals.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusAudioTrack {
    private Section mSection;

    public PapyrusAudioTrack(Section section) {
        mSection = section;
    }

    public String getIdentifier() {
        return mSection.getProperty("audio-track");
    }

    public String getSection() {
        return mSection.getProperty("id");
    }

    public String getTitle() {
        return mSection.getProperty("title");
    }

    public String getArtist() {
        return mSection.getProperty("artist");
    }

    public String getFilename() {
        return mSection.getProperty("filename");
    }

    public long getBeginTime() {
        String beginTime = mSection.getProperty("begin-time");
        // A missing begin or end time yields 0.
        return (beginTime != null) ? NSString.timeInterval(beginTime) : 0;
    }

    public long getEndTime() {
        String endTime = mSection.getProperty("end-time");
        return (endTime != null) ? NSString.timeInterval(endTime) : 0;
    }

    public String getPreviewText() {
        // The preview is document text starting at the section's offset, with 100 passed as the
        // length.
        return mSection.getDocument().getText(mSection.getOffset(), 100L);
    }

}
