package net.jalsavo.papyrus;

/**
 * A mark carrying only its type, with nothing added to PapyrusMark.
 */
public class PapyrusReadingMark extends PapyrusMark {
    public PapyrusReadingMark(String type) {
        super(type);
    }
}
