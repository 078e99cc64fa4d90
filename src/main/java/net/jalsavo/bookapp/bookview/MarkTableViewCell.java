/*
 * Subclasses the library mark table cell unchanged. Each constructor forwards the context and,
 * when inflated from XML, the attributes and default style.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusMarkTableViewCell;

public class MarkTableViewCell extends PapyrusMarkTableViewCell
{
  public MarkTableViewCell(Context context)
  {
    super(context);
  }

  public MarkTableViewCell(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public MarkTableViewCell(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
