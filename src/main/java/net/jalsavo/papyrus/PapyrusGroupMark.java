/*
 * Input mark of type "group" carrying a group name; the static getMarkType supplies the type to
 * the parent constructor.
 */
package net.jalsavo.papyrus;

public class PapyrusGroupMark extends PapyrusInputMark {
    private String mGroup;

    public PapyrusGroupMark() {
        super(getMarkType());
    }

    public void setGroup(String group) {
        mGroup = group;
    }

    public String getGroup() {
        return mGroup;
    }

    //
    // Static Methods
    //

    public static String getMarkType() {
        return "group";
    }

}
