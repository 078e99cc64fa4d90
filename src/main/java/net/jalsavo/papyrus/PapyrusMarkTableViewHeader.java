/*
 * Draws the header above the mark list: a single title label on a background in theme colours. The
 * view is inflated from a tablet or phone layout, with a generic layout used when the first lookup
 * returns null. Its height is measured once from a fresh inflation and kept in a static field.
 * setTheme and setOrientation both re-run applyTheme.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UILabel;

public class PapyrusMarkTableViewHeader extends BKView
{
    protected UILabel mTitleLabel;

    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;

    /**
     * Zero means "not yet measured"; if a layout really measures zero high, it is inflated again
     * on every call.
     */
    private static float sHeight;

    public static PapyrusMarkTableViewHeader loadFromXml()
    {
        View view;

        if (BaseKit.isTablet())
            view = BaseKit.loadFromXml("marktableview_header_tablet");
        else
            view = BaseKit.loadFromXml("marktableview_header_phone");

        // A layout with no tablet or phone form falls back to the shared "marktableview_header"
        // layout.
        if (view == null) {
            view = BaseKit.loadFromXml("marktableview_header");
        }

        return (PapyrusMarkTableViewHeader)view;
    }

    public static float getHeightThatFits()
    {
        if (sHeight == 0)
            sHeight = loadFromXml().getBounds().height;

        return sHeight;
    }

    public PapyrusMarkTableViewHeader(Context context)
    {
        super(context);
    }

    public PapyrusMarkTableViewHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PapyrusMarkTableViewHeader(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreateView(AttributeSet attrs)
    {
        super.onCreateView(attrs);

        // Without layout attributes, a bare label is created so applyTheme always has a label to
        // colour.
        if (attrs == null) {
            mTitleLabel = new UILabel(getContext());
        }
    }

    @Override
    protected void onInflateView()
    {
        super.onInflateView();
        mTitleLabel = findViewWithTag("titleLabel", UILabel.class);
    }

    public UILabel getTitleLabel()
    {
        return mTitleLabel;
    }

    public void setOrientation(PapyrusBook.Orientation orientation)
    {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme)
    {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * The orientation argument is accepted but only the theme chooses the colours: menu colour 0
     * for the background and label colour 1 for the title.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation)
    {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
    }
}
