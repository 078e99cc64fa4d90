package net.jalsavo.papyrus;

/**
 * A mark that carries a section identifier besides its type; null until set.
 */
public class PapyrusSectionMark extends PapyrusMark {
    private String mIdentifier;

    public PapyrusSectionMark(String type) {
        super(type);
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
