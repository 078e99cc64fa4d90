/*
 * Holds one answer option as a symbol and a text, and builds the option list from numbered
 * choice-N properties. getChoicesWithHelper reads choice-1, choice-2 and so on, splitting each on
 * ';'. getFullText joins both parts with a space for drawing and measuring.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSString;

public class PapyrusChoice {
    private String mSymbol;
    private String mText;

    static public ArrayList<PapyrusChoice> getChoicesWithHelper(PapyrusObjectHelper objectHelper) {
        ArrayList<PapyrusChoice> choiceArray = new ArrayList<>();

        int choiceIndex = 1;

        while (true) {
            // Numbering starts at 1 and stops at the first empty value, so a gap ends the scan.
            String str = objectHelper.valueForProperty(String.format("choice-%d", choiceIndex));
            if (str.length() == 0)
                break;

            ArrayList<String> components = NSString.getComponentsSeparatedByString(str, ";");
            // Entries without exactly one ';' are skipped but still use up their number. For
            // example, 'A; Red' gives symbol A and text Red, while 'A; B; C' is dropped.
            if (components.size() == 2) {
                PapyrusChoice choice = new PapyrusChoice();
                choice.setSymbol(components.get(0).trim());
                choice.setText(components.get(1).trim());
                choiceArray.add(choice);
            }

            choiceIndex++;
        }

        return choiceArray;
    }

    public String getFullText() {
        return String.format("%s %s", mSymbol, mText);
    }

    public void setSymbol(String symbol) {
        mSymbol = symbol;
    }

    public String getSymbol() {
        return mSymbol;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

}
