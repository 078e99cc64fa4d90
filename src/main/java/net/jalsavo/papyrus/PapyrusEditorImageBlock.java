/*
 * An editor block for images whose size helper returns the given maximum size unchanged, whatever
 * the image; construction is left to the base block.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusEditorImageBlock extends PapyrusEditorBlock {
  public static Size getSizeWithImage(UIImage image, Size maxSize) {
    return maxSize;
  }

  public PapyrusEditorImageBlock(Context context, Rect frame) {
    super(context, frame);
  }

}
