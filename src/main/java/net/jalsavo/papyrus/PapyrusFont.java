/*
 * Adapts a platform UIFont to the sbml Font type: ascent and descent come from the UIFont, and
 * text width comes from NSString.getSizeWithFont.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusFont extends Font
{
    private UIFont mUIFont; // readonly

    public PapyrusFont(UIFont uiFont)
    {
        mUIFont = uiFont;
    }

    public UIFont getUIFont()
    {
        return mUIFont;
    }

    @Override
    public float ascent()
    {
        return mUIFont.ascender();
    }

    @Override
    public float descent()
    {
        return mUIFont.descender();
    }

    @Override
    public float measureText(String text)
    {
        Size textSize;
        textSize = NSString.getSizeWithFont(text, mUIFont);
        // Only the width is used; the measured height is dropped.
        return textSize.width;
    }
}
