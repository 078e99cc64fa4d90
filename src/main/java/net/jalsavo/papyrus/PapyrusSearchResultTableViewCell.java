/*
 * A search-result row for a book: it loads a phone or tablet layout, finds or creates its
 * background view and three labels, and applies localized fonts. Calling setLocation fills the
 * labels with a text preview around the match, the page title and a page-position string. The
 * theme and orientation setters each repaint the colours from the shared theme data. setBook must
 * be called before setLocation, because setLocation reads mBook.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSearchResultTableViewCell extends BKTableViewCell {
    /**
     * Row height cached across all cells; a value of 0 means it has not been measured yet.
     */
    private static float sHeight;

    /**
     * The layout is chosen by device type, and the cast requires the inflated root to be this
     * class.
     */
    public static PapyrusSearchResultTableViewCell loadFromXml() {
        PapyrusSearchResultTableViewCell view;

        if (BaseKit.isTablet() )
            view = (PapyrusSearchResultTableViewCell) BaseKit.loadFromXml("searchresulttableview_cell_tablet");
        else
            view = (PapyrusSearchResultTableViewCell) BaseKit.loadFromXml("searchresulttableview_cell_phone");

        return view;
    }

    public static float heightFromXml() {
        // A whole cell is inflated only to read its height. If that height is 0, the cache never
        // fills and every call inflates again.
        if ( sHeight == 0 ) {
            PapyrusSearchResultTableViewCell cell = loadFromXml();
            sHeight = cell.getBounds().height;
        }
        return sHeight;
    }

    public PapyrusSearchResultTableViewCell(Context context) {
        super(context);
    }

    public PapyrusSearchResultTableViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusSearchResultTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSearchResultTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // With no attributes the cell is built in code, so the subviews are created here. With
        // attributes, onInflateView looks them up by tag instead.
        if (attrs == null) {
            mBackgroundView = new UIView(getContext());
            mPreviewLabel = new UILabel(getContext());
            mTitleLabel = new UILabel(getContext());
            mPositionLabel = new UILabel(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Each tag string must match a tag in the layout XML.
        mBackgroundView = (UIView) findViewWithTag("backgroundView", UIView.class);
        mPreviewLabel = (UILabel) findViewWithTag("previewLabel", UILabel.class);
        mTitleLabel = (UILabel) findViewWithTag("titleLabel", UILabel.class);
        mPositionLabel = (UILabel) findViewWithTag("positionLabel", UILabel.class);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // A colour int of 0 is fully transparent on Android, so the cell itself draws no
        // background.
        setBackgroundColor(0);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Each font is looked up by a cell key and a label key, with the label's current font
        // passed as the third argument.
        mPreviewLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "PreviewLabel", mPreviewLabel.getFont()));

        mTitleLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "TitleLabel", mTitleLabel.getFont()));

        mPositionLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "PositionLabel", mPositionLabel.getFont()));
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // applyTheme writes to mBackgroundView and the labels, so it needs them to be set up
        // first.
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    public void setLocation(int location) {
        mLocation = location;

        // Requires mBook, which setBook supplies.
        int pageIndex = mBook.getPageIndexForLocation(mLocation);

        // Preview starts a few characters before the match
        int offset = 0;
        int length = 40;
        // The preview window is 40 characters starting up to 8 before the match. For location 20,
        // offset is 12 and the range covers 12 to 52, which puts the match 8 characters in. For
        // location 5, offset stays 0.
        if (mLocation > 8) {
            offset = mLocation - 8;
        }

        NSRange range = new NSRange(offset, length);
        // Newlines become spaces so the preview reads as one line.
        String text = mBook.getTextInRange(range).replace("\n", " ");

        mPreviewLabel.setText(text);
        mTitleLabel.setText(mBook.getTitleForPageAtIndex(pageIndex));
        mPositionLabel.setText(getPositionTextForPageAtIndex(pageIndex));
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData sharedData = PapyrusThemeData.getSharedData();

        mBackgroundView.setBackgroundColor(sharedData.getMenuColorForTheme(2, theme));
        mPreviewLabel.setTextColor(sharedData.getLabelColorForTheme( 0, theme));
        // The title and position labels share the same label colour index.
        mTitleLabel.setTextColor(sharedData.getLabelColorForTheme(1, theme));
        mPositionLabel.setTextColor(sharedData.getLabelColorForTheme(1, theme));
    }

    protected String getPositionTextForPageAtIndex(int index) {
        String positionText;

        // Index 0 or below gets the cover string. A positive index is formatted directly into the
        // page-number string, so index 3 yields that string with 3 filled in.
        if ( index > 0 )
            positionText = String.format(BaseKit.getLocalizedString(R.string.label_page_number, "%d 페이지"), index);
        else
            positionText = BaseKit.getLocalizedString(R.string.label_book_cover, "표지");

        return positionText;
    }


    //------------------------------------------------------------------------------------------------------------------
    // properties
    //------------------------------------------------------------------------------------------------------------------
    protected UIView mBackgroundView;
    protected UILabel mPreviewLabel;
    protected UILabel mTitleLabel;
    protected UILabel mPositionLabel;

    protected PapyrusBook mBook;
    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;
    /**
     * The last value passed to setLocation.
     */
    protected int mLocation;
}
