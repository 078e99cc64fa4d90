/*
 * Holds one marked span of text: a location and length, plus volume, time, preview text, source
 * and a type fixed at construction. Overlap tests treat spans as half-open ranges. Equality and
 * hashing use only location, length and preview text, and the comparator orders marks by location,
 * then length.
 */
package net.jalsavo.papyrus;

import java.util.Comparator;
import java.util.Date;

import net.jalsavo.papyrus.basekit.NSRange;

public class PapyrusMark {
    private long mLocation;
    private long mLength;
    private long mVolume;
    private Date mMarkedTime;
    private String mPreviewText;
    private String mSource;
    private String mType;

    public PapyrusMark(String type) {
        mType = type;
    }

    public void setLocation(long location) {
        mLocation = location;
    }

    public long getLocation() {
        return mLocation;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public long getLength() {
        return mLength;
    }

    public void setVolume(long volume) {
        mVolume = volume;
    }

    public long getVolume() {
        return mVolume;
    }

    public void setMarkedTime(Date markedTime) {
        mMarkedTime = markedTime;
    }
    public Date getMarkedTime() {
        return mMarkedTime;
    }

    public void setPreviewText(String previewText) {
        mPreviewText = previewText;
    }

    public String getPreviewText() {
        return mPreviewText;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    public String getType() {
        return mType;
    }

    public NSRange getRange() {
        return new NSRange(mLocation, mLength);
    }

    /**
     * 지정한 범위와 마크의 범위가 겹치는가?
     */
    public boolean intersectsWithRange(NSRange range) {
        // Example: a mark at 10 with length 5 covers 10 to 14, so a range starting at 14 overlaps
        // but one starting at 15 does not. A zero-length mark overlaps only when its location lies
        // inside a range of nonzero length.
        if(mLocation <= range.location && range.location < mLocation + mLength) return true;
        if(range.location <= mLocation && mLocation < range.location + range.length) return true;
        return false;
    }

    @Override
    public boolean equals(Object object) {
        // Type, volume, marked time and source are ignored, so two marks of different types over
        // the same span with the same preview text are equal.
        if(this.getClass() != object.getClass()) return false;

        PapyrusMark mark = (PapyrusMark) object;

        if(mLocation != mark.getLocation()) return false;
        if(mLength != mark.getLength()) return false;
        if(mPreviewText == null ? mark.getPreviewText() != null : !mPreviewText.equals(mark.getPreviewText())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int the way Long.hashCode does, over the same three fields that
        // equals compares, so equal marks hash alike.
        int result = (int) (mLocation ^ (mLocation >>> 32));
        result = 31 * result + (int) (mLength ^ (mLength >>> 32));
        result = 31 * result + (mPreviewText != null ? mPreviewText.hashCode() : 0);
        return result;
    }

    public static Comparator<PapyrusMark> getComparator() {
        return new Comparator<PapyrusMark>() {
            @Override
            public int compare(PapyrusMark markA, PapyrusMark markB) {
                // 1순위: location
                long locationA = markA.getLocation();
                long locationB = markB.getLocation();
                // Preview text is ignored here, so marks that differ only in preview text compare
                // as 0 even though equals reports them unequal.
                if(locationA < locationB) return -1;
                if(locationA > locationB) return 1;

                // 2순위: length
                long lengthA = markA.getLength();
                long lengthB = markB.getLength();
                if(lengthA < lengthB) return -1;
                if(lengthA > lengthB) return 1;

                return 0;
            }
        };
    }
}
