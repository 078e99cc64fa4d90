/*
 * A toolbar for the webtoon reader that, on phones only, pins itself to the bottom edge of its
 * parent at a fixed height of 60 dp; on tablets its frame is not changed here.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusWebtoonViewToolbar extends PapyrusBookViewToolbar {
    public PapyrusWebtoonViewToolbar(Context context) {
        super(context);
    }

    public PapyrusWebtoonViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusWebtoonViewToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusWebtoonViewToolbar(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        if (orientation == PapyrusBook.Orientation.LANDSCAPE) {

        }
        if (!BaseKit.isTablet()) {
            float x = getFrame().x;
            // The parent must be a View. The toolbar keeps its x and width and sits 60 dp above
            // the parent's bottom: with a parent 1920 px high and 60 dp equal to 150 px, the
            // toolbar starts at y 1770.
            float y = UIView.getBounds((View)getParent()).height - DisplayUtils.DP2PX(60);
            float width = getBounds().width;
            float height = DisplayUtils.DP2PX(60);
            setFrame(new Rect(x, y, width, height));
        }
    }
}
