/*
 * Renders one page of a book and manages the views layered over it. Setting an index or theme
 * rebuilds a stack of child views over the page: an optional no-text background layer, a highlight
 * layer, the text content view, an optional selection layer, memo icons and per-object views. The
 * stack is rebuilt from the book's highlights, selection and objects, and the footnote panel
 * slides up from the bottom. Object and input-control events, plus the content view's selection
 * and hidden-section queries, are forwarded to a Delegate, with fixed defaults when none is set.
 * Lookups by identifier, group, owner or pair search the page's objects and any nested SBML views.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPageView extends BKBookPageView implements PapyrusPageContentView.DataSource {
    /**
     * Always present once initSubviews has run; fills the page bounds and draws all content, or
     * only text while mContentBackgroundView exists.
     */
    protected PapyrusPageContentView mContentView;
    /**
     * Exists only while the page has highlights; it sits at child index 0 and draws the non-text
     * content so highlights can lie between it and the text.
     */
    protected PapyrusPageContentView mContentBackgroundView;
    /**
     * Created by the first non-null setFootnoteIdentifier call and released when it is passed
     * null; setFootnoteVisible assumes it is non-null.
     */
    protected PapyrusFootnoteView mFootnoteView;
    /**
     * Present only while the current page has at least one highlight; redrawHighlights creates or
     * removes it.
     */
    protected PapyrusHighlightView mHighlightView;
    /**
     * Present only while the book view's selection range intersects this page; redrawSelection
     * creates or removes it.
     */
    protected PapyrusSelectionView mSelectionView;
    protected Delegate mDelegate;
    /**
     * Found from the view hierarchy when this view is attached to a superview; null until then or
     * when no PapyrusBookView is an ancestor.
     */
    protected PapyrusBookView mContainingBookView;

    private PapyrusBook mBook;
    /**
     * Holds Integer.MAX_VALUE - 1 until a page is assigned; setIndex treats that value as "no
     * page" and skips the content setup.
     */
    private int mIndex;
    /**
     * Starts as null; getNameForTheme maps null to "White", so an unthemed page resolves resources
     * as the White theme.
     */
    private PapyrusPageViewTheme mTheme;

    /**
     * Objects on the current page; each non-null view created for them is added to mContentView
     * and must be removed and released before the list is replaced.
     */
    protected ArrayList<PapyrusObject> mObjects;
    /**
     * Parallel to mMemoHighlights: the button at position i opens the highlight at position i, so
     * both lists are always cleared and appended together.
     */
    protected ArrayList<UIButton> mMemoButtons;
    protected ArrayList<PapyrusHighlight> mMemoHighlights;

    /**
     * Starts from the view's parent, so the view itself is never returned, and walks up until a
     * PapyrusPageView is found; returns null when the root is reached without one.
     */
    public static PapyrusPageView getPageViewForDescendant(View view) {
        View superview = (View)view.getParent();
        while (superview != null) {
            if (superview instanceof PapyrusPageView) {
                return (PapyrusPageView)superview;
            }
            superview = (View)superview.getParent();
        }
        return null;
    }

    public enum PapyrusPageViewTheme {
        WHITE,
        SEPIA,
        GRAY,
        PAPER,
        NIGHT,
        COMIC
    }

    /**
     * Matching is exact and case-sensitive, so "white" or any unknown name falls through to WHITE;
     * themeName must not be null because equals is called on it.
     */
    public static PapyrusPageViewTheme getThemeForName(String themeName) {
        if (themeName.equals("White")) {
            return PapyrusPageViewTheme.WHITE;
        } else if (themeName.equals("Sepia")) {
            return PapyrusPageViewTheme.SEPIA;
        } else if (themeName.equals("Gray")) {
            return PapyrusPageViewTheme.GRAY;
        } else if (themeName.equals("Paper")) {
            return PapyrusPageViewTheme.PAPER;
        } else if (themeName.equals("Night")) {
            return PapyrusPageViewTheme.NIGHT;
        } else if (themeName.equals("Comic")) {
            return PapyrusPageViewTheme.COMIC;
        } else {
            return PapyrusPageViewTheme.WHITE;
        }
    }

    /**
     * Inverse of getThemeForName; uses reference comparison, so a null theme does not throw and
     * yields "White", like any unmatched value.
     */
    public static String getNameForTheme(PapyrusPageViewTheme theme) {
        if (theme == PapyrusPageViewTheme.WHITE) {
            return "White";
        } else if (theme == PapyrusPageViewTheme.SEPIA) {
            return "Sepia";
        } else if (theme == PapyrusPageViewTheme.GRAY) {
            return "Gray";
        } else if (theme == PapyrusPageViewTheme.PAPER) {
            return "Paper";
        } else if (theme == PapyrusPageViewTheme.NIGHT) {
            return "Night";
        } else if (theme == PapyrusPageViewTheme.COMIC) {
            return "Comic";
        } else {
            return "White";
        }
    }

    /**
     * Resolves the enum to its display name and asks the shared theme data for the text color
     * registered under that name.
     */
    public static int getTextColorForTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);
        return themeData.getTextColorForTheme(themeName);
    }

    /**
     * PAPER is the only theme that ignores the theme data and uses the tiled bitmap pattern; every
     * other theme gets a solid ColorDrawable from the theme data.
     */
    public static Drawable getBackgroundColorForTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);
        if (theme == PapyrusPageViewTheme.PAPER) {
            return PapyrusPageView.getBackgroundPattern();
        } else {
            return new ColorDrawable(themeData.getBackgroundColorForTheme(themeName));
        }
    }

    /**
     * Repeat tiling is applied only when the resource is a BitmapDrawable; any other drawable type
     * is returned unchanged.
     */
    public static Drawable getBackgroundPattern() {
        Drawable background = ImageUtils.getResourceImageNamed("bookview_page_bg");
        if (background instanceof BitmapDrawable) {
            ((BitmapDrawable)background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return background;
    }

    public PapyrusPageView(Context context, String viewId) {
        super(context, viewId);
    }

    /**
     * Lists are created here rather than at first use because reloadMemoButtons clears them
     * unconditionally; the index starts at the "no page" sentinel.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();

        mMemoButtons = new ArrayList<>();
        mMemoHighlights = new ArrayList<>();
        mIndex = Integer.MAX_VALUE - 1;
    }

    /**
     * The content view receives this page as both its data source and touch responder, and its
     * full-size autoresizing keeps it matching the page bounds.
     */
    @Override
    public void initSubviews() {
        super.initSubviews();

        mContentView = new PapyrusPageContentView(getContext(), getBounds());
        mContentView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mContentView.setBackgroundColor(Color.TRANSPARENT);
        mContentView.setDataSource(this);
        mContentView.setTouchResponder(this);
        mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);
        addView(mContentView);
    }

    /**
     * Memo icon positions depend on the content view's width, so they are rebuilt on every layout
     * pass, but only once the book is set and loaded.
     */
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        PapyrusBook book = getBook();
        if (book != null && book.isLoaded()) {
            reloadMemoButtons();
        }
    }

    /**
     * Touches are handed to the containing book view when one exists; if none is found the
     * previous responder is kept.
     */
    @Override
    protected void didMoveToSuperview() {
        mContainingBookView = PapyrusBookView.getBookViewForDescendant(this);
        if (mContainingBookView != null) {
            setTouchResponder(mContainingBookView);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    /**
     * Order matters: the footnote is dropped and objects are rebuilt first, then the background
     * layer is discarded so redrawHighlights can recreate it for the new page if that page has
     * highlights.
     */
    public void setIndex(int index) {
        mIndex = index;
        // A null identifier removes and releases any footnote panel left from the previous page.
        setFootnoteIdentifier(null);
        reloadObjects();

        if (mContentBackgroundView != null) {
            // Always discarded here; rearrangeContentViewsWithHighlightCount rebuilds it with the
            // new index, while a stale one would draw the old page under the text.
            mContentBackgroundView.removeFromSuperview();
            mContentBackgroundView = null;
        }

        // The sentinel index means no page is assigned, so content, selection, highlights and memo
        // icons are left untouched.
        if (mIndex != Integer.MAX_VALUE - 1) {
            mContentView.setBook(mBook);
            mContentView.setIndex(mIndex);
            // Reset to ALL because the previous page may have left the view in TEXT mode;
            // redrawHighlights switches it back to TEXT if this page has highlights.
            mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);
            resetBackground();
            redrawContent();
            redrawSelection();
            redrawHighlights();
            reloadMemoButtons();
        }
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Does nothing when the theme is unchanged, including null to null; otherwise every layer,
     * memo icons, object views and the footnote are re-themed.
     */
    public void setTheme(PapyrusPageViewTheme theme) {
        if (mTheme != theme) {
            mTheme = theme;

            resetBackground();
            redrawContent();
            redrawSelection();
            redrawHighlights();
            reloadMemoButtons();

            // Iterates over a copy so object views reacting to setTheme cannot disturb the loop
            // over mObjects.
            ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));
            for (PapyrusObject object : objects) {
                PapyrusObjectView view = (PapyrusObjectView)object.getView();
                String themeName = PapyrusPageView.getNameForTheme(mTheme);
                if (view != null) {
                    view.setTheme(themeName);
                }
            }

            if (mFootnoteView != null) {
                mFootnoteView.setTheme(theme);
            }
        }
    }

    public PapyrusPageViewTheme getTheme() {
        return mTheme;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mObjects;
    }

    public PapyrusBookView getContainingBookView() {
        return mContainingBookView;
    }

    /**
     * Both content layers must be invalidated because, with highlights present, text and non-text
     * content are drawn by separate views.
     */
    public void redrawContent() {
        if (mContentBackgroundView != null) {
            mContentBackgroundView.invalidate();
        }
        mContentView.invalidate();
    }

    /**
     * Without a containing book view the range (0, 0) is tested, so the selection layer exists
     * only if the book reports that empty range intersects this page.
     */
    public void redrawSelection() {
        PapyrusBookView bookView = getContainingBookView();
        NSRange selectionRange = bookView != null ? bookView.getSelectionRange() : new NSRange(0, 0);
        if (mBook.pageAtIndexIntersectsWithRange(mIndex, selectionRange)) {
            if (mSelectionView != null) {
                mSelectionView.invalidate();
            } else {
                mSelectionView = new PapyrusSelectionView(getContext(), this);
                // Inserted directly above the content view so the selection is drawn over the
                // text.
                addView(mSelectionView, indexOfChild(mContentView) + 1);
            }
        } else {
            if (mSelectionView != null) {
                mSelectionView.removeFromSuperview();
                mSelectionView = null;
            }
        }
    }

    /**
     * Requires mBook to be set; the highlight list decides whether the highlight layer and the
     * split background layer exist.
     */
    public void redrawHighlights() {
        // get highlights in page
        ArrayList<PapyrusHighlight> pageHighlights = mBook.getHighlightsInPageAtIndex(mIndex);
        if (pageHighlights.size() > 0) {
            if (mHighlightView != null) {
                mHighlightView.invalidate();
            } else {
                mHighlightView = new PapyrusHighlightView(getContext(), this);
                // Inserted at the content view's position, which pushes the content view up by
                // one, so highlights are drawn beneath the text.
                addView(mHighlightView, indexOfChild(mContentView));
            }
            mHighlightView.setTheme(mTheme);
        } else {
            if (mHighlightView != null) {
                mHighlightView.removeFromSuperview();
                mHighlightView = null;
            }
        }

        // With highlights, the final child order is background (non-text), highlight, text
        // content, then selection if any.
        rearrangeContentViewsWithHighlightCount(pageHighlights.size());
    }

    /**
     * Rebuilds all memo icons from scratch: old buttons are removed and both parallel lists
     * cleared before new ones are added.
     */
    public void reloadMemoButtons() {
        ArrayList<PapyrusHighlight> pageHighlights = mBook.getHighlightsInPageAtIndex(mIndex);

        for (View memoButton : mMemoButtons) {
            UIView.removeFromSuperview(memoButton);
        }
        mMemoButtons.clear();
        mMemoHighlights.clear();

        // With no highlights the lists stay empty, which leaves memoButtonPressed nothing to
        // match.
        if (pageHighlights.size() == 0) {
            return;
        }

        // Only highlights that start at or after this page's start location get an icon, so a note
        // beginning on an earlier page is not repeated here.
        long currentLocation = mBook.getLocationOfPageAtIndex(mIndex);
        UIImage memoIcon = getImageForMemoIconWithTheme(mTheme);
        // Loaded lazily, only if at least one note on the page uses vertical writing.
        UIImage verticalMemoIcon = null;
        // vertical icons are placed left of the previous one, horizontal icons below the previous one
        float maxX = mContentView.getBounds().width;
        // Running positions for stacking: vertical icons move leftward from the content's right
        // edge, horizontal icons move downward from the top.
        float minY = 0;
        for (PapyrusHighlight highlight : pageHighlights) {
            String noteText = highlight.getNoteText();
            long location = highlight.getLocation();

            // Highlights with empty note text have no memo and get no icon.
            if (noteText.length() > 0 && location >= currentLocation) {
                UIButton memoButton = new UIButton(getContext());
                UIImage icon;
                float x;
                float y;
                Rect rect = mBook.queryRectForLocation(highlight.getLocation(), mIndex);

                if (mBook.pageAtIndexUsesVerticalWritingAtLocation(mIndex, highlight.getLocation())) {
                    if (verticalMemoIcon == null) {
                        verticalMemoIcon = makeVerticalMemoImage(mTheme);
                    }
                    icon = verticalMemoIcon;
                    x = rect.x;
                    y = 0;

                    // Clamped so the icon fits left of the previous one. Example: width 300, icon
                    // width 24, first rect.x 290 gives x 276 and maxX 276; next rect.x 270 exceeds
                    // 252, so x becomes 252.
                    if (x > maxX - icon.getSize().width) {
                        x = maxX - icon.getSize().width;
                    }
                    maxX = x;
                } else {
                    icon = memoIcon;
                    // On two-sided books even pages put the icon at the left edge and odd pages at
                    // the right edge; single-sided pages always use the right edge.
                    if (mBook.isTwoSided()) {
                        if (mIndex % 2 == 0) {
                            x = 0;
                            y = rect.y;
                        } else {
                            x = mContentView.getBounds().width - memoIcon.getSize().width;
                            y = rect.y;
                        }
                    } else {
                        x = mContentView.getBounds().width - memoIcon.getSize().width;
                        y = rect.y;
                    }

                    // Pushes the icon below the previous one. Example: icon height 20, first
                    // rect.y 10 becomes 20 since minY is 0; next rect.y 30 is under 40, so it
                    // moves to 40.
                    if (y < icon.getSize().height + minY) {
                        y = minY + icon.getSize().height;
                    }
                    minY = y;
                }

                memoButton.setFrame(new Rect(x, y, icon.getSize().width, icon.getSize().height));
                memoButton.setImage(icon, UIControl.StateNormal);
                // The action string names memoButtonPressed below, which looks up the highlight by
                // this button's position in mMemoButtons.
                memoButton.addTargetWithAction(this, "memoButtonPressed", UIControl.EventTouchUpInside);
                // Buttons go into the content view rather than this view, so they share its
                // coordinate space with the rects queried from the book.
                mContentView.addView(memoButton);

                mMemoButtons.add(memoButton);
                mMemoHighlights.add(highlight);
            }
        }
    }

    /**
     * Asks each existing object view to refresh its status; objects without a view are skipped.
     */
    public void updateObjectViews() {
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (view != null) {
                view.updateStatus();
            }
        }
    }

    /**
     * Depth-first search in page order: each top-level object is checked before its nested SBML
     * views, so a match inside an earlier object's children wins over a later top-level object.
     * Returns null when nothing matches.
     */
    public PapyrusObject getObjectForIdentifier(String identifier) {
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (object.getIdentifier().equals(identifier)) {
                return object;
            } else if (view instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)view;
                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    PapyrusObject childObject = sbmlView.getObjectForIdentifier(identifier);
                    if (childObject != null) {
                        return childObject;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects matches at both levels, so an object and its nested matches can appear in the same
     * result; each object must have a non-null group.
     */
    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        ArrayList<PapyrusObject> result = new ArrayList<>();
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (object.getGroup().equals(group)) {
                result.add(object);
            }
            if (view instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)view;
                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    ArrayList<PapyrusObject> subResult = sbmlView.getObjectsForGroup(group);
                    result.addAll(subResult);
                }
            }
        }
        return result;
    }

    /**
     * Same traversal as getObjectsForGroup, matching on owner instead; each object's owner must be
     * non-null.
     */
    public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
        ArrayList<PapyrusObject> result = new ArrayList<>();
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (object.getOwner().equals(owner)) {
                result.add(object);
            }
            if (view instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)view;
                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    ArrayList<PapyrusObject> subResult = sbmlView.getObjectsForOwner(owner);
                    result.addAll(subResult);
                }
            }
        }
        return result;
    }

    /**
     * Same traversal, matching on the pair identifier; this is the book-wide lookup used by check
     * boxes that declare a pair.
     */
    public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
        ArrayList<PapyrusObject> result = new ArrayList<>();
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (object.getPair().equals(pair)) {
                result.add(object);
            }
            if (view instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)view;
                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    ArrayList<PapyrusObject> subResult = sbmlView.getObjectsForPair(pair);
                    result.addAll(subResult);
                }
            }
        }
        return result;
    }

    /**
     * An object is included only when it is flagged random and belongs to the group; nested views
     * contribute their own random matches.
     */
    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        ArrayList<PapyrusObject> result = new ArrayList<>();
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (object.isRandom() && object.getGroup().equals(group)) {
                result.add(object);
            }
            if (view instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)view;
                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    ArrayList<PapyrusObject> subResult = sbmlView.getRandomObjectsForGroup(group);
                    result.addAll(subResult);
                }
            }
        }
        return result;
    }

    /**
     * Objects with an empty group are skipped, duplicates collapse in the set, and the returned
     * list has no defined order.
     */
    public ArrayList<String> enumerateGroups() {
        HashSet<String> groupSet = new HashSet<>();
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (object.getGroup().length() > 0) {
                groupSet.add(object.getGroup());
            }
            if (view instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)view;
                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    ArrayList<String> subResult = sbmlView.enumerateGroups();
                    groupSet.addAll(subResult);
                }
            }
        }
        return new ArrayList<>(groupSet);
    }

    /**
     * Objects whose display is None are treated as absent even if a view exists; the result may
     * also be null if the object has no view.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObject object = getObjectForIdentifier(identifier);
        if (object != null && object.getDisplay() != PapyrusObject.Display.None) {
            return (PapyrusObjectView)object.getView();
        } else {
            return null;
        }
    }

    /**
     * Filters the group matches to objects that have a view and are displayed, dropping the rest
     * silently.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObject> objects = getObjectsForGroup(group);
        ArrayList<PapyrusObjectView> views = new ArrayList<>();
        for (PapyrusObject object : objects) {
            if (object.getView() != null && object.getDisplay() != PapyrusObject.Display.None) {
                views.add((PapyrusObjectView)object.getView());
            }
        }
        return views;
    }

    /**
     * Same filtering as getObjectViewsForGroup, applied to the owner matches.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = getObjectsForOwner(owner);
        ArrayList<PapyrusObjectView> views = new ArrayList<>();
        for (PapyrusObject object : objects) {
            if (object.getView() != null && object.getDisplay() != PapyrusObject.Display.None) {
                views.add((PapyrusObjectView) object.getView());
            }
        }
        return views;
    }

    /**
     * Passing null tears down the panel; otherwise it is created once, sized to at most half the
     * page height, and placed just below the bottom edge, ready for setFootnoteVisible to slide it
     * in.
     */
    public void setFootnoteIdentifier(String noteIdentifier) {
        if (noteIdentifier == null) {
            if (mFootnoteView != null) {
                mFootnoteView.removeFromSuperview();
                mFootnoteView.release();
                mFootnoteView = null;
            }
            return;
        }

        // Example: a 1000-high page caps the panel at 500, and shorter footnote content yields a
        // shorter panel.
        float footnoteHeight = getBounds().height / 2;
        Size footnoteSize = new Size(getBounds().width, footnoteHeight);

        if (mFootnoteView == null) {
            mFootnoteView = new PapyrusFootnoteView(getContext(), new Rect(footnoteSize), mBook);
            mFootnoteView.setOwner(this);
            mFootnoteView.setTheme(mTheme);
            addView(mFootnoteView);
        }

        mFootnoteView.setNoteIdentifier(noteIdentifier);
        // Objects are activated on each identifier change and deactivated only when the panel is
        // hidden.
        mFootnoteView.activateObjects();

        float footnoteX = 0;
        // Starting at y equal to the page height puts the panel entirely below the visible area.
        float footnoteY = getBounds().height;
        float footnoteWidth = getBounds().width;
        float footnoteViewHeight = Math.min(mFootnoteView.getContentSize().height, footnoteHeight);
        mFootnoteView.setFrame(new Rect(footnoteX, footnoteY, footnoteWidth, footnoteViewHeight));
    }

    /**
     * Requires the footnote view to exist. Showing moves its top to page height minus its own
     * height; hiding moves it back to the page height. Only the y position changes.
     */
    public void setFootnoteVisible(final boolean visible, final boolean animated) {
        float footnoteX;
        float footnoteY;
        float footnoteWidth;
        float footnoteHeight;
        if (visible) {
            footnoteX = mFootnoteView.getOrigin().x;
            footnoteY = getBounds().height - mFootnoteView.getBounds().height;
            footnoteWidth = mFootnoteView.getBounds().width;
            footnoteHeight = mFootnoteView.getBounds().height;
        } else {
            footnoteX = mFootnoteView.getOrigin().x;
            footnoteY = getBounds().height;
            footnoteWidth = mFootnoteView.getBounds().width;
            footnoteHeight = mFootnoteView.getBounds().height;
        }

        final float x = footnoteX;
        final float y = footnoteY;
        final float width = footnoteWidth;
        final float height = footnoteHeight;

        // Made visible before moving so that a hide animation stays visible while it slides out.
        mFootnoteView.setVisibility(VISIBLE);
        if (animated) {
            // When hiding, objects are deactivated and the panel made invisible only in the
            // completion block, after the slide finishes.
            BKAnimator.animateWithDuration(200, new Runnable() {
                @Override
                public void run() {
                    mFootnoteView.setFrame(new Rect(x, y, width, height));
                }
            }, new RunBlock() {
                @Override
                public void run(Object context) {
                    if (visible == false) {
                        mFootnoteView.deactivateObjects();
                        mFootnoteView.setVisibility(INVISIBLE);
                    }
                }
            });
        } else {
            mFootnoteView.setFrame(new Rect(x, y, width, height));
            // Without animation the same hide steps run immediately after the frame is set.
            if (visible == false) {
                mFootnoteView.deactivateObjects();
                mFootnoteView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * True only when a panel exists and its visibility is VISIBLE; a panel left offscreen by
     * setFootnoteIdentifier still counts as visible.
     */
    public boolean isFootnoteVisible() {
        return (mFootnoteView != null && mFootnoteView.getVisibility() == VISIBLE);
    }

    /**
     * Priority: a themed page-background image used as a tiled pattern, then the book's own color
     * for this page, then the theme color. NIGHT skips the book's page color so the dark theme
     * color always applies when no image exists.
     */
    private void resetBackground() {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(mTheme);
        UIImage image = themeData.getImageNamed("page_background.jpg", themeName, "BookView", mBook.isTwoSided());
        Drawable background;
        if (image != null) {
            background = UIColor.getColorWithPatternImage(image);
        } else {
            if (mTheme != PapyrusPageViewTheme.NIGHT) {
                background = mBook.getBackgroundColorForPageAtIndex(mIndex);
            } else {
                background = null;
            }
            if (background == null) {
                background = PapyrusPageView.getBackgroundColorForTheme(mTheme);
            }
        }
        setBackground(background);
    }

    /**
     * Splits drawing when highlights exist: the new background view draws non-text content at
     * index 0 and the main view switches to text only; when highlights disappear, the split is
     * undone and the main view draws everything again.
     */
    private void rearrangeContentViewsWithHighlightCount(int pageHighlightCount) {
        if (pageHighlightCount > 0) {
            // Created at most once per page; setIndex discards it first so a new page gets a fresh
            // one with the right index.
            if (mContentBackgroundView == null) {
                mContentBackgroundView = new PapyrusPageContentView(getContext(), getBounds());
                mContentBackgroundView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
                mContentBackgroundView.setBackgroundColor(Color.TRANSPARENT);
                mContentBackgroundView.setDataSource(this);
                mContentBackgroundView.setContentType(PapyrusPageContentView.PapyrusPageContentType.NOTEXT);
                mContentBackgroundView.setBook(mBook);
                mContentBackgroundView.setIndex(mIndex);
                addView(mContentBackgroundView, 0);

                mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.TEXT);

                Log.d("PapyrusPageView", "mContentBackgroundView CREATED");
            }
        } else {
            if (mContentBackgroundView != null) {
                mContentBackgroundView.removeFromSuperview();
                mContentBackgroundView = null;

                mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);

                Log.d("PapyrusPageView", "mContentBackgroundView DESTROYED");
            }
        }
    }

    /**
     * Two-sided books try a left icon on even pages or a right icon on odd pages, first from the
     * theme, then from resources; if neither exists, or the book is single-sided, the generic memo
     * icon is used the same way.
     */
    private UIImage getImageForMemoIconWithTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);

        UIImage image = null;
        if (mBook.isTwoSided()) {
            if (mIndex % 2 == 0) {
                image = themeData.getImageNamed("bookview_icon_memo_left.png", themeName, "BookView");
                if (image == null) {
                    image = UIImage.getResourceImageNamed("bookview_icon_memo_left");
                }
            } else {
                image = themeData.getImageNamed("bookview_icon_memo_right.png", themeName, "BookView");
                if (image == null) {
                    image = UIImage.getResourceImageNamed("bookview_icon_memo_right");
                }
            }
        }
        if (image == null) {
            image = themeData.getImageNamed("bookview_icon_memo.png", themeName, "BookView");
            if (image == null) {
                image = UIImage.getResourceImageNamed("bookview_icon_memo");
            }
        }
        return image;
    }

    /**
     * Falls back to the horizontal icon for this page when the theme has no vertical icon, so
     * vertical notes still get a marker.
     */
    private UIImage makeVerticalMemoImage(PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);
        UIImage image = themeData.getImageNamed("bookview_icon_memo_vertical.png", themeName, "BookView");
        if (image == null) {
            image = getImageForMemoIconWithTheme(theme);
        }
        return image;
    }

    /**
     * Without a selection layer no grip can be hit, so NONE is returned.
     */
    public PapyrusSelectionView.PapyrusSelectionGripType getSelectionGripHitTest(Point point, Point offset) {
        if (mSelectionView != null) {
            return mSelectionView.getSelectionGripHitTest(point, offset);
        } else {
            return PapyrusSelectionView.PapyrusSelectionGripType.NONE;
        }
    }

    /**
     * Builds the default view for an object and wires its events back to this page. Button and
     * check box are tested before the general input-control case, so a view matching an earlier
     * test never reaches the later ones.
     */
    public PapyrusObjectView createViewForStockObject(PapyrusObject object, PapyrusObjectView.Delegate delegate, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView view = PapyrusObjectView.createViewForObject(object, this, delegate, objectHelper);
        // let's connect actions to input controls unless delegate handles that
        if (view instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton)view;
            // The action strings match the names of the public handler methods further down, so
            // the two must be kept in step.
            button.addTargetWithAction(this, "buttonPressed");
            return button;
        } else if (view instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox)view;
            checkBox.addTargetWithAction(this, "checkBoxPressed");
            return checkBox;
        } else if (view instanceof PapyrusInputControl) {
            PapyrusInputControl inputControl = (PapyrusInputControl)view;
            inputControl.addTargetWithAction(this, "stateChanged");
            return inputControl;
        } else if (view instanceof PapyrusComicView) {
            PapyrusComicView comicView = (PapyrusComicView)view;
            PapyrusBook book = getBook();
            // On two-sided books comic panels lean toward the facing page: even pages get Right
            // gravity and odd pages Left, mirrored when the book view reads in reverse direction.
            // Requires a containing book view.
            if (book.isTwoSided()) {
                int pageIndex = getIndex();
                if (pageIndex % 2 == 0) {
                    if (getContainingBookView().isReverseDirection()) {
                        comicView.setGravity(BKGeometry.BKGravity.Left);
                    } else {
                        comicView.setGravity(BKGeometry.BKGravity.Right);
                    }
                } else {
                    if (getContainingBookView().isReverseDirection()) {
                        comicView.setGravity(BKGeometry.BKGravity.Right);
                    } else {
                        comicView.setGravity(BKGeometry.BKGravity.Left);
                    }
                }
            }
            return comicView;
        }
        return view;
    }

    /**
     * Views of the previous page's objects are removed, released and detached before the list is
     * replaced, so no object keeps a view from an old page.
     */
    private void reloadObjects() {
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));
        for (PapyrusObject object : objects) {
            if (object.getView() != null) {
                object.getView().removeFromSuperview();
                object.getView().release();
            }
            object.setView(null);
        }

        // One helper is shared by all objects and reset with each object before its view is
        // created, then released after the loop.
        mObjects = mBook.enumerateObjectsForPageAtIndex(mIndex);
        if (mObjects.size() > 0) {
            PapyrusPage page = mBook.getPageAtIndex(mIndex);
            PapyrusPageObjectHelper objectHelper = new PapyrusPageObjectHelper(page);

            String themeName = PapyrusPageView.getNameForTheme(mTheme);
            objects = new ArrayList<>(mObjects);
            for (PapyrusObject object : objects) {
                PapyrusObjectView view;

                objectHelper.resetWithObject(object);
                view = createViewForObject(object, objectHelper);
                if (view != null) {
                    view.setTheme(themeName);
                    object.setView(view);
                    // Objects for which no view is created are kept in mObjects but left without a
                    // view.
                    mContentView.addView(view);
                }
            }

            objectHelper.release();
        }
    }

    /**
     * The delegate gets the first chance to supply a view; only when it returns null or is absent
     * is the stock view built, with the book view passed as the object views' delegate.
     */
    private PapyrusObjectView createViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView objectView = null;
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);

        if (mDelegate != null) {
            objectView = mDelegate.pageViewCreateViewForObject(this, object, objectHelper);
        }
        if (objectView == null) {
            objectView = createViewForStockObject(object, bookView, objectHelper);
        }
        return objectView;
    }

    /**
     * The cast relies on this action being attached only to PapyrusButton views in
     * createViewForStockObject.
     */
    public void buttonPressed(PapyrusInputControl inputControl) {
        if (mDelegate != null) {
            mDelegate.pageViewDidPressButton(this, (PapyrusButton)inputControl, inputControl.getObject());
        }
    }

    /**
     * Check boxes report every object they affect: the pair or group members across the whole
     * book, or just their own object.
     */
    public void checkBoxPressed(PapyrusInputControl inputControl) {
        ArrayList<PapyrusObject> objects = getObjectsForInputControl(inputControl);
        if (mDelegate != null) {
            mDelegate.pageViewDidPressCheckBox(this, (PapyrusCheckBox)inputControl, objects);
        }
    }

    public void stateChanged(PapyrusInputControl inputControl) {
        if (mDelegate != null) {
            mDelegate.pageViewDidChangeStateForControl(this, inputControl, inputControl.getObject());
        }
    }

    /**
     * Maps the pressed button to its highlight through the parallel lists, which reloadMemoButtons
     * keeps aligned.
     */
    public void memoButtonPressed(View button) {
        int index = mMemoButtons.indexOf(button);
        PapyrusHighlight highlight = mMemoHighlights.get(index);

        if (mDelegate != null) {
            mDelegate.pageViewDidPressMemoButton(this, button, highlight);
        }
    }

    /**
     * A "pair" property takes precedence over "group"; both lookups need the containing book view.
     * Otherwise the result is a one-element list holding the control's own object.
     */
    private ArrayList<PapyrusObject> getObjectsForInputControl(PapyrusInputControl inputControl) {
        PapyrusBookView bookView = getContainingBookView();

        String pairId = inputControl.valueForProperty("pair", null);
        if (pairId != null && bookView != null) {
            return bookView.getObjectsForPair(pairId);
        }

        String groupId = inputControl.valueForProperty("group", null);
        if (groupId != null && bookView != null) {
            return bookView.getObjectsForGroup(groupId);
        }

        return NSArray.getArrayWithObjects(new PapyrusObject[]{inputControl.getObject()});
    }

    /**
     * Without a delegate the content view is told there are no selection ranges.
     */
    @Override
    public int getNumberOfSelectionRangesInPageContentView(PapyrusPageContentView pageContentView) {
        if (mDelegate != null) {
            return mDelegate.getNumberOfSelectionRangesInPageView(this);
        } else {
            return 0;
        }
    }

    /**
     * Without a delegate an empty range at location 0 is returned.
     */
    @Override
    public NSRange pageContentViewGetSelectionRangeAtIndex(PapyrusPageContentView pageContentView, int rangeIndex) {
        if (mDelegate != null) {
            return mDelegate.pageViewGetSelectionRangeAtIndex(this, rangeIndex);
        } else {
            return new NSRange(0, 0);
        }
    }

    /**
     * Without a delegate null is returned rather than an empty set.
     */
    @Override
    public Set<String> getIdentifiersForHiddenSectionsInPageContentView(PapyrusPageContentView pageContentView) {
        if (mDelegate != null) {
            return mDelegate.getIdentifiersForHiddenSectionsInPageView(this);
        } else {
            return null;
        }
    }

    /**
     * Offers the back press to each object view in page order and stops at the first one that
     * consumes it.
     */
    @Override
    public boolean handleBackPressed(boolean animated) {
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (view != null) {
                if (view.handleBackPressed(animated)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Object views are removed and released first, then the footnote and background layers, and
     * the main content view last.
     */
    @Override
    public void release() {
        super.release();

        ArrayList<PapyrusObject> objects = NSArray.safeArray(mObjects);
        for (PapyrusObject object : objects) {
            if (object.getView() != null) {
                object.getView().removeFromSuperview();
                object.getView().release();
            }
            object.setView(null);
        }
        if (mFootnoteView != null) {
            mFootnoteView.release();
            mFootnoteView = null;
        }
        if (mContentBackgroundView != null) {
            mContentBackgroundView.release();
            mContentBackgroundView = null;
        }
        mContentView.release();
    }

    /**
     * Callbacks that let an owner supply custom object views, respond to controls and memo icons,
     * and provide the selection ranges and hidden section identifiers that the content view asks
     * for.
     */
    public interface Delegate {
        PapyrusObjectView pageViewCreateViewForObject(PapyrusPageView pageView, PapyrusObject object, PapyrusObjectHelper objectHelper);
        void pageViewDidPressButton(PapyrusPageView pageView, PapyrusButton button, PapyrusObject object);
        void pageViewDidPressCheckBox(PapyrusPageView pageView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects);
        void pageViewDidChangeStateForControl(PapyrusPageView pageView, PapyrusInputControl inputControl, PapyrusObject object);
        void pageViewDidPressMemoButton(PapyrusPageView pageView, View button, PapyrusHighlight highlight);

        int getNumberOfSelectionRangesInPageView(PapyrusPageView pageView);
        NSRange pageViewGetSelectionRangeAtIndex(PapyrusPageView pageView, int rangeIndex);
        Set<String> getIdentifiersForHiddenSectionsInPageView(PapyrusPageView pageView);
    }
}
