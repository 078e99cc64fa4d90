/*
 * Reading mark of type "highlight" that holds an index into a fixed six-color palette and an
 * optional note. Equality adds the color index and note text to the parent's comparison.
 */
package net.jalsavo.papyrus;

import android.graphics.Color;

public class PapyrusHighlight extends PapyrusReadingMark {

    private int mColorIndex;
    private String mNoteText;

    /**
     * Built lazily on first use. The first five colors use alpha 204 of 255; the last is opaque
     * red, which the highlight view draws as an underline.
     */
    public static int[] getAvailableColors() {
        if (sColors == null) {
            sColors = new int[]{
                Color.argb(204, 255, 219, 76),
                Color.argb(204, 190, 221, 91),
                Color.argb(204, 168, 203, 241),
                Color.argb(204, 236, 171, 202),
                Color.argb(204, 197, 164, 212),
                Color.argb(255, 255, 0, 0),
            };
        }
        return sColors;
    }

    private static int[] sColors;

    //
    // Instance Methods
    //

    public PapyrusHighlight() {
        super(getMarkType());
    }

    public void setColorIndex(int colorIndex) {
        // Indices at or beyond the palette length are ignored and the previous index is kept; the
        // index starts at 0.
        if (mColorIndex != colorIndex && colorIndex < getAvailableColors().length) {
            mColorIndex = colorIndex;
        }
    }

    public int getColorIndex() {
        return mColorIndex;
    }

    public void setNoteText(String noteText) {
        mNoteText = noteText;
    }

    public String getNoteText() {
        return (mNoteText != null) ? mNoteText : "";
    }

    public int getColor() {
        return getAvailableColors()[mColorIndex];
    }

    @Override
    public boolean equals(Object object) {
        if (!super.equals(object)) {
            return false;
        }
        PapyrusHighlight aObject = (PapyrusHighlight)object;
        if (mColorIndex != aObject.getColorIndex()) return false;
        // getNoteText turns null into an empty string, so a missing note counts as equal to an
        // empty one.
        if (!getNoteText().equals(aObject.getNoteText())) return false;
        return true;
    }

    //
    // Static Methods
    //

    public static String getMarkType() {
        return "highlight";
    }

}
