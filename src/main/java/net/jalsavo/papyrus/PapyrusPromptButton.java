/*
 * Describes one prompt button, with a label, an action name and a parameter map, and builds the
 * list of buttons from action parameters. getButtonsWithParams reads the keys "button-1",
 * "button-2" and so on in order and stops at the first one that is missing. Each value is split on
 * ";" and is kept only when it has exactly three parts.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSString;

public class PapyrusPromptButton {
    public PapyrusPromptButton() {
    }

    public static ArrayList<PapyrusPromptButton> getButtonsWithParams(PapyrusActionParams params) {
        ArrayList<PapyrusPromptButton> buttons = new ArrayList<PapyrusPromptButton>();

        // The numbering must have no gaps: if "button-2" is missing, "button-3" and later keys are
        // never read.
        for (int index = 1; ; index++) {
            String key = String.format("button-%d", index);
            String value = params.valueForProperty(key);

            if (value == null) {
                break;
            }

            ArrayList<String> components = NSString.getComponentsSeparatedByString(value, ";");

            // A value such as "OK; open; x" gives label "OK" and action "open", and its third part
            // goes to NSString.params; a value with two or four parts is skipped without error,
            // and the loop goes on.
            if (components.size() == 3) {
                PapyrusPromptButton button = new PapyrusPromptButton();
                button.setLabel(components.get(0).trim());
                button.setAction(components.get(1).trim());
                button.setParams(NSString.params(components.get(2).trim()));

                buttons.add(button);
            }
        }

        return buttons;
    }

    private String mLabel;
    public void setLabel(String label) {
        mLabel = label;
    }
    public String getLabel() {
        return mLabel;
    }

    private String mAction;
    public void setAction(String action) {
        mAction = action;
    }
    public String getAction() {
        return mAction;
    }

    private HashMap<String,Object> mParams;
    public void setParams(HashMap<String,Object> params) {
        mParams = params;
    }
    public HashMap<String,Object> getParams() {
        return mParams;
    }
}
