/*
 * Input mark whose type string is always "object", carrying an optional identifier set by the
 * caller.
 */
package net.jalsavo.papyrus;

public class PapyrusObjectMark extends PapyrusInputMark {

    private String mIdentifier;

    public PapyrusObjectMark() {
        super(getMarkType());
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public static String getMarkType() {
        return "object";
    }

}
