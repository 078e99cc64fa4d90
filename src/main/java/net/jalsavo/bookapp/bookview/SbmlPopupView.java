/*
 * Subclasses PapyrusSbmlPopupView without adding behavior. The Rect constructor serves creation in
 * code, and the AttributeSet constructors serve inflation from XML layouts.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusSbmlPopupView;
import net.jalsavo.papyrus.sbml.Rect;

public class SbmlPopupView extends PapyrusSbmlPopupView
{
  public SbmlPopupView(Context context)
  {
    super(context);
  }

  public SbmlPopupView(Context context, Rect bounds)
  {
    super(context, bounds);
  }

  public SbmlPopupView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public SbmlPopupView(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
