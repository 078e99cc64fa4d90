/*
 * Subclasses the library selection menu without adding behavior. The Rect constructor serves
 * creation in code, and the AttributeSet constructors serve inflation from XML layouts.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusSelectionMenu;
import net.jalsavo.papyrus.sbml.Rect;

public class SelectionMenu extends PapyrusSelectionMenu
{
  public SelectionMenu(Context context)
  {
    super(context);
  }

  public SelectionMenu(Context context, Rect bounds)
  {
    super(context, bounds);
  }

  public SelectionMenu(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public SelectionMenu(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
