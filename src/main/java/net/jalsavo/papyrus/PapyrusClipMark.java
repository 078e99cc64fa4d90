/*
 * Section mark of type clip.
 */
package net.jalsavo.papyrus;

public class PapyrusClipMark extends PapyrusSectionMark {

    public PapyrusClipMark() {
        super(getMarkType());
    }

    static public String getMarkType() {
        return "clip";
    }

}
