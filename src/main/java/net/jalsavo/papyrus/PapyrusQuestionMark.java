/*
 * A section mark whose type is always "question", a value that getMarkType also gives to other
 * code.
 */
package net.jalsavo.papyrus;

public class PapyrusQuestionMark extends PapyrusSectionMark {
    public static String getMarkType() {
        return "question";
    }
    public PapyrusQuestionMark() {
        super(PapyrusQuestionMark.getMarkType());
    }
}
