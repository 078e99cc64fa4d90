package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusComicSettingsView;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Subclass of PapyrusComicSettingsView; each constructor passes its arguments unchanged to the
 * matching superclass constructor.
 */
public class ComicSettingsView extends PapyrusComicSettingsView
{
  public ComicSettingsView(Context context)
  {
    super(context);
  }

  public ComicSettingsView(Context context, Rect bounds)
  {
    super(context, bounds);
  }

  public ComicSettingsView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public ComicSettingsView(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
