/*
 * Subclasses the library memo view unchanged. The Rect constructor serves creation in code, and
 * the AttributeSet constructors serve inflation from XML layouts.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusMemoView;
import net.jalsavo.papyrus.sbml.Rect;

public class MemoView extends PapyrusMemoView
{
  public MemoView(Context context)
  {
    super(context);
  }

  public MemoView(Context context, Rect bounds)
  {
    super(context, bounds);
  }

  public MemoView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public MemoView(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
