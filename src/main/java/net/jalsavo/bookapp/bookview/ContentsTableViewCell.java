/*
 * Subclasses the library contents table cell without changing its behavior. The three constructors
 * pass the context, XML attributes and default style to the superclass, as Android inflation
 * expects.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusContentsTableViewCell;

public class ContentsTableViewCell extends PapyrusContentsTableViewCell
{
  public ContentsTableViewCell(Context context)
  {
    super(context);
  }

  public ContentsTableViewCell(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public ContentsTableViewCell(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
