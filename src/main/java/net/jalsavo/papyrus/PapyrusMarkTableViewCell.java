/*
 * Builds one row of a list of reading marks: for a plain bookmark or a highlight, it shows the
 * chapter title, page label, percentage position, marked date, a preview line and an icon. A cell
 * is inflated from a tablet or phone layout, and the row height for each reuse identifier is
 * measured once and cached. setBook must come before setMark, because setMark reads the book to
 * turn the mark's location into a page and a percentage. setTheme and setOrientation both re-run
 * applyTheme, which recolours the labels and rebuilds the icon from the current mark and theme.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusMarkTableViewCell extends BKTableViewCell
{
    protected UILabel mTitleLabel;
    protected UILabel mPreviewLabel;
    protected UILabel mDateLabel;
    protected UILabel mPageNoLabel;
    protected UILabel mPositionLabel;
    protected UIImageView mIconView;
    /**
     * Carries the themed row colour (menu colour 2); the cell itself is left transparent in
     * initAttributes so that this view shows through.
     */
    protected UIView mBackgroundView;

    protected String mTheme;
    /**
     * Stored and handed to applyTheme, though applyTheme here styles from the theme alone.
     */
    protected PapyrusBook.Orientation mOrientation;

    private PapyrusMark mMark;
    private PapyrusBook mBook;

    /**
     * Row heights keyed by reuse identifier, created on first use by
     * getHeightThatFitsWithReuseIdentifier.
     */
    protected static HashMap<String, Float> sHeightMap;

    /**
     * The cast requires the root of the chosen layout to be this class; the layout name depends
     * only on whether the device is a tablet.
     */
    public static PapyrusMarkTableViewCell loadFromXmlWithReuseIdentifier(String reuseIdentifier)
    {
        PapyrusMarkTableViewCell cell;

        if (BaseKit.isTablet())
            cell = (PapyrusMarkTableViewCell) BaseKit.loadFromXml("marktableview_cell_tablet");
        else
            cell = (PapyrusMarkTableViewCell) BaseKit.loadFromXml("marktableview_cell_phone");

        cell.setReuseIdentifier(reuseIdentifier);

        return cell;
    }

    public static float getHeightThatFitsWithReuseIdentifier(String reuseIdentifier)
    {
        if (sHeightMap == null)
            sHeightMap = new HashMap<>();

        Float height = sHeightMap.get(reuseIdentifier);
        // On a cache miss a throwaway cell is inflated just to read its bounds, so each identifier
        // pays that inflation cost once.
        if (height == null) {
            height =  PapyrusMarkTableViewCell.loadFromXmlWithReuseIdentifier(reuseIdentifier).getBounds().height;
            sHeightMap.put(reuseIdentifier, height);
        }

        return height;
    }

    public PapyrusMarkTableViewCell(Context context)
    {
        super(context);
    }

    public PapyrusMarkTableViewCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PapyrusMarkTableViewCell(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreateView(AttributeSet attrs)
    {
        super.onCreateView(attrs);

        // With no attributes there is no layout to search by tag, so plain subviews are created to
        // give initSubviews and applyTheme non-null objects.
        if (attrs == null) {
            mBackgroundView = new UIView(getContext());
            mIconView = new UIImageView(getContext());
            mTitleLabel = new UILabel(getContext());
            mPreviewLabel = new UILabel(getContext());
            mPageNoLabel = new UILabel(getContext());
            mPositionLabel = new UILabel(getContext());
            mDateLabel = new UILabel(getContext());
        }
    }

    @Override
    protected void onInflateView()
    {
        super.onInflateView();

        // Each tag must match one in the layout, or the field stays whatever findViewWithTag
        // returns for a missing tag.
        mBackgroundView = findViewWithTag("backgroundView", UIView.class);

        mIconView = findViewWithTag("iconView", UIImageView.class);
        mTitleLabel = findViewWithTag("titleLabel", UILabel.class);
        mPreviewLabel = findViewWithTag("previewLabel", UILabel.class);
        mPageNoLabel = findViewWithTag("pageNoLabel", UILabel.class);
        mPositionLabel = findViewWithTag("positionLabel", UILabel.class);
        mDateLabel = findViewWithTag("dateLabel", UILabel.class);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();

        // A fully transparent ARGB value.
        setBackgroundColor(0x00000000);
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        // Fonts are looked up under the "MarkTableViewCell" section by label name, and each
        // label's current font is passed in.
        mTitleLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "TitleLabel", mTitleLabel.getFont()));
        mPreviewLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PreviewLabel", mPreviewLabel.getFont()));
        mPageNoLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PageNoLabel", mPageNoLabel.getFont()));
        mPositionLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PositionLabel", mPositionLabel.getFont()));
        mDateLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "DateLabel", mDateLabel.getFont()));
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

    public void setBook(PapyrusBook book)
    {
        mBook = book;
    }

    public PapyrusBook getBook()
    {
        return mBook;
    }

    /**
     * Reads mBook straight away, so setBook must have been called first; the icon also uses
     * mTheme, so a theme set later replaces it through applyTheme.
     */
    public void setMark(PapyrusMark bookmark)
    {
        mMark = bookmark;

        int pageIndex = mBook.getPageIndexForLocation(mMark.getLocation());
        // Location over the last location index: with volume 101 and location 50, progress is 0.5,
        // and the label then shows "50%".
        float progress = (float)mMark.getLocation() / (float)((mBook.getVolume() - 1));

        mTitleLabel.setText(mBook.getTitleForPageAtIndex(pageIndex));
        mPageNoLabel.setText(getStringFromPageAtIndex(pageIndex));
        mPositionLabel.setText(String.format("%.0f%%", progress * 100));
        mDateLabel.setText(getStringFromMarkedTime(mMark.getMarkedTime()));

        // A highlight that has a note shows the note text and the memo icon; one without a note
        // shows the marked text and a dot in its colour; a plain mark shows its preview and the
        // bookmark icon.
        if (mMark instanceof PapyrusHighlight) {
            PapyrusHighlight highlight = (PapyrusHighlight)mMark;
            if (highlight.getNoteText().length() > 0) {
                mPreviewLabel.setText(NSString.getStringByIgnoringNewline(highlight.getNoteText()));
                mIconView.setImage(getIconImageForMemo());
            } else {
                mPreviewLabel.setText(NSString.getStringByIgnoringNewline(mMark.getPreviewText()));
                mIconView.setImage(getIconImageForColorAtIndex(highlight.getColorIndex()));
            }
        } else {
            mPreviewLabel.setText(NSString.getStringByIgnoringNewline(mMark.getPreviewText()));
            mIconView.setImage(getIconImageForBookmark());
        }
    }

    public PapyrusMark getMark()
    {
        return mMark;
    }

    /**
     * The title, page, position and date labels share label colour 1, and only the preview uses
     * colour 0.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation)
    {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        mBackgroundView.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));
        // The colour shown while the row is selected is menu colour 1 with alpha component 76.
        setSelectedColor(UIColor.getColorWithAlphaComponent(themeData.getMenuColorForTheme(1, theme), 76));

        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mPreviewLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mPageNoLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mPositionLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mDateLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));

        // The icon is rebuilt here because the memo and bookmark images are looked up per theme;
        // with no mark set yet, the instanceof test fails and the bookmark icon is used.
        if (mMark instanceof PapyrusHighlight) {
            PapyrusHighlight highlight = (PapyrusHighlight)mMark;
            if (highlight.getNoteText().length() > 0)
                mIconView.setImage(getIconImageForMemo());
            else
                mIconView.setImage(getIconImageForColorAtIndex(highlight.getColorIndex()));
        } else {
            mIconView.setImage(getIconImageForBookmark());
        }
    }

    /**
     * Draws a 17dp view and renders it to an image; colorIndex indexes straight into
     * PapyrusHighlight.getAvailableColors().
     */
    private UIImage getIconImageForColorAtIndex(int colorIndex)
    {
        UIView markView =  new UIView(getContext(), new Rect(0, 0, DisplayUtils.DP2PX(17), DisplayUtils.DP2PX(17)));
        UIView selectView;

        int[] colors = PapyrusHighlight.getAvailableColors();

        // A radius of half the width turns the square into a circle.
        markView.setCornerRadius(markView.getBounds().width / 2);
        markView.setBackgroundColor(colors[colorIndex]);

        // Color 5 is drawn as a small colored dot on a white circle
        if (colorIndex == 5) {
            // A 7dp square at offset 5dp is centred in the 17dp circle, since 5 + 7 + 5 = 17.
            selectView = new UIView(getContext(), new Rect(DisplayUtils.DP2PX(5), DisplayUtils.DP2PX(5), DisplayUtils.DP2PX(7), DisplayUtils.DP2PX(7)));
            selectView.setCornerRadius(markView.getBounds().width / 2);
            selectView.setBackgroundColor(colors[colorIndex]);
            markView.setBackgroundColor(0xffffffff);
            markView.addView(selectView);
        }

        UIImage image = UIImage.getImageWithView(markView);

        return image;
    }

    private UIImage getIconImageForMemo()
    {
        // Resolved through the shared theme data for the current mTheme, so the result changes
        // with setTheme.
        UIImage imageIcon = PapyrusThemeData.getSharedData().getImageNamed("contentsview_icon_memo.png", mTheme, "ContentsView");
        return imageIcon;
    }

    private UIImage getIconImageForBookmark()
    {
        UIImage imageIcon = PapyrusThemeData.getSharedData().getImageNamed("contentsview_icon_bookmark.png", mTheme, "ContentsView");
        return imageIcon;
    }

    /**
     * Turns a zero-based page index into a label. Without a cover, index 0 becomes "page 1". With
     * a cover, index 0 is the localized cover label and index 3 stays page 3.
     */
    private String getStringFromPageAtIndex(int pageIndex)
    {
        if (!mBook.hasCover())
            ++pageIndex;

        if (mBook.hasCover() && pageIndex == 0) {
            return BKResources.getLocalizedString(R.string.label_book_cover, "표지");
        }

        return String.format(BKResources.getLocalizedString(R.string.label_page_number, "%d 페이지"), pageIndex);
    }

    /**
     * Both branches pick the MEDIUM date instance, so the result is the medium-style date in the
     * default locale whichever way the comparison goes.
     */
    private String getStringFromMarkedTime(Date markedTime)
    {
        Date compareDate = new Date(markedTime.getTime()  - (60 * 60 * 24 * 2));

        DateFormat formatter;
        String dateString;

        if (markedTime.before(compareDate)) {
            formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        } else {
            formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }

        dateString = formatter.format(markedTime);

        return dateString;
    }
}
