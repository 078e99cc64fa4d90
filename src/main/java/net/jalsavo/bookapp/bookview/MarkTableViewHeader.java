/*
 * Subclasses the library mark table header unchanged. Each constructor forwards the context and,
 * for XML inflation, the attributes and default style.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusMarkTableViewHeader;

public class MarkTableViewHeader extends PapyrusMarkTableViewHeader
{
  public MarkTableViewHeader(Context context)
  {
    super(context);
  }

  public MarkTableViewHeader(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public MarkTableViewHeader(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
