package net.jalsavo.storebase;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * Adds no behavior of its own. Everything comes from ShowcaseObjectView.
 */
public class WishListObjectView extends ShowcaseObjectView {

    //===------------------------------------------------------------------------------------------
    // 초기화 & 해제
    //===------------------------------------------------------------------------------------------

    public WishListObjectView(Context context, Rect frame) {
        super(context, frame);
    }
}
