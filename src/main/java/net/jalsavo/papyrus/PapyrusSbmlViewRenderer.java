/*
 * Draws one PapyrusPage through the PapyrusPageRenderer base using the given theme. It supplies
 * images from the page's resource loader, checking the loader's cache first and caching any image
 * it newly loads.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSbmlViewRenderer extends PapyrusPageRenderer {
  private PapyrusPage mPage;

  public PapyrusSbmlViewRenderer(PapyrusPage page, String theme) {
    super(theme);
    this.mPage = page;
  }

  public void drawPageForRect(Rect frame, String[] hiddenSections) {
    this.drawPage(this.mPage.getImpl(), frame, null, hiddenSections);
  }

  // -----------------------------------------------------------------------------------------------
  // Virtual Methods
  // -----------------------------------------------------------------------------------------------

  protected UIImage loadImageNamed(String name) {
    // Try to load the image with PapyrusResourceLoader
    PapyrusResourceLoader loader = this.mPage.getResourceLoader();
    UIImage image = loader.cachedImageNamed(name);
    // A name that fails to load returns null and is not cached, so every later request tries to
    // load it again.
    if (image == null) {
      image = loader.loadImageNamed(name);
      if (image != null) {
        loader.cacheImageForName(image, name);
      }
    }
    return image;
  }
}
