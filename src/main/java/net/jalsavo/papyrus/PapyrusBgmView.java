/*
 * Plain BKView built from a context and frame, exposing a reloadData entry point to callers.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBgmView extends BKView
{
	public PapyrusBgmView(Context context, Rect frame)
	{
		super(context, frame);
	}

    public void reloadData()
    {
    }
}
