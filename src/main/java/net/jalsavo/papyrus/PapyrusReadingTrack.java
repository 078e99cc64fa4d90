/*
 * A read-only view of a Section used as a reading track. Its identifier is the section's
 * "reading-track" property, and its span comes from the section's offset and volume. Nothing is
 * cached, so each getter asks the section again.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.Section;

public class PapyrusReadingTrack {
    //====================================================================================================
    // Properties (Private)
    //====================================================================================================

    private Section mSection;

    //====================================================================================================
    // Properties (Public)
    //====================================================================================================

    public String getIdentifier() {
        return mSection.getProperty("reading-track");
    }

    public long getLocation() {
        return mSection.getOffset();
    }

    /**
     * The length is one less than the volume: a volume of 50 gives 49, and a volume of 0 gives -1.
     */
    public long getLength() {
        return mSection.getVolume() - 1;
    }

    //====================================================================================================
    // Init
    //====================================================================================================

    public PapyrusReadingTrack(Section section) {
        mSection = section;
    }
}
