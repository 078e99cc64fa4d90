/*
 * Title bar for the article reader that extends the book title bar with like, share and recommend
 * button fields; its constructors only forward to the base class.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.UIButton;

public class PapyrusArticleViewTitleBar extends PapyrusBookViewTitleBar {

    protected UIButton mLikeButton;
    protected UIButton mShareButton;
    protected UIButton mRecommendButton;

    public PapyrusArticleViewTitleBar(Context context) {
        super(context);
    }

    public PapyrusArticleViewTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusArticleViewTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Applies the theme for the given name and orientation through the base class only; the extra
     * buttons get no styling here.
     */
    protected void applyTheme(String themeName, PapyrusBook.Orientation orientation) {
        super.applyTheme(themeName, orientation);


    }

}
