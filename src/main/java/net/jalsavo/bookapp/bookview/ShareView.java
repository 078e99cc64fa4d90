/*
 * Subclasses the library share view unchanged. The Rect constructor serves creation in code, and
 * the AttributeSet constructors serve inflation from XML.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusShareView;
import net.jalsavo.papyrus.sbml.Rect;

public class ShareView extends PapyrusShareView
{
  public ShareView(Context context)
  {
    super(context);
  }

  public ShareView(Context context, Rect bounds)
  {
    super(context, bounds);
  }

  public ShareView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public ShareView(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
