/*
 * A thumbnail tile that shows either an image or a rendered section view. It has an overlay
 * holding a themed mask that appears when selected, and a dark overlay that appears for preview
 * sections. initSubviews adds its subviews in back-to-front order. A section view is inserted at
 * index 0, below the image and both overlays. setTheme and setOrientation both re-run applyTheme,
 * which also passes the theme to any section view already added.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTileViewCell;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusThumbnailsViewCell extends BKTileViewCell {
    public PapyrusThumbnailsViewCell(Context context) {
        super(context);
    }

    public PapyrusThumbnailsViewCell(Context context, Rect rect) {
        super(context, rect);
    }

    public PapyrusThumbnailsViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusThumbnailsViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Subviews are stacked in the order added: the image, then the selection mask, the page
        // label and the dim overlay on top.
        if (mImageView == null) {
            mImageView = new UIImageView(getContext(), getBounds());
            mImageView.setContentMode(UIView.UIViewContentMode.FILL);
            mImageView.setBackgroundColor(0);
            mImageView.setClipsToBounds(true);
            addView(mImageView);
        }

        if (mSelectedImageView == null) {
            mSelectedImageView = new UIImageView(getContext(), getBounds());
            mSelectedImageView.setBackgroundColor(0);
            mSelectedImageView.setContentMode(UIView.UIViewContentMode.SCALE);
            mSelectedImageView.setClipsToBounds(true);
            addView(mSelectedImageView);
        }

        if (mPageNoLabel == null) {
            mPageNoLabel = new UILabel(getContext(), getBounds());
            mPageNoLabel.setFont(BKResources.getLocalizedFont("ThumbnailsViewCell", "PageNoLabel", mPageNoLabel.getFont()));
            mPageNoLabel.setBackgroundColor(0);
            addView(mPageNoLabel);
        }

        // Hidden until setPreview(true), so only preview tiles are dimmed.
        mDimView = new UIView(getContext(), getBounds());
        mDimView.setBackgroundColor(UIColor.getColorFromString("#00000077"));
        mDimView.setHidden(true);
        addView(mDimView);
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * A view or an image replaces any section view already present; any other value, including
     * null, leaves the cell unchanged.
     */
    public void setTocData(Object tocData) {
        if (tocData instanceof UIView) {
            setView((UIView)tocData);
        } else if (tocData instanceof UIImage) {
            setImage((UIImage)tocData);
        }
    }

    public void setIndex(int index) { mIndex = index; }
    public int getIndex() { return mIndex; }

    /**
     * mDimView is created in initSubviews, so this must be called only after that has run.
     */
    public void setPreview(boolean preview) {
        mPreview = preview;
        mDimView.setHidden(preview ? false : true);
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        mSelectedImageView.setHidden(selected ? false : true);
    }

    private void setImage(UIImage image) {
        for (View subview : getSubviews()) {
            if (subview instanceof PapyrusSbmlView) {
                PapyrusSbmlView sbmlView = (PapyrusSbmlView)subview;
                sbmlView.removeFromSuperview();
            }
        }

        // Section views were removed above, so only the image shows.
        mImageView.setImageDrawable(image.getDrawable());
    }

    private void setView(UIView view) {
        for (View subview : getSubviews()) {
            if (subview instanceof PapyrusSbmlView) {
                PapyrusSbmlView sbmlView = (PapyrusSbmlView)subview;
                sbmlView.removeFromSuperview();
            }
        }

        // Index 0 puts the section view behind the overlays, and the image is cleared so it cannot
        // show through.
        addView(view, 0);
        mImageView.setImage(null);
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        final PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // This uses the field rather than the parameter; callers pass the field, so the two agree.
        final boolean landscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE);

        setSelectedColor(themeData.getMenuColorForTheme(1, theme));

        UIImage selectedImage = themeData.getImageNamed("storyview_selected_mask.png", theme, "BookView", landscape);

        // When the theme has no mask image, null is set and the selection overlay is empty.
        if (selectedImage != null)
            selectedImage = selectedImage.getStretchedImage();

        mSelectedImageView.setImage(selectedImage);

        // Only section views already added receive the theme, so setTocData must come before
        // setTheme for a section view to be themed.
        for (View subview : getSubviews())
            if (subview instanceof PapyrusSbmlView)
                ((PapyrusSbmlView)subview).setTheme(theme);
    }

    private int mIndex;
    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;
    private UIImageView mImageView;
    private UIImageView mSelectedImageView;
    protected UIView mDimView;
    private UILabel mPageNoLabel;
    private boolean mSelected;
    private boolean mPreview;
}
