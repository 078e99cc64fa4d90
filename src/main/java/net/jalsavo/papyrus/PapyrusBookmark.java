/*
 * Defines a reading mark whose type is always the fixed string bookmark.
 */
package net.jalsavo.papyrus;

public class PapyrusBookmark extends PapyrusReadingMark {

    public PapyrusBookmark() {
        super(PapyrusBookmark.getMarkType());
    }

    public static String getMarkType() {
        return "bookmark";
    }

}
