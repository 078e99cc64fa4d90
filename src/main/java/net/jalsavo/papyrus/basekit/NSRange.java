package net.jalsavo.papyrus.basekit;

/**
 * Mutable range of indexes: location is the first index, length the count. The range covers
 * location up to, but not including, getMax().
 */
public class NSRange implements Cloneable {

    public long location;
    public long length;

    public NSRange() {
        this(0, 0);
    }

    public NSRange(long location, long length) {
        this.location = location;
        this.length = length;
    }

    /**
     * The first index past the range. Example: location 10, length 5 gives 15.
     */
    public long getMax() {
        return location + length;
    }

    /**
     * True for location <= index < getMax(), so an empty range contains nothing.
     */
    public boolean containsLocation(long index) {
        return index >= location && index < getMax();
    }

    @Override
    public NSRange clone() {
        return new NSRange(location, length);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof NSRange) {
            NSRange range = (NSRange) object;
            return range.location == location && range.length == length;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(location) * 31 + Long.hashCode(length);
    }

    @Override
    public String toString() {
        return String.format("{%d, %d}", location, length);
    }
}
