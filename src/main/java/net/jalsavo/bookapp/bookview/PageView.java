/*
 * Subclasses the library page view, passing the context and group string through unchanged.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;

import net.jalsavo.papyrus.PapyrusPageView;

public class PageView extends PapyrusPageView
{
  public PageView(Context context, String group)
  {
    super(context, group);
  }
}
