/*
 * One reading step. It has an identifier fixed at construction, a span given by a location and a
 * length, a current position and a source string. getProgress measures the position from the start
 * of the span. containsLocation tests a location against the same span, built again from the
 * current fields on each call.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.NSRange;

public class PapyrusReadingStep {
    //====================================================================================================
    // Properties
    //====================================================================================================

    private String mIdentifier;
    public String getIdentifier() {
        return mIdentifier;
    }

    private long mLocation;
    public void setLocation(long location) {
        mLocation = location;
    }
    public long getLocation() {
        return mLocation;
    }

    private long mLength;
    public void setLength(long length) {
        mLength = length;
    }
    public long getLength() {
        return mLength;
    }

    private long mPosition;
    public void setPosition(long position) {
        mPosition = position;
    }
    public long getPosition() {
        return mPosition;
    }

    private String mSource;
    public void setSource(String source) {
        mSource = source;
    }
    public String getSource() {
        return mSource;
    }

    //====================================================================================================
    // Init
    //====================================================================================================

    public PapyrusReadingStep(String identifier) {
        mIdentifier = identifier;
    }

    //====================================================================================================
    // API
    //====================================================================================================

    public NSRange getRange() {
        return new NSRange(mLocation, mLength);
    }
    /**
     * With location 100 and position 130 this gives 30; there is no clamping, so a position before
     * the start gives a negative value.
     */
    public long getProgress() {
        return mPosition - mLocation;
    }

    /**
     * Whether the end, location plus length, counts as inside is decided by
     * NSRange.containsLocation, not here.
     */
    public boolean containsLocation(long location) {
        if (new NSRange(mLocation, mLength).containsLocation(location)) {
            return true;
        } else {
            return false;
        }
    }
}
