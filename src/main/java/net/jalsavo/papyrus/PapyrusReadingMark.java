package net.jalsavo.papyrus;

/**
 * A mark carrying only its identifier, with nothing added to PapyrusMark.
 */
public class PapyrusReadingMark extends PapyrusMark {
    public PapyrusReadingMark(String identifier) {
        super(identifier);
    }
}
