/*
 * Subclasses the library search result cell unchanged. Each constructor forwards the context and,
 * for XML inflation, the attributes and default style.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusSearchResultTableViewCell;

public class SearchResultTableViewCell extends PapyrusSearchResultTableViewCell
{
  public SearchResultTableViewCell(Context context)
  {
    super(context);
  }

  public SearchResultTableViewCell(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public SearchResultTableViewCell(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
