/*
 * Subclasses the library marks panel unchanged. The Rect constructor serves creation in code, and
 * the AttributeSet constructors serve inflation from XML layouts.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.sbml.Rect;

public class MarksView extends PapyrusMarksView
{
  public MarksView(Context context)
  {
    super(context);
  }

  public MarksView(Context context, Rect bounds)
  {
    super(context, bounds);
  }

  public MarksView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public MarksView(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
