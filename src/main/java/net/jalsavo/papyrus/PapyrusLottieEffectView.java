/*
 * Makes a BKLottieView usable as a Papyrus effect view by implementing PapyrusEffectViewImpl, with
 * only the inherited constructor.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.basekit.BKLottieView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusLottieEffectView extends BKLottieView implements PapyrusEffectView.PapyrusEffectViewImpl {
    public PapyrusLottieEffectView(Context context, Rect frame) {
        super(context, frame);
    }
}
