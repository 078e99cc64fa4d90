/*
 * Reads a prompt's title, message and cancel flag from action parameters. It keeps the button list
 * that was built from those parameters when the prompt was created, and maps displayed button
 * indexes to that list.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

public class PapyrusActionPrompt
{
    private PapyrusActionParams mParams;
    private PapyrusActionDispatcher mDispatcher;
    protected ArrayList<PapyrusPromptButton> mButtons;

    public PapyrusActionPrompt(PapyrusActionParams params, PapyrusActionDispatcher dispatcher)
    {
        mParams = params;
        mDispatcher = dispatcher;
        // Buttons are built once here, so parameters changed later are not reflected in mButtons.
        mButtons = PapyrusPromptButton.getButtonsWithParams(params);
    }

    /////////////////////////////////////////////////////////////////////////////////////

    public String getTitle()
    {
        return mParams.valueForProperty("title");
    }

    public String getMessage()
    {
        return mParams.valueForProperty("message");
    }

    public PapyrusActionDispatcher getDispatcher()
    {
        return mDispatcher;
    }

    public boolean hasCancelButton()
    {
        return mParams.boolValueForProperty("has-cancel-button", true);
    }

    /////////////////////////////////////////////////////////////////////////////////////

    public PapyrusPromptButton getButtonAtIndex(int index)
    {
        // When a cancel button is shown (the default), it takes index 0. Index 0 then becomes -1
        // and returns null, and index 1 returns mButtons[0].
        if (hasCancelButton())
            --index;
        if (index >= 0 && index < mButtons.size()) {
            PapyrusPromptButton button = mButtons.get(index);
            return button;
        }
        else {
            return null;
        }
    }

    public ArrayList<String> getButtonLabels()
    {
        ArrayList<String> labels = new ArrayList<String>();
        // The labels cover only mButtons, so the cancel button is never among them.
        for (PapyrusPromptButton button : mButtons) {
            labels.add(button.getLabel());
        }
        return labels;
    }
}
