/*
 * Object view with no intrinsic size that only paints an optional background taken from the
 * object's "color" property.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBlankView extends PapyrusObjectView
{
	/**
	 * Always zero, whatever helper and frame are passed.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame)
	{
		return new Size(0, 0);
	}

	public PapyrusBlankView(Context context, Rect frame)
	{
		super(context, frame);
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
	{
		super.setObject(object, helper);

		// Transparent is the fallback, so a missing color leaves the background unchanged.
		int backgroundColor = this.colorForProperty("color", Color.TRANSPARENT);

		if (backgroundColor != Color.TRANSPARENT)
		{
			setBackgroundColor(backgroundColor);
		}
	}
}
