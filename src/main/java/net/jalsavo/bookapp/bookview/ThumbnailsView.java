/*
 * Subclasses the library thumbnails view unchanged. StoryViewController casts the layout's
 * thumbnailsView to this type, and the AttributeSet constructors serve that inflation.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.sbml.Rect;

public class ThumbnailsView extends PapyrusThumbnailsView
{
  public ThumbnailsView(Context context)
  {
    super(context);
  }

  public ThumbnailsView(Context context, Rect bounds)
  {
    super(context, bounds);
  }

  public ThumbnailsView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public ThumbnailsView(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
