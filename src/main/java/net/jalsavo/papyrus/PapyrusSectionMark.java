package net.jalsavo.papyrus;

/**
 * A mark that carries a section identifier besides its annotation id; null until set.
 */
public class PapyrusSectionMark extends PapyrusMark {
    private String mIdentifier;

    public PapyrusSectionMark(String annotationId) {
        super(annotationId);
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
