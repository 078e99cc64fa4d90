/*
 * Wraps a native style handle; reads, writes and removals of properties go straight to native
 * calls. Identity is the handle, so two Style objects wrapping the same handle are equal and have
 * the same hash code.
 */
package net.jalsavo.papyrus.sbml;

public class Style {

    /**
     * Set once by the protected constructor; it is the only state, and equals and hashCode rely on
     * it alone.
     */
    private final long mNativeStyle;

    /* Native interfaces */

    // Style
    //
    private native String nativeGetName(long nativeStyle);
    private native PropMap nativeGetProperties(long nativeStyle);
    private native String nativeGetProperty(long nativeStyle, String key);
    private native void nativeRemoveProperty(long nativeStyle, String key);
    private native void nativeSetProperty(long nativeStyle, String key, String value);

    /* Protected interfaces */

    protected Style(long nativeStyle) {
        this.mNativeStyle = nativeStyle;
    }

    /* Public interfaces */

    public String getName() {
        return nativeGetName(this.mNativeStyle);
    }

    public PropMap getProperties() {
        return nativeGetProperties(this.mNativeStyle);
    }

    public String getProperty(String key) {
        return nativeGetProperty(this.mNativeStyle, key);
    }

    public void removeProperty(String key) {
        nativeRemoveProperty(this.mNativeStyle, key);
    }

    public void setProperty(String key, String value) {
        nativeSetProperty(this.mNativeStyle, key, value);
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (o == this)
            return true;

        if (o instanceof Style) {
            return ((Style)o).mNativeStyle == this.mNativeStyle;
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit handle the same way Long.hashCode does, which keeps the hash consistent
        // with equals.
        return (int)(this.mNativeStyle ^ (this.mNativeStyle >>> 32));
    }

}
