/*
 * Subclasses the library story settings view without adding behavior. The Rect constructor serves
 * creation in code, and the AttributeSet constructors serve inflation from XML layouts.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusStorySettingsView;
import net.jalsavo.papyrus.sbml.Rect;

public class StorySettingsView extends PapyrusStorySettingsView
{
  public StorySettingsView(Context context)
  {
    super(context);
  }

  public StorySettingsView(Context context, Rect bounds)
  {
    super(context, bounds);
  }

  public StorySettingsView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public StorySettingsView(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }
}
