/*
 * Holds the view and rectangle linked to an action, as a simple settable pair of fields.
 */
package net.jalsavo.papyrus;

import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusActionDispatcher
{
    private View mView;
    private Rect mRect;

    public void setView(View view)
    {
        mView = view;
    }

    public View getView()
    {
        return mView;
    }

    public void setRect(Rect rect)
    {
        mRect = rect;
    }

    public Rect getRect()
    {
        return mRect;
    }
}
