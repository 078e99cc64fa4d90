/*
 * Implements a book reader view on top of BKBookView that adds text selection with a magnifying
 * glass and a pop-up menu, highlights and memos, taps on styled links and actions, a bookmark
 * badge and color themes. Raw touches go through touchesBegan/Moved/Ended/Cancelled, are screened
 * by shouldReceiveTouch, and then go to didBeginTouch and its siblings; these return true to
 * consume the event, and otherwise the base view's handling (such as page turning) runs. State
 * such as mSelectionRange, mSelectAction, mCurrentHighlight, mSelectionMenu, mClickedStyle and
 * mTouchingHighlight carries one gesture from its begin step to its end step. Text queries go to
 * mBook using book page indexes, which are view page indexes plus mFirstPage. The view also acts
 * as delegate for its page views, object views, input handler and selection menu, and forwards
 * most events to its own Delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.CGAffineTransform;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UILongPressGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * getDelegate and getDataSource cast the objects stored by the base class, so anything passed to
 * setDelegate or setDataSource must implement this class's Delegate or DataSource interface, or
 * the first getter call throws ClassCastException.
 */
public class PapyrusBookView extends BKBookView implements PapyrusPageView.Delegate,
PapyrusObjectView.Delegate, PapyrusInputHandler.Delegate, PapyrusSelectionMenu.Delegate,
UIGestureRecognizer.Delegate {

    /**
     * Request number passed to promptMessageWithNumber for the delete-with-memo confirmation;
     * didClickButtonAtIndex matches on it to tell that answer apart from other prompts.
     */
    private static final int REQUEST_ID_DELETE = 1001;

    private PapyrusBook mBook;
    /**
     * Offset from view page index to book page index. updateViewForPageAtIndex gives each page
     * view the index mFirstPage + index, and selection code adds it to mCurrentPage before
     * querying mBook.
     */
    private int mFirstPage;
    private PapyrusBookViewTheme mTheme;
    /**
     * Chooses how setBookmarkVisible hides the badge (sliding the frame or changing alpha) and
     * therefore how isBookmarkVisible reads the state back.
     */
    private PapyrusBookmarkAnimation mBookmarkAnimation;
    /**
     * Phase of the current selection gesture. It is NONE when idle and is set by
     * beginSelectionAtPoint; endSelection resets it.
     */
    private PapyrusBookViewSelectAction mSelectAction;
    /**
     * Set to true by the memo button when it creates a highlight whose note text is empty; read by
     * callers through isHighlightingForMemo.
     */
    private boolean mHighlightingForMemo;

    /**
     * The page view most recently configured by updateViewForPageAtIndex;
     * objectViewGetModifierForProperty reads its index.
     */
    protected PapyrusPageView mLoadingPageView;
    protected PapyrusInputHandler mInputHandler;
    /**
     * Created lazily on the first hide, so it is null until then; the same set object is handed to
     * page views through getIdentifiersForHiddenSectionsInPageView.
     */
    protected HashSet<String> mHiddenSectionIdentifiers;
    protected boolean mFrozen;
    /**
     * The highlight the selection menu acts on. It is set when a highlight is tapped or created
     * from the menu, and cleared when a selection begins or the menu flow ends.
     */
    protected PapyrusHighlight mCurrentHighlight;
    protected PapyrusMagnifyingGlassView mMagnifyingGlassView;
    /**
     * Selected text as a range of book locations; length 0 means no selection. clearSelection
     * zeroes this object in place rather than replacing it.
     */
    protected NSRange mSelectionRange;
    /**
     * The word picked when a new selection began; SELECTING_WORD growth keeps this word inside the
     * range and extends from it.
     */
    protected NSRange mSelectionBeginRange;
    protected Point mSelectionPoint;
    protected Point mSelectionBeginPoint;
    /**
     * Offset from the finger to the grip being dragged, filled in by the grip hit test. It is
     * added to touch points while adjusting and removed again when checking page-turn edges.
     */
    protected Point mSelectionPointOffset;
    /**
     * Non-null exactly while a menu is attached; dismissSelectionMenu expects it to be set, so its
     * callers check for null first.
     */
    protected PapyrusSelectionMenu mSelectionMenu;
    /**
     * Set after an automatic page turn during selection; it blocks further turns until
     * retrySelectionPageTurn clears it 1500 ms later.
     */
    protected boolean mSelectionPageTurnLocked;
    /**
     * Posts the delayed page-turn retries; endSelection removes every pending callback so no retry
     * runs after the gesture is over.
     */
    protected Handler mRetryPageTurnHandler;
    protected boolean mObjectMaximized;
    protected UIImageView mBookmarkView;
    /**
     * Tap target for the bookmark badge, recomputed in layoutSubviews; didTapWithGestureRecognizer
     * checks it before the base tap handling.
     */
    protected Rect mBookmarkArea;
    /**
     * Style name under the finger when a touch began on an action or link. While it is non-null a
     * tap is pending; clearHighlightForLinkInPageView resets it.
     */
    protected String mClickedStyle;
    /**
     * The style's own highlight-color value saved before the press color replaces it, so it can be
     * restored on release; null means the property did not exist and is removed instead.
     */
    protected String mClickedHighlightColor;
    /**
     * Marks that the touch began on a highlight, so didEndTouch or didCancelTouch finishes that
     * path and re-enables the gesture recognizer.
     */
    protected boolean mTouchingHighlight;

    /**
     * Climbs the parent chain starting at the view's parent, so passing a book view itself returns
     * the next enclosing book view, or null at the top.
     */
    public static PapyrusBookView getBookViewForDescendant(View view) {
        ViewParent parent = view.getParent();

        while (parent != null) {
            if (parent instanceof PapyrusBookView) return (PapyrusBookView) parent;
            parent = parent.getParent();
        }

        return null;
    }

    public PapyrusBookView(Context context) {
        super(context);
    }

    public PapyrusBookView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets defaults that later code depends on: mSelectionRange must exist before hasSelection is
     * called, and the Handler is bound to the looper of the thread running this initializer, so
     * retries run on that thread.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();

        // ARGB value with full alpha and zero color channels, an opaque black behind the pages.
        this.setBackgroundColor(0xff000000);

        mBookmarkAnimation = PapyrusBookmarkAnimation.NONE;
        mSelectAction = PapyrusBookViewSelectAction.NONE;
        mSelectionRange = new NSRange(0, 0);
        mSelectionPointOffset = new Point(0.0f, 0.0f);
        mRetryPageTurnHandler = new Handler();

        initLongPressRecognizer();
    }

    /**
     * Adds the bookmark badge only when the theme image exists. Its frame puts it flush with the
     * top-right corner: with bounds 1080 wide and an image 60 wide, x is 1020 and y is 0.
     */
    @Override
    public void initSubviews() {
        super.initSubviews();

        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        UIImage bookmark = themeData.getImageNamed("bookview_bookmark.png", "White", "BookView");
        if (bookmark != null) {
            mBookmarkView = new UIImageView(this.getContext());
            // flexible left margin | flexible bottom margin
            mBookmarkView.setAutoresizingMask(UIView.UIViewAutoresizingFixedTopRight);
            mBookmarkView.setBackgroundColor(Color.TRANSPARENT);
            mBookmarkView.setFrame(new Rect(
                this.getBounds().width - bookmark.getSize().width, 0.0f,
                bookmark.getSize().width,
                bookmark.getSize().height));

            this.addView(mBookmarkView);
        }
    }

    /**
     * The recognizer calls its target by method name, so the public method
     * didLongPressWithGestureRecognizer must keep exactly that name and signature for long presses
     * to reach it.
     */
    private void initLongPressRecognizer() {
        UILongPressGestureRecognizer recognizer = new UILongPressGestureRecognizer();
        recognizer.setDelegate(this);
        recognizer.addTargetWithAction(this, "didLongPressWithGestureRecognizer");
        this.addGestureRecognizer(recognizer);
    }

    /**
     * Recomputes the bookmark tap area from the current bounds on every layout, so taps still
     * match after a resize. The area always sits at y 0 with the badge's bounds size, even while a
     * sliding badge is moved up out of view.
     */
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        mBookmarkArea = new Rect(
            this.getBounds().width - mBookmarkView.getBounds().width, 0.0f,
            mBookmarkView.getBounds().width,
            mBookmarkView.getBounds().height);
    }

    /**
     * Menu position and selection rectangles come from the old layout, so both are dropped after a
     * size change along with the current highlight.
     */
    @Override
    protected void didChangeSize(Size size) {
        super.didChangeSize(size);

        if (mSelectionMenu != null) {
            this.dismissSelectionMenu();
        }

        this.clearSelection();
        mCurrentHighlight = null;
    }

    public boolean containsDescendant(UIView view) {
        // True when the nearest PapyrusBookView ancestor is this view, or when the view's page
        // view is one of mPageViewArray.
        PapyrusBookView bookView = getBookViewForDescendant(view);

        if (bookView == this) return true;

        // Covers views whose nearest book-view ancestor is not this view but whose enclosing page
        // view is one this view holds.
        PapyrusPageView pageView = PapyrusPageView.getPageViewForDescendant(view);
        if (mPageViewArray.contains(pageView)) return true;

        return false;
    }

    // ===========================================================================================
    // Basic Implementations
    // ===========================================================================================
    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public void setFirstPage(int firstPage) {
        mFirstPage = firstPage;
    }

    public int getFirstPage() {
        return mFirstPage;
    }

    public void setBookmarkAnimation(PapyrusBookmarkAnimation bookmarkAnimation) {
        mBookmarkAnimation = bookmarkAnimation;
    }

    public PapyrusBookmarkAnimation getBookmarkAnimation() {
        return mBookmarkAnimation;
    }

    // ===========================================================================================
    // Public Implementations
    // ===========================================================================================
    @Override
    public void setDataSource(BKBookView.DataSource dataSource) {
        // Pass-through kept so the base type is accepted; getDataSource later casts the stored
        // object to this class's DataSource.
        super.setDataSource(dataSource);
    }

    @Override
    public PapyrusBookView.DataSource getDataSource() {
        return (PapyrusBookView.DataSource) super.getDataSource();
    }

    @Override
    public void setDelegate(BKBookView.Delegate delegate) {
        super.setDelegate(delegate);
    }

    @Override
    public PapyrusBookView.Delegate getDelegate() {
        return (PapyrusBookView.Delegate) super.getDelegate();
    }

    @Override
    public PapyrusPageView getPageViewAtIndex(int index) {
        BKBookPageView pageView = super.getPageViewAtIndex(index);
        if (pageView != null) return (PapyrusPageView) pageView;

        return null;
    }

    /**
     * Freezing shrinks the content view to 98% and disables page turning; unfreezing restores the
     * identity transform and enables turning. mFrozen is set before any animation starts, so
     * isFrozen and the scroll callbacks see the new value at once.
     */
    public void setFrozen(boolean frozen, boolean animated) {
        mFrozen = frozen;

        if (animated == true) {
            if (frozen == true) {
                // Animated changes run the transform and turn setting inside one BKAnimator block
                // with duration 500.
                BKAnimator.animateWithDuration(500, new Runnable() {
                    @Override
                    public void run() {
                        getContentView().setTransform(CGAffineTransform.makeScale(0.98f, 0.98f));
                        setTurnEnabled(false);
                    }
                });
            } else {
                BKAnimator.animateWithDuration(500, new Runnable() {
                    @Override
                    public void run() {
                        getContentView().setTransform(CGAffineTransform.identity());
                        setTurnEnabled(true);
                    }
                });
            }
        } else {
            if (frozen == true) {
                getContentView().setTransform(CGAffineTransform.makeScale(0.98f, 0.98f));
                setTurnEnabled(false);
            } else {
                getContentView().setTransform(CGAffineTransform.identity());
                setTurnEnabled(true);
            }
        }
    }

    public boolean isFrozen() {
        return mFrozen;
    }

    /**
     * Applies the theme to every page view that exists, the content background and the bookmark
     * image named for the page theme. Backside rendering is requested for every theme except
     * PAPER.
     */
    public void setTheme(PapyrusBookViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        PapyrusPageView.PapyrusPageViewTheme pageTheme = theme.toPageTheme();
        String pageThemeName = PapyrusPageView.getNameForTheme(pageTheme);

        mTheme = theme;

        for (int index = 0; index < this.getNumberOfPages(); index++) {
            PapyrusPageView pageView = this.getPageViewAtIndex(index);
            if (pageView != null) {
                pageView.setTheme(mTheme.toPageTheme());
            }
        }

        this.getContentView().setBackground(PapyrusPageView.getBackgroundColorForTheme(mTheme.toPageTheme()));
        mBookmarkView.setImage(themeData.getImageNamed("bookview_bookmark.png", pageThemeName, "BookView"));
        this.setNeedsBackside(mTheme != PapyrusBookViewTheme.PAPER);
    }

    public PapyrusBookViewTheme getTheme() {
        return mTheme;
    }

    /**
     * SLIDING moves the badge between y 0 and minus its height (for an 80-high badge, y -80 hides
     * it), with duration 200 when hiding and 500 when showing. NONE sets alpha at once and ignores
     * the animated flag. The remaining mode, DISSOLVE, fades alpha with the same two durations.
     */
    public void setBookmarkVisible(final boolean visible, final boolean animated) {
        if (mBookmarkAnimation == PapyrusBookmarkAnimation.SLIDING) {
            final float x = mBookmarkView.getFrame().x;
            final float y = (visible == true) ? 0.0f : -mBookmarkView.getBounds().height;
            final float width = mBookmarkView.getBounds().width;
            final float height = mBookmarkView.getBounds().height;

            if (animated == true) {
                BKAnimator.animateWithDuration((visible == false) ? 200 : 500, new Runnable() {
                    @Override
                    public void run() {
                        mBookmarkView.setFrame(new Rect(x, y, width, height));
                    }
                });
            } else {
                mBookmarkView.setFrame(new Rect(x, y, width, height));
            }
        } else if (mBookmarkAnimation == PapyrusBookmarkAnimation.NONE) {
            mBookmarkView.setAlpha((visible == true) ? 1.0f : 0.0f);
        } else {
            if (animated == true) {
                BKAnimator.animateWithDuration((visible == true) ? 500 : 200, new Runnable() {
                    @Override
                    public void run() {
                        mBookmarkView.setAlpha((visible == true) ? 1.0f : 0.0f);
                    }
                });
            } else {
                mBookmarkView.setAlpha((visible == true) ? 1.0f : 0.0f);
            }
        }
    }

    /**
     * For SLIDING only a frame at exactly y 0 counts as visible. Other modes treat any alpha above
     * zero as visible, so a badge that is partly faded still reports true.
     */
    public boolean isBookmarkVisible() {
        if (mBookmarkAnimation == PapyrusBookmarkAnimation.SLIDING) {
            return (mBookmarkView.getFrame().y == 0.0f) ? true : false;
        }

        return (mBookmarkView.getAlpha() == 0.0f) ? false : true;
    }

    /**
     * Checks the current view page and, in two-sided mode, the next page as well, since both
     * halves of a spread may show a footnote.
     */
    public void hideFootnoteAnimated(boolean animated) {
        PapyrusPageView pageView = this.getPageViewAtIndex(mCurrentPage);

        if (pageView != null) {
            if (pageView.isFootnoteVisible() == true) {
                pageView.setFootnoteVisible(false, animated);
            }
        }

        if (this.isTwoSided() == true) {
            pageView = this.getPageViewAtIndex(mCurrentPage + 1);

            if (pageView != null) {
                if (pageView.isFootnoteVisible() == true) {
                    pageView.setFootnoteVisible(false, animated);
                }
            }
        }
    }

    /**
     * Same two pages as hideFootnoteAnimated; true if either one shows a footnote.
     */
    public boolean isFootnoteVisible() {
        PapyrusPageView pageView = this.getPageViewAtIndex(mCurrentPage);

        if (pageView != null) {
            if (pageView.isFootnoteVisible() == true) return true;
        }

        if (this.isTwoSided() == true) {
            pageView = this.getPageViewAtIndex(mCurrentPage + 1);

            if (pageView != null) {
                if (pageView.isFootnoteVisible() == true) return true;
            }
        }

        return false;
    }

    // ===========================================================================================
    // Protected Implementations
    // ===========================================================================================
    @Override
    protected void updateViewForPageAtIndex(int index) {
        PapyrusPageView pageView = this.getPageViewAtIndex(index);

        if (pageView.getDelegate() == null) {
            pageView.setDelegate(this);
        }

        mLoadingPageView = pageView;

        pageView.setBook(mBook);
        pageView.setIndex(mFirstPage + index);
        pageView.setTheme(mTheme.toPageTheme());
    }

    /**
     * These redraw and reload calls name a no-argument public method of PapyrusPageView that
     * performMethodForAllPageViews looks up by reflection.
     */
    public void redrawContent() {
        this.performMethodForAllPageViews("redrawContent");
    }

    public void redrawSelection() {
        this.performMethodForAllPageViews("redrawSelection");
    }

    public void redrawHighlights() {
        this.performMethodForAllPageViews("redrawHighlights");
    }

    public void reloadMemoButtons() {
        this.performMethodForAllPageViews("reloadMemoButtons");
    }

    public void updateObjectViews() {
        this.performMethodForAllPageViews("updateObjectViews");
    }

    /**
     * Page views learn about hidden sections through getIdentifiersForHiddenSectionsInPageView, so
     * changing the set only takes effect after the redrawContent pass.
     */
    public void showSectionForIdentifier(String identifier) {
        if (mHiddenSectionIdentifiers != null) {
            mHiddenSectionIdentifiers.remove(identifier);
        }

        this.performMethodForAllPageViews("redrawContent");
    }

    public void hideSectionForIdentifier(String identifier) {
        if (mHiddenSectionIdentifiers == null) {
            mHiddenSectionIdentifiers = new HashSet<String>();
        }

        mHiddenSectionIdentifiers.add(identifier);

        this.performMethodForAllPageViews("redrawContent");
    }

    /**
     * The operation is dropped when no delegate is set.
     */
    public void addOperation(Runnable operation) {
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewAddOperation(this, operation);
        }
    }

    /**
     * Returns the first match in mPageViewArray order and skips empty slots.
     */
    public PapyrusObject getObjectForIdentifier(String identifier) {
        for (BKBookPageView bookPageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView) bookPageView;
            if (pageView == null) {
                continue;
            }

            PapyrusObject object = pageView.getObjectForIdentifier(identifier);
            if (object != null) {
                return object;
            }
        }

        return null;
    }

    /**
     * Concatenates each page view's results in mPageViewArray order; an object that appears on two
     * pages appears twice.
     */
    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (BKBookPageView bookPageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView) bookPageView;
            if (pageView == null) {
                continue;
            }

            ArrayList<PapyrusObject> groupObjects = pageView.getObjectsForGroup(group);
            objects.addAll(groupObjects);
        }

        return objects;
    }

    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (BKBookPageView bookPageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView) bookPageView;
            if (pageView == null) {
                continue;
            }

            ArrayList<PapyrusObject> pageObjects = pageView.getRandomObjectsForGroup(group);
            objects.addAll(pageObjects);
        }

        return objects;
    }

    /**
     * The HashSet removes group names repeated across pages, so the returned list has no
     * duplicates and no defined order.
     */
    public ArrayList<String> enumerateGroups() {
        HashSet<String> groups = new HashSet<String>();

        for (BKBookPageView bookPageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView) bookPageView;
            if (pageView == null) {
                continue;
            }

            groups.addAll(pageView.enumerateGroups());
        }

        return new ArrayList<String>(groups);
    }

    public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView == null) {
                continue;
            }

            ArrayList<PapyrusObject> pageObjects = ((PapyrusPageView)pageView).getObjectsForPair(pair);
            objects.addAll(pageObjects);
        }

        return objects;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        for (BKBookPageView bookPageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView) bookPageView;
            if (pageView == null) continue;

            PapyrusObjectView objectView = pageView.getObjectViewForIdentifier(identifier);
            if (objectView != null) return objectView;
        }

        return null;
    }

    /**
     * Page views returning null lists are skipped, unlike the object queries above, which add each
     * page's list directly.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();

        for (BKBookPageView bookPageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView) bookPageView;
            if (pageView == null) continue;

            ArrayList<PapyrusObjectView> groupObjectViews = pageView.getObjectViewsForGroup(group);
            if (groupObjectViews != null) {
                objectViews.addAll(groupObjectViews);
            }
        }

        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();

        for (BKBookPageView bookPageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView) bookPageView;
            if (pageView == null) continue;

            ArrayList<PapyrusObjectView> ownerObjectViews = pageView.getObjectViewsForOwner(owner);
            if (ownerObjectViews != null) {
                objectViews.addAll(ownerObjectViews);
            }
        }

        return objectViews;
    }

    /**
     * Created on first use and then shared by every object view through
     * getInputHandlerForObjectView.
     */
    public PapyrusInputHandler getInputHandler() {
        if (mInputHandler == null) {
            mInputHandler = new PapyrusInputHandler();
            mInputHandler.setDelegate(this);
        }

        return mInputHandler;
    }

    // ===========================================================================================
    // Selection Implementations
    // ===========================================================================================
    public boolean isSelecting() {
        return (mSelectAction != PapyrusBookViewSelectAction.NONE) ? true : false;
    }

    /**
     * Ignores zero-length ranges and ranges equal to the current one, so it cannot clear a
     * selection; clearSelection does that. It keeps the given object itself, so clearSelection's
     * in-place zeroing also changes the object that was passed in.
     */
    public void setSelectionRange(NSRange range) {
        if (range.length > 0 && range.equals(mSelectionRange) == false) {
            mSelectionRange = range;
            this.redrawSelection();
        }
    }

    public NSRange getSelectionRange() {
        return mSelectionRange;
    }

    public PapyrusBookViewSelectAction getSelectAction() {
        return mSelectAction;
    }

    public void setHighlightingForMemo(boolean highlightingForMemo) {
        mHighlightingForMemo = highlightingForMemo;
    }

    public boolean isHighlightingForMemo() {
        return mHighlightingForMemo;
    }

    public boolean hasSelection() {
        return (mSelectionRange.length > 0) ? true : false;
    }

    /**
     * A selection counts as visible only if it intersects the current book page or, in two-sided
     * mode, the following page when that page exists in this view.
     */
    public boolean hasVisibleSelection() {
        if (this.hasSelection() == false) return false;

        if (mBook.pageAtIndexIntersectsWithRange(mCurrentPage + mFirstPage, mSelectionRange) == true) return true;

        if (this.isTwoSided() == true) {
            if (mCurrentPage + 1 < this.getNumberOfPages()) {
                if (mBook.pageAtIndexIntersectsWithRange(mCurrentPage + mFirstPage + 1, mSelectionRange) == true) return true;
            }
        }

        return false;
    }

    public void cancelSelection() {
        if (mSelectionMenu != null) {
            this.dismissSelectionMenu();
        }

        this.clearSelection();
    }

    /**
     * Returns null when nothing is selected; the menu handlers then fall back to the text of
     * mCurrentHighlight's range.
     */
    public String getSelectedText() {
        if (this.hasSelection() == false) return null;
        return mBook.getTextInRange(mSelectionRange);
    }

    /**
     * Builds a fresh menu each time. Highlight mode follows whether a current highlight exists,
     * and the color menu is wanted only when there is no live selection. mSelectionMenu is
     * assigned before getFrameRectForSelectionMenu runs, because that method reads the menu's
     * bounds.
     */
    protected void presentSelectionMenu() {
        mSelectionMenu = PapyrusSelectionMenu.loadFromXml();
        mSelectionMenu.setDelegate(this);
        mSelectionMenu.setHighlightMode((mCurrentHighlight != null) ? true : false);
        mSelectionMenu.setWantsColorMenu((this.hasSelection()) ? false : true);
        mSelectionMenu.setColorIndex((mCurrentHighlight != null) ? mCurrentHighlight.getColorIndex() : 0);
        mSelectionMenu.setTheme(PapyrusPageView.getNameForTheme(mTheme.toPageTheme()));
        mSelectionMenu.setFrame(getFrameRectForSelectionMenu());

        this.addView(mSelectionMenu);
    }

    /**
     * Precondition: a menu is shown. Every caller checks mSelectionMenu for null first.
     */
    protected void dismissSelectionMenu() {
        mSelectionMenu.removeFromSuperview();
        mSelectionMenu = null;
    }

    /**
     * Places the menu above the selection when the menu plus a 6dp arrow fits above it, otherwise
     * below when it fits there, otherwise with its arrow at the selection's vertical middle and
     * the menu above that. With density 1, a selection spanning y 300 to 340 and a menu 120 high
     * fits above (126 <= 300), so y = 300 - 120 - 14 = 166.
     */
    protected Rect getFrameRectForSelectionMenu() {
        Rect selectionRect = this.getSelectionRect();

        Rect rect;
        float arrowY;
        boolean above;
        float arrowHeight = DisplayUtils.DP2PX(6.0f);

        if (arrowHeight + mSelectionMenu.getBounds().height <= selectionRect.getMinY()) {
            // above
            above = true;
            arrowY = selectionRect.y;
        } else if (arrowHeight + mSelectionMenu.getBounds().height <= getBounds().height - selectionRect.getMaxY()) {
            // below
            above = false;
            arrowY = selectionRect.getMaxY();
        } else {
            // middle
            above = true;
            arrowY = selectionRect.getMidY();
        }

        // Centers the menu on the selection and then clamps x into [6dp, width - menuWidth - 6dp].
        // With a menu 400 wide in a view 1080 wide and a selection centered at 500, x = 300 and
        // stays within [6, 674].
        float x = selectionRect.getMidX() - mSelectionMenu.getBounds().width / 2.0f;
        float width = mSelectionMenu.getBounds().width;
        float height = mSelectionMenu.getBounds().height;

        x = Math.min(Math.max(x, DisplayUtils.DP2PX(6.0f)), getBounds().width - mSelectionMenu.getBounds().width - DisplayUtils.DP2PX(6.0f));
        rect = new Rect(x, (above == true) ? arrowY - mSelectionMenu.getBounds().height - DisplayUtils.DP2PX(14.0f) : arrowY + DisplayUtils.DP2PX(14.0f), width, height);

        return rect;
    }

    /**
     * Returns the selection's bounding box in this view's coordinates, using the current
     * highlight's range when one exists. In two-sided mode the page index drops to the first page
     * of the spread, and rectangles from the right-hand page are shifted by half the width.
     */
    protected Rect getSelectionRect() {
        NSRange range = (mCurrentHighlight != null) ? mCurrentHighlight.getRange() : mSelectionRange;
        int pageIndex = mCurrentPage + mFirstPage;

        if (this.isTwoSided() == true) {
            // Forward two-sided with mFirstPage 0 and mCurrentPage 3 gives pageIndex 2; its parity
            // 0 differs from 1, so no offset is applied.
            pageIndex = pageIndex - (mCurrentPage % 2);
        }

        ArrayList<Rect> rectangles = mBook.queryRectsForRange(range, pageIndex);
        float offsetX = 0.0f;

        if (this.isTwoSided() == true) {
            if (pageIndex % 2 == (this.isReverseDirection() == true ? 0 : 1)) {
                offsetX = getBounds().width / 2.0f;
            }
        }

        // When the first page of the spread has no rectangles for the range, the other page is
        // queried with the opposite offset. In the example above that is page 3, which gets a
        // half-width offset.
        if (rectangles == null && this.isTwoSided() == true) {
            rectangles = mBook.queryRectsForRange(range, pageIndex + 1);

            if (pageIndex % 2 == (this.isReverseDirection() == true ? 1 : 0)) {
                offsetX = getBounds().width / 2.0f;
            } else {
                offsetX = 0.0f;
            }
        }

        // The all-zero rectangle marks "nothing yet": the first rectangle replaces it and the rest
        // are unioned in. When no rectangles are found the zero rectangle is returned.
        Rect unionRect = new Rect(0.0f, 0.0f, 0.0f, 0.0f);

        for (Rect rect : NSArray.safeArray(rectangles)) {
            if (unionRect.equals(new Rect(0.0f, 0.0f, 0.0f, 0.0f)) == true) {
                unionRect = rect;
            } else {
                unionRect = unionRect.union(rect);
            }
        }

        if (offsetX != 0.0f) {
            return unionRect.offset(offsetX, 0.0f);
        } else {
            return unionRect;
        }
    }

    protected boolean beginSelectionAtPoint(Point point) {
        if (this.hasSelection() == true) {
            // Hitting a grip of an existing selection switches to adjusting mode. The grip hit
            // test stores the finger-to-grip offset in mSelectionPointOffset for later moves. It
            // gets a copy of point, since it may shift x in place for the right half of a spread
            // and point is reused below.
            PapyrusSelectionView.PapyrusSelectionGripType gripType = this.getSelectionGripHitTest(
                new Point(point.x, point.y), mSelectionPointOffset);

            if (gripType == PapyrusSelectionView.PapyrusSelectionGripType.BEGIN) {
                mSelectAction = PapyrusBookViewSelectAction.ADJUSTING_BEGIN;
            }

            if (gripType == PapyrusSelectionView.PapyrusSelectionGripType.END) {
                mSelectAction = PapyrusBookViewSelectAction.ADJUSTING_END;
            }
        }

        // Reached with no earlier selection or when no grip was hit. Starts a new word selection
        // at the point, or returns false with all state unchanged when no word lies there. The
        // point is copied because the word lookup may shift x.
        if (mSelectAction == PapyrusBookViewSelectAction.NONE) {
            NSRange range = this.getWordRangeForPoint(new Point(point.x, point.y));
            if (range.length == 0) return false;

            this.setSelectionRange(range);

            mSelectionBeginRange = range;
            mSelectionBeginPoint = point;
            // A new word selection has no grip offset, so any value the grip hit test left here is
            // cleared.
            mSelectionPointOffset = new Point(0.0f, 0.0f);

            mSelectAction = PapyrusBookViewSelectAction.SELECTING_WORD;
        }

        // Page turning stays off for the whole gesture; endSelection turns it back on.
        this.setTurnEnabled(false);

        mSelectionPoint = point;
        mCurrentHighlight = null;

        // The glass must exist before updateMagnifyingGlass, which reads mMagnifyingGlassView
        // directly.
        this.presentMagnifyingGlass();
        this.updateMagnifyingGlass();

        if (mSelectionMenu != null) {
            this.dismissSelectionMenu();
        }

        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidBeginSelection(this);
        }

        return true;
    }

    /**
     * Moves the selection to a new finger point. The point passed in is changed in place: the grip
     * offset is added, and x may be shifted to page coordinates.
     */
    protected void updateSelectionAtPoint(Point point) {
        point.x += mSelectionPointOffset.x;
        point.y += mSelectionPointOffset.y;

        mSelectionPoint = new Point(point.x, point.y);

        int index = mCurrentPage + mFirstPage;

        if (this.isTwoSided() == true) {
            // Two-sided mode picks the first book page of the spread, plus one in reverse
            // direction, then moves to the other page for the right half. Forward, book page 5
            // gives 4 on the left and 5 on the right with x minus half the width; reverse gives 5
            // on the left and 4 on the right.
            index = index - (index % 2) + ((this.isReverseDirection() == true) ? 1 : 0);

            if (mSelectionPoint.x > getBounds().width / 2.0f) {
                // Only point is shifted, for queryLocationWithPointAtPage below. mSelectionPoint
                // keeps the full view x.
                point.x = point.x - getBounds().width / 2.0f;
                index = (this.isReverseDirection() == true) ? index - 1 : index + 1;
            }
        }

        long location = mBook.queryLocationWithPointAtPage(point, index);
        // A point over no text, such as a margin, does not change the selection. It may start an
        // automatic page turn unless one is already waiting.
        if (location == BaseKit.NotFound) {
            if (mSelectionPageTurnLocked == false) {
                this.trySelectionPageTurn();
            }
            return;
        }

        // Word mode grows from the anchor word. With anchor (100,5), a word at (120,4) gives
        // location 100, length 124 - 100 = 24; a word at (80,3) gives location 80, length 105 - 80
        // = 25. A miss gives length 0, which setSelectionRange ignores, while the glass still
        // follows.
        if (mSelectAction == PapyrusBookViewSelectAction.SELECTING_WORD) {
            NSRange range = this.getWordRangeForLocation(location, false, index);
            if (range.length > 0) {
                if (range.location > mSelectionBeginRange.location) {
                    range.length = range.getMax() - mSelectionBeginRange.location;
                    range.location = mSelectionBeginRange.location;
                } else {
                    range.length = mSelectionBeginRange.getMax() - range.location;
                }
            }

            if (range.equals(mSelectionRange) == false) {
                this.setSelectionRange(range);
                this.updateMagnifyingGlass();
            }
        } else {
            // Works on a copy so the comparison below still sees the old range. Moving the begin
            // grip to 90 on (100,24) gives (90,34); locations at or past the end (124) are
            // ignored. Moving the end grip to 140 gives (100,40) and to 110 gives (100,10);
            // locations at or before 100 are ignored.
            NSRange range = new NSRange(mSelectionRange.location, mSelectionRange.length);

            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
                if (location < range.getMax()) {
                    range.length += range.location - location;
                    range.location = location;
                }
            } else {
                if (location > range.location) {
                    range.length += location - range.getMax();
                }
            }

            if (range.equals(mSelectionRange) == false) {
                this.setSelectionRange(range);
                this.updateMagnifyingGlass();
            }
        }
    }

    /**
     * Ends a selection gesture. Turning is re-enabled, the phase and lock are reset, and pending
     * retries are removed before the glass goes away. Then the menu is shown for the result and
     * the delegate is told. Only word selections get an extra redraw here.
     */
    protected void endSelection() {
        if (mSelectAction == PapyrusBookViewSelectAction.SELECTING_WORD) {
            this.redrawSelection();
        }

        this.setTurnEnabled(true);

        mSelectAction = PapyrusBookViewSelectAction.NONE;
        mSelectionPageTurnLocked = false;

        mRetryPageTurnHandler.removeCallbacksAndMessages(null);
        this.dismissMagnifyingGlass();
        this.presentSelectionMenu();

        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidEndSelection(this);
        }
    }

    /**
     * Zeroes the range object in place; redrawing waits until the book is loaded.
     */
    protected void clearSelection() {
        mSelectionRange.location = 0;
        mSelectionRange.length = 0;

        if (mBook.isLoaded() == true) {
            this.redrawSelection();
        }
    }

    /**
     * No grip adjustment starts while a gesture is already running or when there is no selection.
     * Passing null as the offset asks only for the grip type.
     */
    protected boolean canAdjustSelectionAtPoint(Point point) {
        if (this.isSelecting() == true) return false;
        if (this.hasSelection() == false) return false;

        return (this.getSelectionGripHitTest(point, null)
            != PapyrusSelectionView.PapyrusSelectionGripType.NONE) ? true : false;
    }

    /**
     * Uses view page indexes, because it looks up page views rather than book pages. For a
     * right-half point it subtracts half the width from point.x in place, so callers pass a copy
     * when they reuse the point.
     */
    protected PapyrusSelectionView.PapyrusSelectionGripType getSelectionGripHitTest(Point point, Point pointOffset) {
        int page = mCurrentPage;
        if (this.isTwoSided() == true) {
            page = page - (page % 2) + ((this.isReverseDirection() == true) ? 1 : 0);

            if (point.x > this.getWidth() / 2) {
                point.x -= this.getWidth() / 2;
                page = (this.isReverseDirection() == true) ? page - 1 : page + 1;
            }
        }

        PapyrusPageView pageView = this.getPageViewAtIndex(page);
        if (pageView == null) return null;

        return pageView.getSelectionGripHitTest(point, pointOffset);
    }

    /**
     * Turns the page when the raw finger point (the grip offset removed) reaches an edge band as
     * wide as the page's right margin, or bottom margin in vertical direction. After a turn the
     * lock is set, the glass dims to 0.2 and a retry is posted, so a finger held at the edge keeps
     * turning every 1500 ms.
     */
    protected void trySelectionPageTurn() {
        Point point = new Point(mSelectionPoint.x, mSelectionPoint.y);
        point.x -= mSelectionPointOffset.x;
        point.y -= mSelectionPointOffset.y;

        if (this.isVerticalDirection() == false && point.x < this.getPageTurnThresholdForSelection(false)) {
            // Dragging the end grip never goes back past the start of the selection: end moves
            // only accept locations after range.location. So no backward turn happens when the
            // current page begins before the selection does.
            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
                if (mBook.getLocationOfPageAtIndex(mCurrentPage + mFirstPage) < mSelectionRange.location) {
                    return;
                }
            }

            this.moveToLeftPageAnimated(true);
            mSelectionPageTurnLocked = true;
        }

        if (this.isVerticalDirection() == false && point.x >= this.getBounds().width - this.getPageTurnThresholdForSelection(false)) {
            // next becomes the last book page on screen. There is no forward turn from the book's
            // last page, or when the page after next starts more than one location past the
            // selection's end, since begin moves only accept locations before that end. For
            // selection (100,40), a next page starting at 150 exceeds 141 and is skipped.
            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
                int next = mCurrentPage + mFirstPage;
                if (this.isTwoSided() == true) {
                    if (next + 1 < mBook.getNumberOfPages()) {
                        ++next;
                    }
                }

                if (next + 1 == mBook.getNumberOfPages()) {
                    return;
                }

                if (mBook.getLocationOfPageAtIndex(next + 1) > mSelectionRange.getMax() + 1) {
                    return;
                }
            }

            this.moveToRightPageAnimated(true);
            mSelectionPageTurnLocked = true;
        }

        // Vertical counterpart of the left-edge check, moving up; here a page that starts exactly
        // at the selection's start also blocks the turn.
        if (this.isVerticalDirection() == true && point.y < this.getPageTurnThresholdForSelection(true)) {
            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
                if (mBook.getLocationOfPageAtIndex(mCurrentPage + mFirstPage) <= mSelectionRange.location) {
                    return;
                }
            }

            this.moveToUpperPageAnimated(true);
            mSelectionPageTurnLocked = true;
        }

        // Vertical counterpart of the right-edge check, moving down, with a bound that is not
        // inclusive of the selection's end plus one.
        if (this.isVerticalDirection() == true && point.y >= this.getBounds().height - this.getPageTurnThresholdForSelection(true)) {
            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
                int next = mCurrentPage + mFirstPage;
                if (this.isTwoSided() == true) {
                    if (next + 1 < mBook.getNumberOfPages()) {
                        ++next;
                    }
                }

                if (next + 1 == mBook.getNumberOfPages()) {
                    return;
                }

                if (mBook.getLocationOfPageAtIndex(next + 1) >= mSelectionRange.getMax()) {
                    return;
                }
            }

            this.moveToLowerPageAnimated(true);
            mSelectionPageTurnLocked = true;
        }

        if (mSelectionPageTurnLocked == true) {
            // updateMagnifyingGlass restores full alpha on the next successful move, so the
            // dimming lasts only while no text is under the finger.
            mMagnifyingGlassView.setAlpha(0.2f);
            mRetryPageTurnHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retrySelectionPageTurn();
                }
            }, 1500);
        }
    }

    /**
     * Clears the lock and tests the last recorded point again, which allows repeated turns while
     * the finger rests at the edge.
     */
    protected void retrySelectionPageTurn() {
        mSelectionPageTurnLocked = false;
        this.trySelectionPageTurn();
    }

    /**
     * Maps a view point to the word under it, using the same spread logic as
     * updateSelectionAtPoint. It shifts point.x in place for the right half, so callers pass
     * copies. Returns (-1,0) when no text location is found.
     */
    protected NSRange getWordRangeForPoint(Point point) {
        int index = mCurrentPage + mFirstPage;

        if (this.isTwoSided() == true) {
            index = index - (index % 2) + ((this.isReverseDirection() == true) ? 1 : 0);

            if (point.x > getBounds().width / 2.0f) {
                point.x = point.x - getBounds().width / 2.0f;
                index = (this.isReverseDirection() == true) ? index - 1 : index + 1;
            }
        }

        if (index == BaseKit.NotFound) {
            return new NSRange(-1, 0);
        }

        long location = mBook.queryLocationWithPointAtPage(point, index);
        if (location == BaseKit.NotFound) {
            return new NSRange(-1, 0);
        }

        return this.getWordRangeForLocation(location, true, index);
    }

    /**
     * When the location itself has no word and neighbor is true, tries one location before and
     * then one after. A miss returns (-1,0), whose zero length callers treat as no word.
     */
    protected NSRange getWordRangeForLocation(long location, boolean neighbor, int pageIndex) {
        NSRange range = mBook.getWordRangeForLocation(location, pageIndex);
        if (range.length > 0) return range;

        if (neighbor == true) {
            range = mBook.getWordRangeForLocation(location - 1, pageIndex);
            if (range.length > 0) return range;

            range = mBook.getWordRangeForLocation(location + 1, pageIndex);
            if (range.length > 0) return range;
        }

        return new NSRange(-1, 0);
    }

    /**
     * The touch point is taken in the page view's own coordinates, and rectangles are queried with
     * that view's book index, so both are in the same page space.
     */
    protected boolean isTouchInSelectionRange(MotionEvent event) {
        PapyrusPageView pageView = this.getPageViewFromTouch(event);
        Point point = UIView.getLocationInView(event, pageView);

        for (Rect rect : NSArray.safeArray(
            mBook.queryRectsForRange(mSelectionRange, pageView.getIndex()))) {
            if (rect.contains(point) == true) return true;
        }

        return false;
    }

    // ===========================================================================================
    // Memos & Highlights Implementations
    // ===========================================================================================
    protected boolean isTouchInHighlights(MotionEvent event) {
        ArrayList<PapyrusHighlight> highlights = this.queryHighlightsWithTouch(event);
        return (highlights != null && highlights.size() > 0) ? true : false;
    }

    /**
     * Returns null when the touch is over no text location, and otherwise the book's highlights
     * containing that location.
     */
    protected ArrayList<PapyrusHighlight> queryHighlightsWithTouch(MotionEvent event) {
        PapyrusPageView pageView = this.getPageViewFromTouch(event);
        Point point = UIView.getLocationInView(event, pageView);
        long location = mBook.queryLocationWithPointAtPage(point, pageView.getIndex());

        if (location != BaseKit.NotFound) {
            return mBook.getHighlightsThatContainLocation(location);
        }

        return null;
    }

    // ===========================================================================================
    // Local Implementations
    // ===========================================================================================
    protected String queryStyleForPropertyWithTouch(String property, MotionEvent event) {
        PapyrusPageView pageView = this.getPageViewFromTouch(event);
        Point point = UIView.getLocationInView(event, pageView);

        return mBook.getStyleForPropertyAtPage(property, point, pageView.getIndex());
    }

    /**
     * Returns the all-zero rectangle when the touch is over no text.
     */
    protected Rect queryRectWithTouch(MotionEvent event) {
        PapyrusPageView pageView = this.getPageViewFromTouch(event);
        Point point = UIView.getLocationInView(event, pageView);
        long location = mBook.queryLocationWithPointAtPage(point, pageView.getIndex());

        if (location != BaseKit.NotFound) {
            return mBook.queryRectForLocation(location, pageView.getIndex());
        }

        return new Rect(0.0f, 0.0f, 0.0f, 0.0f);
    }

    // ===========================================================================================
    // Magnifying Glass Implementations
    // ===========================================================================================
    protected void presentMagnifyingGlass() {
        mMagnifyingGlassView = new PapyrusMagnifyingGlassView(getContext(), this);
        this.addView(mMagnifyingGlassView);
    }

    protected void dismissMagnifyingGlass() {
        mMagnifyingGlassView.removeFromSuperview();
        mMagnifyingGlassView = null;
    }

    /**
     * Chooses where the glass samples the page and where it is drawn, based on the text at the
     * grip or finger. In horizontal text it centers on the line's middle and samples at the line's
     * bottom. In vertical writing it uses a tall shape centered on the glyph column. Returns early
     * with the glass unchanged when no rectangle is found.
     */
    protected void updateMagnifyingGlass() {
        int pageIndex = mCurrentPage + mFirstPage;

        PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape shape = PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape.HORIZONTAL_RECT;
        Point bookPoint = new Point(mSelectionPoint.x, mSelectionPoint.y);
        Point viewPoint = new Point(0.0f, 0.0f);
        float contentHeight;

        if (this.isTwoSided() == true) {
            pageIndex = pageIndex - (pageIndex % 2) + ((this.isReverseDirection() == true) ? 1 : 0);

            if (bookPoint.x > getBounds().width / 2.0f) {
                bookPoint.x = bookPoint.x - getBounds().width / 2.0f;
            }
        }

        long location = this.getGripLocationAtPoint(bookPoint, pageIndex);
        Rect rect = mBook.queryRectForLocation(location, pageIndex);
        if (rect.equals(new Rect(0.0f, 0.0f, 0.0f, 0.0f)) == true) return;

        if (mBook.pageAtIndexUsesVerticalWritingAtLocation(pageIndex, location) == true) {
            shape = PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape.VERTICAL_RECT;
            viewPoint.x = rect.getMidX();
            viewPoint.y = bookPoint.y;
            bookPoint.x = rect.getMinX();
            bookPoint.y = bookPoint.y;
            contentHeight = rect.width;
        } else {
            shape = PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape.HORIZONTAL_RECT;
            viewPoint.x = bookPoint.x;
            viewPoint.y = rect.getMidY();
            bookPoint.x = bookPoint.x;
            bookPoint.y = rect.getMaxY();
            contentHeight = rect.height;
        }

        float viewScale = 22.0f / contentHeight;

        // Both points were computed in page space, so on the right half of a spread they are moved
        // back by half the width into view coordinates.
        if (this.isTwoSided() == true) {
            if (mSelectionPoint.x > getBounds().width / 2.0f) {
                viewPoint.x += getBounds().width / 2.0f;
                bookPoint.x += getBounds().width / 2.0f;
            }
        }

        // Undoes the 0.2 dimming set by trySelectionPageTurn once text is found again; a fully
        // hidden glass (alpha 0) is left alone.
        if (mMagnifyingGlassView.getAlpha() > 0.0f && mMagnifyingGlassView.getAlpha() < 1.0f) {
            mMagnifyingGlassView.setAlpha(1.0f);
        }

        mMagnifyingGlassView.updateWithViewPoint(viewPoint, bookPoint, viewScale, shape);
    }

    /**
     * While a grip is dragged the glass shows the text at that grip's end of the range rather than
     * at the finger.
     */
    protected long getGripLocationAtPoint(Point point, int pageIndex) {
        if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
            return mSelectionRange.location;
        } else if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
            return mSelectionRange.getMax();
        } else {
            return mBook.queryLocationWithPointAtPage(point, pageIndex);
        }
    }

    // ===========================================================================================
    // Links & Buttons Implementations
    // ===========================================================================================
    protected void highlightLinkInPageView(PapyrusPageView pageView) {
        String color = mBook.getValueForProperty("active-color", mClickedStyle);
        if (color == null) {
            color = "#ddd";
        }

        mBook.setValueForProperty(color, "highlight-color", mClickedStyle);
        pageView.redrawContent();
    }

    /**
     * Restores the saved highlight-color or removes the property when there was none, then ends
     * the pending tap by clearing mClickedStyle.
     */
    protected void clearHighlightForLinkInPageView(PapyrusPageView pageView) {
        if (mClickedHighlightColor != null) {
            mBook.setValueForProperty(mClickedHighlightColor, "highlight-color", mClickedStyle);
            mClickedHighlightColor = null;
        } else {
            mBook.removeProperty("highlight-color", mClickedStyle);
        }

        mClickedStyle = null;
        pageView.redrawContent();
    }

    /**
     * Calls a named public no-argument PapyrusPageView method on page views near the current page.
     * It walks down from the current page and stops at the first empty slot, then walks up from
     * the next page and stops the same way. With the current page 5 and views loaded for 3 to 7,
     * the order is 5, 4, 3, 6, 7.
     */
    protected void performMethodForAllPageViews(String methodName) {
        try {
            Method method = PapyrusPageView.class.getMethod(methodName);

            for (int index = mCurrentPage + 1; index > 0; index--) {
                PapyrusPageView pageView = this.getPageViewAtIndex(index - 1);
                if (pageView == null) break;

                method.invoke(pageView);
            }

            for (int index = mCurrentPage; ++index < this.getNumberOfPages(); ) {
                PapyrusPageView pageView = this.getPageViewAtIndex(index);
                if (pageView == null) return;

                method.invoke(pageView);
            }
        } catch (Exception e) {

        }
    }

    /**
     * For "action" the action name comes from the style, with parameters holding the page and
     * style. For "link" the action is "link", with a parameter map holding only the url. Both
     * report the rectangle under the touch; other property names do nothing.
     */
    protected void performActionForProperty(String property, String style, MotionEvent event) {
        PapyrusActionParams parameters;
        String action;

        if (property.equals("action")) {
            PapyrusPageView pageView = this.getPageViewFromTouch(event);
            action = mBook.getValueForProperty("action", style);

            PapyrusPage page = mBook.getPageAtIndex(pageView.getIndex());
            parameters = new PapyrusPageActionParams(page, style);

            PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
            actionDispatcher.setView(pageView);
            actionDispatcher.setRect(queryRectWithTouch(event));

            this.didFireAction(action, actionDispatcher, parameters);
        } else if (property.equals("link")) {
            PapyrusPageView pageView = this.getPageViewFromTouch(event);
            final String url = mBook.getValueForProperty("link", style);

            HashMap<String, Object> params = new HashMap<String, Object>() {{
                put("url", url);
            }};

            parameters = new PapyrusDataActionParams(params);

            PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
            actionDispatcher.setView(pageView);
            actionDispatcher.setRect(queryRectWithTouch(event));

            this.didFireAction("link", actionDispatcher, parameters);
        }
    }

    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher,
    PapyrusActionParams parameters) {
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidFireAction(this, action, actionDispatcher, parameters);
        }
    }

    /**
     * Fires only when the button has an action property. Each entry of the object's "params"
     * property is copied onto the parameters and cast to String, so non-string values there throw
     * ClassCastException. The reported rectangle is the button frame converted from its parent
     * into page view coordinates.
     */
    protected void didPressButtonInPageView(PapyrusButton button,
    PapyrusObject object, PapyrusPageView pageView) {
        String action = button.valueForProperty("action", null);

        if (action != null) {
            PapyrusObjectActionParams parameters = new PapyrusObjectActionParams(button.getObject());

            HashMap<String, Object> params = parameters.paramsForProperty("params");

            for (String key : params.keySet()) {
                parameters.setValueForProperty(key, (String) params.get(key));
            }

            PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
            actionDispatcher.setView(pageView);
            actionDispatcher.setRect(UIView.convertRect(button.getFrame(),
                (View) button.getParent(), pageView));

            this.didFireAction(action, actionDispatcher, parameters);
        }
    }

    /**
     * Same action firing as for buttons. The input mark is updated with the paired objects whether
     * or not an action exists.
     */
    protected void didPressCheckBoxInPageView(PapyrusCheckBox checkBox,
    ArrayList<PapyrusObject> pairs, PapyrusPageView pageView) {
        String action = checkBox.valueForProperty("action", null);

        if (action != null) {
            PapyrusObjectActionParams parameters = new PapyrusObjectActionParams(checkBox.getObject());

            HashMap<String, Object> params = parameters.paramsForProperty("params");

            for (String key : params.keySet()) {
                parameters.setValueForProperty(key, (String) params.get(key));
            }

            PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
            actionDispatcher.setView(pageView);
            actionDispatcher.setRect(UIView.convertRect(checkBox.getFrame(),
                (View) checkBox.getParent(), pageView));

            this.didFireAction(action, actionDispatcher, parameters);
        }

        mBook.updateInputMarkForObject(checkBox.getObject(), pairs);
    }

    /**
     * Records the changed control's state with a one-element list holding the given object.
     */
    protected void didChangeStateForControlInPageView(PapyrusInputControl control, PapyrusObject object,
    PapyrusPageView pageView) {
        mBook.updateInputMarkForObject(control.getObject(),
            NSArray.getArrayWithObjects(object));
    }

    /**
     * Builds a new highlight for the range with the most recent color, a preview text and the note
     * text of marks that already intersect the range. Callers remove those marks afterwards, so an
     * existing memo carries over to the new highlight.
     */
    protected PapyrusHighlight getHighlightForSelectionRange(NSRange range) {
        PapyrusHighlight highlight = new PapyrusHighlight();

        int colorIndex = mBook.getRecentHighlightColorIndex();
        String previewText = mBook.getPreviewTextForRange(range);
        String noteText = mBook.getNoteTextIntersectWithRange(range);

        highlight.setLocation(range.location);
        highlight.setLength(range.length);
        highlight.setVolume(mBook.getVolume());
        highlight.setMarkedTime(new Date());
        highlight.setColorIndex(colorIndex);
        highlight.setNoteText(noteText);
        highlight.setPreviewText(previewText);
        highlight.setSource("local");

        return highlight;
    }

    /**
     * Trims the text and cuts it to 400 characters plus "...", so 450 characters become 403. The
     * result is formatted with the author and title, and the note is appended when it is not
     * empty. Each format string is a localized resource with a built-in default, and arguments go
     * in the order text, author, title, note.
     */
    protected String getShareTextForBookText(String text, String noteText) {
        text = text.trim();

        if (text.length() > 400) {
            text = String.format("%s...", text.substring(0, 400));
        }

        if (noteText != null && noteText.length() > 0) {
            return String.format(BKResources.getLocalizedString(
                R.string.msg_share_001, "“%s”\n\n- %s,『%s』에서\n\n%s"),
                    text, mBook.getAuthor(), mBook.getTitle(), noteText);
        } else {
            return String.format(BKResources.getLocalizedString(
                R.string.msg_share_002, "“%s”\n\n- %s,『%s』에서"),
                    text, mBook.getAuthor(), mBook.getTitle());
        }
    }

    /**
     * Checks in order: the delegate's veto, the frozen state, then whether the touch landed inside
     * a footnote view, which handles its own touches.
     */
    protected boolean shouldReceiveTouch(MotionEvent event) {
        if (this.getDelegate() != null) {
            if (this.getDelegate().bookViewShouldReceiveTouch(this, event) == false) {
                return false;
            }
        }

        if (this.isFrozen() == true) {
            return false;
        }

        if (this.getFootnoteViewFromTouch(event) != null) {
            return false;
        }

        return true;
    }

    // ===========================================================================================
    // Protected Implementations
    // ===========================================================================================
    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer recognizer, MotionEvent event) {
        PapyrusObjectView objectView = this.getObjectViewFromTouch(event);
        if (objectView != null) {
            if (objectView.gestureRecognizerShouldReceiveTouch(recognizer, event)) {
                return false;
            }
        }

        return this.shouldReceiveTouch(event);
    }

    /**
     * Returns the view page under the touch in view page indexes. Forward two-sided with
     * mCurrentPage 3 gives 2 on the left half and 3 on the right; reverse gives 3 on the left and
     * 2 on the right.
     */
    protected PapyrusPageView getPageViewFromTouch(MotionEvent event) {
        Point point = UIView.getLocationInView(event, this);
        int pageIndex = mCurrentPage;

        if (this.isTwoSided() == true) {
            pageIndex = pageIndex - (pageIndex % 2) + ((this.isReverseDirection() == true) ? 1 : 0);

            if (point.x > this.getBounds().width / 2) {
                pageIndex = (this.isReverseDirection() == true) ? pageIndex - 1 : pageIndex + 1;
            }
        }

        return this.getPageViewAtIndex(pageIndex);
    }

    /**
     * Walks up from the hit view and stops at this view, so the innermost PapyrusObjectView wins
     * and views outside this book view are never returned.
     */
    protected PapyrusObjectView getObjectViewFromTouch(MotionEvent event) {
        View view = UIView.getViewForTouchEvent(event);

        while (view != null) {
            if (view == this) break;

            if (view instanceof PapyrusObjectView) {
                return (PapyrusObjectView) view;
            }

            view = (View) view.getParent();
        }

        return null;
    }

    protected PapyrusFootnoteView getFootnoteViewFromTouch(MotionEvent event) {
        View view = UIView.getViewForTouchEvent(event);

        while (view != null) {
            if (view == this) break;

            if (view instanceof PapyrusFootnoteView) {
                return (PapyrusFootnoteView) view;
            }

            view = (View) view.getParent();
        }

        return null;
    }

    /**
     * The edge band for automatic selection page turns equals the page margin: right margin
     * horizontally, bottom margin vertically.
     */
    protected float getPageTurnThresholdForSelection(boolean vertical) {
        if (vertical == true) {
            return mBook.getPageMargin().bottom;
        } else {
            return mBook.getPageMargin().right;
        }
    }

    // ===========================================================================================
    // Touch Implementations
    // ===========================================================================================
    protected boolean didBeginTouch(MotionEvent event, Point point, PapyrusPageView pageView) {
        // A copy is passed because the grip hit test may change x, and point is still needed for
        // beginSelectionAtPoint.
        if (this.canAdjustSelectionAtPoint(new Point(point.x, point.y)) == true) {
            this.beginSelectionAtPoint(point);
            this.disableGestureRecognizer();
            return true;
        }

        if (this.hasVisibleSelection() == true) {
            this.disableGestureRecognizer();
            return true;
        }

        String[] properties = { "action", "link" };

        for (int index = 0; index < properties.length; index++) {
            // "action" is tried before "link", so a style with both fires its action. Each miss
            // writes null, so mClickedStyle is null when neither is found.
            mClickedStyle = this.queryStyleForPropertyWithTouch(properties[index], event);
            if (mClickedStyle != null) {
                mClickedHighlightColor = mBook.getValueForProperty("highlight-color", mClickedStyle);
                this.highlightLinkInPageView(pageView);
                this.disableGestureRecognizer();
                return true;
            }
        }

        if (this.isTouchInHighlights(event) == true) {
            this.disableGestureRecognizer();
            mTouchingHighlight = true;
            return true;
        }

        return false;
    }

    /**
     * Only a running selection uses move events; otherwise they go to the base view.
     */
    protected boolean didMoveTouch(MotionEvent event, Point point, PapyrusPageView pageView) {
        if (this.isSelecting() == true) {
            this.updateSelectionAtPoint(point);
            return true;
        }

        return false;
    }

    /**
     * Finishes the path chosen in didBeginTouch. A tap outside a visible selection clears it,
     * while a tap inside keeps it and its menu. An open menu without a visible selection is
     * closed. A pending link fires only if the lift point still lies on the same style. A
     * highlight tap selects the first highlight at the lift point and opens the menu for it.
     */
    protected boolean didEndTouch(MotionEvent event, Point point, PapyrusPageView pageView) {
        if (this.isSelecting() == true) {
            this.endSelection();
            this.enableGestureRecognizer();
            return true;
        }

        if (this.hasVisibleSelection() == true) {
            if (this.isTouchInSelectionRange(event) == false) {
                if (mSelectionMenu != null) {
                    this.dismissSelectionMenu();
                }
                this.clearSelection();
                mCurrentHighlight = null;
            }

            this.enableGestureRecognizer();
            return true;
        }

        if (mSelectionMenu != null) {
            this.dismissSelectionMenu();
            this.clearSelection();
            this.enableGestureRecognizer();
            mCurrentHighlight = null;
            return true;
        }

        if (mClickedStyle != null) {
            String[] properties = { "action", "link" };

            for (int index = 0; index < properties.length; index++) {
                String property = properties[index];
                String style = this.queryStyleForPropertyWithTouch(property, event);
                if (style != null) {
                    if (style.equals(mClickedStyle) == true) {
                        this.performActionForProperty(property, style, event);
                    }
                }
            }

            this.clearHighlightForLinkInPageView(pageView);
            this.enableGestureRecognizer();
            return true;
        }

        if (mTouchingHighlight == true) {
            ArrayList<PapyrusHighlight> highlights = this.queryHighlightsWithTouch(event);
            if (highlights != null && highlights.size() > 0) {
                mCurrentHighlight = highlights.get(0);
                this.setSelectionRange(mCurrentHighlight.getRange());
                this.presentSelectionMenu();

                if (this.getDelegate() != null) {
                    this.getDelegate().bookViewDidClickHighlight(this, mCurrentHighlight);
                }
            }

            this.enableGestureRecognizer();
            mTouchingHighlight = false;
            return true;
        }

        return false;
    }

    /**
     * Same cleanup as didEndTouch without firing any action or opening a menu. A visible selection
     * is kept as it is.
     */
    protected boolean didCancelTouch(MotionEvent event, Point point, PapyrusPageView pageView) {
        if (this.isSelecting() == true) {
            this.endSelection();
            this.enableGestureRecognizer();
            return true;
        }

        if (this.hasVisibleSelection() == true) {
            this.enableGestureRecognizer();
            return true;
        }

        if (mSelectionMenu != null) {
            this.dismissSelectionMenu();
            this.clearSelection();
            this.enableGestureRecognizer();
            mCurrentHighlight = null;
            return true;
        }

        if (mClickedStyle != null) {
            this.clearHighlightForLinkInPageView(pageView);
            this.enableGestureRecognizer();
            return true;
        }

        if (mTouchingHighlight == true) {
            this.enableGestureRecognizer();
            mTouchingHighlight = false;
            return true;
        }

        return false;
    }

    // ===========================================================================================
    // Touch Event
    // ===========================================================================================
    @Override
    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        Point point = gestureRecognizer.getLocationInView(this);

        if (mBookmarkArea.contains(point) == true) {
            if (this.getDelegate() != null) {
                this.getDelegate().bookViewDidClickBookmarkView(this);
            }
            return;
        }

        super.didTapWithGestureRecognizer(gestureRecognizer);
    }

    /**
     * Starts a selection only when the long press begins and no selection gesture is running.
     * Later moves and the release arrive through touchesMoved and touchesEnded, which route to the
     * selection code because isSelecting is then true.
     */
    public void didLongPressWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        if (gestureRecognizer.getState() == UIGestureRecognizer.State.Begin) {
            if (this.isSelecting() == false) {
                if (this.beginSelectionAtPoint(gestureRecognizer.getLocationInView(this))) {
                    this.disableGestureRecognizer();
                }
            }
        }
    }

    /**
     * Touches with no page view under them, or refused by shouldReceiveTouch, go straight to the
     * base view; consumed touches never reach it.
     */
    @Override
    public void touchesBegan(MotionEvent event) {
        Point point = UIView.getLocationInView(event, this);
        PapyrusPageView pageView = this.getPageViewFromTouch(event);

        if (pageView != null && this.shouldReceiveTouch(event) == true) {
            if (this.didBeginTouch(event, point, pageView) == true) {
                return;
            }
        }

        super.touchesBegan(event);
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        Point point = UIView.getLocationInView(event, this);
        PapyrusPageView pageView = this.getPageViewFromTouch(event);

        if (pageView != null && this.shouldReceiveTouch(event) == true) {
            if (this.didMoveTouch(event, point, pageView) == true) {
                return;
            }
        }

        super.touchesMoved(event);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        Point point = UIView.getLocationInView(event, this);
        PapyrusPageView pageView = this.getPageViewFromTouch(event);

        if (pageView != null && this.shouldReceiveTouch(event) == true) {
            if (this.didEndTouch(event, point, pageView) == true) {
                return;
            }
        }

        super.touchesEnded(event);
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        Point point = UIView.getLocationInView(event, this);
        PapyrusPageView pageView = this.getPageViewFromTouch(event);

        if (pageView != null && this.shouldReceiveTouch(event) == true) {
            if (this.didCancelTouch(event, point, pageView) == true) {
                return;
            }
        }

        super.touchesCancelled(event);
    }

    // ===========================================================================================
    // Callbacks from PapyrusPageViewDelegate
    // ===========================================================================================
    @Override
    public PapyrusObjectView pageViewCreateViewForObject(PapyrusPageView pageView,
    PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView objectView = null;

        if (this.getDelegate() != null) {
            objectView = this.getDelegate().bookViewCreateViewForObject(
                this, object, objectHelper);
        }

        if (objectView == null) {
            objectView = pageView.createViewForStockObject(
                object, this, objectHelper);
        }

        return objectView;
    }

    @Override
    public void pageViewDidPressButton(PapyrusPageView pageView,
    PapyrusButton button, PapyrusObject object) {
        this.didPressButtonInPageView(button, object, pageView);
    }

    @Override
    public void pageViewDidPressCheckBox(PapyrusPageView pageView,
    PapyrusCheckBox checkBox, ArrayList<PapyrusObject> pairs) {
        this.didPressCheckBoxInPageView(checkBox, pairs, pageView);
    }

    @Override
    public void pageViewDidChangeStateForControl(PapyrusPageView pageView,
    PapyrusInputControl control, PapyrusObject object) {
        this.didChangeStateForControlInPageView(control, object, pageView);
    }

    @Override
    public void pageViewDidPressMemoButton(PapyrusPageView pageView,
    View button, PapyrusHighlight highlight) {
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidRequestToPresentMemoViewWithHighlight(this, highlight);
        }
    }

    /**
     * Without a delegate there are no extra selection ranges to draw, and the range lookup returns
     * an empty NSRange.
     */
    @Override
    public int getNumberOfSelectionRangesInPageView(PapyrusPageView pageView) {
        if (this.getDelegate() != null) {
            return this.getDelegate().getNumberOfSelectionRangesInBookView(this);
        }

        return 0;
    }

    @Override
    public NSRange pageViewGetSelectionRangeAtIndex(PapyrusPageView pageView, int index) {
        if (this.getDelegate() != null) {
            return this.getDelegate().bookViewGetSelectionRangeAtIndex(this, index);
        }

        return new NSRange();
    }

    /**
     * Null until the first section is hidden.
     */
    @Override
    public Set<String> getIdentifiersForHiddenSectionsInPageView(PapyrusPageView pageView) {
        return mHiddenSectionIdentifiers;
    }

    // ===========================================================================================
    // Callbacks from PapyrusObjectViewDelegate
    // ===========================================================================================
    @Override
    public UIViewController getRootViewControllerForObjectView(PapyrusObjectView objectView) {
        return UIViewController.getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView) {
        return mBook.getResourceLoader();
    }

    @Override
    public PapyrusFontLoader getFontLoaderForObjectView(PapyrusObjectView objectView) {
        return mBook.getFontLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView) {
        return this.getInputHandler();
    }

    @Override
    public boolean objectViewIsInLandscape(PapyrusObjectView objectView) {
        return mBook.isLandscape();
    }

    @Override
    public boolean needsBackgroundLoadingForObjectView(PapyrusObjectView objectView) {
        // A section is part of its page and is laid out with it.
        return false;
    }

    @Override
    public int getCurrentPageForObjectView(PapyrusObjectView objectView) {
        return this.getCurrentPage();
    }

    /**
     * No environment map and no script context are supplied; both callbacks return null.
     */
    @Override
    public HashMap<String, String> getEnvironmentForObjectView(PapyrusObjectView objectView) {
        return null;
    }

    @Override
    public BKScriptContext getScriptContextForObjectView(PapyrusObjectView objectView) {
        return null;
    }

    @Override
    public void objectViewAddOperation(PapyrusObjectView objectView, java.lang.Runnable operation) {
        this.getDelegate().bookViewAddOperation(this, operation);
    }

    /**
     * Returns null for every object.
     */
    @Override
    public PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject object,
    PapyrusObjectHelper objectHelper, PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * The section is loaded from this view's book into the scroll view that asked.
     */
    @Override
    public void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView,
    String identifier, PapyrusSbmlScrollView sbmlScrollView) {
        sbmlScrollView.loadSectionForIdentifier(identifier, mBook);
    }

    @Override
    public PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView_,
    String identifier) {
        return this.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String group) {
        return this.getObjectViewsForGroup(group);
    }

    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String owner) {
        return this.getObjectViewsForOwner(owner);
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView_,
    String identifier) {
        return mBook.getInputMarkForIdentifier(identifier);
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView,
    PapyrusObject object) {
        return mBook.getInputMarkForObject(object);
    }

    @Override
    public void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        this.showSectionForIdentifier(identifier);
    }

    @Override
    public void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        this.hideSectionForIdentifier(identifier);
    }

    /**
     * The object view's owner is cast to PapyrusPageView, and the object view's frame is the
     * reported rectangle.
     */
    @Override
    public void objectViewDidFireAction(PapyrusObjectView objectView, String action,
    PapyrusActionParams parameters) {
        PapyrusPageView ownerPageView = (PapyrusPageView) objectView.getOwner();

        PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
        actionDispatcher.setView(ownerPageView);
        actionDispatcher.setRect(objectView.getFrame());

        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidFireAction(this, action, actionDispatcher, parameters);
        }
    }

    /**
     * Object view controls reuse the page-level handlers, with the object view's owner as the page
     * view.
     */
    @Override
    public void objectViewDidPressButton(PapyrusObjectView objectView,
    PapyrusButton button, PapyrusObject object) {
        this.didPressButtonInPageView(button, object,
            (PapyrusPageView) objectView.getOwner());
    }

    @Override
    public void objectViewDidPressCheckBox(PapyrusObjectView objectView,
    PapyrusCheckBox checkBox, ArrayList<PapyrusObject> pairs) {
        this.didPressCheckBoxInPageView(checkBox, pairs,
            (PapyrusPageView) objectView.getOwner());
    }

    @Override
    public void objectViewDidChangeStateForControl(PapyrusObjectView objectView,
    PapyrusInputControl control, PapyrusObject pair) {
        this.didChangeStateForControlInPageView(control, pair,
            (PapyrusPageView) objectView.getOwner());
    }

    /**
     * The property and the asking object view are not consulted. The answer is the side modifier
     * of the page view last set up by updateViewForPageAtIndex.
     */
    @Override
    public String objectViewGetModifierForProperty(PapyrusObjectView objectView, String property) {
        return mBook.getSideModifierForPageAtIndex(
            mLoadingPageView.getIndex());
    }

    /**
     * Routed through this view's tap handler so bookmark taps and the base tap behavior also apply
     * to taps inside object views.
     */
    @Override
    public void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView,
    UIGestureRecognizer gestureRecognizer) {
        this.didTapWithGestureRecognizer(gestureRecognizer);
    }

    /**
     * Page turning is paused while an object view scrolls. Both scroll callbacks skip the change
     * when frozen, so the end of a scroll cannot re-enable turning that setFrozen disabled.
     */
    @Override
    public void objectViewWillBeginScrolling(PapyrusObjectView objectView) {
        if (mFrozen == false) {
            this.setTurnEnabled(false);
        }
    }

    @Override
    public void objectViewDidEndScrolling(PapyrusObjectView objectView) {
        if (mFrozen == false) {
            this.setTurnEnabled(true);
        }
    }

    /**
     * At most one object view may be maximized at a time. The flag is set after the delegate is
     * told and cleared on restore.
     */
    @Override
    public boolean objectViewCanMaximizeContent(PapyrusObjectView objectView) {
        return (mObjectMaximized == false) ? true : false;
    }

    @Override
    public void objectViewWillMaximizeContent(PapyrusObjectView objectView) {
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewObjectViewWillMaximizeContent(this, objectView);
        }

        mObjectMaximized = true;
    }

    @Override
    public void objectViewDidRestoreContent(PapyrusObjectView objectView) {
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewObjectViewDidRestoreContent(this, objectView);
        }

        mObjectMaximized = false;
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForObjectView(PapyrusObjectView objectView) {
        if (this.getDelegate() != null) {
            return this.getDelegate().getWebProcessPoolForBookView(this);
        }

        return null;
    }

    /**
     * These object view requests are accepted and have no effect in this view.
     */
    @Override
    public void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView,
    UIGestureRecognizer gestureRecognizer) {

    }

    @Override
    public void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView) {

    }

    @Override
    public void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message) {

    }

    @Override
    public void objectViewDidRequestToSaveState(PapyrusObjectView objectView) {

    }

    @Override
    public void objectViewDidRequestToRestoreState(PapyrusObjectView objectView) {

    }

    /**
     * No media relay server or sound is provided; both lookups return null.
     */
    @Override
    public PapyrusMediaRelayServer objectViewGetMediaRelayServerForBasePath(PapyrusObjectView objectView, String basePath) {
        return null;
    }

    @Override
    public Number objectViewGetSoundWithURL(PapyrusObjectView objectView, Uri soundURL) {
        return null;
    }

    @Override
    public void objectViewPlaySound(PapyrusObjectView objectView, Number soundId) {

    }

    @Override
    public void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView) {

    }

    @Override
    public void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String source, String name) {

    }

    @Override
    public void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String source, HashMap<String, Object> params) {

    }

    // ===========================================================================================
    // Callbacks from PapyrusInputHandlerDelegate
    // ===========================================================================================
    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler inputHandler_,
    String groupName) {
        return this.getObjectsForGroup(groupName);
    }

    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler inputHandler,
    String comparePair) {
        return this.getObjectsForPair(comparePair);
    }

    @Override
    public void inputHandlerDidPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> pairs) {

    }

    @Override
    public void inputHandlerDidFailToPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> pairs) {

    }

    @Override
    public void inputHandlerDidAnswerForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> pairs, boolean correct) {

    }

    // ===========================================================================================
    // Callbacks from PapyrusSelectionMenuDelegate
    // ===========================================================================================
    @Override
    public void selectionMenuDidPressHighlightButton(PapyrusSelectionMenu selectionMenu,
    UIButton highlightButton) {
        mCurrentHighlight = this.getHighlightForSelectionRange(mSelectionRange);

        mBook.removeHighlightsIntersectWithRange(mSelectionRange);
        mBook.addMark(mCurrentHighlight);

        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidAddHighlight(this, mCurrentHighlight);
        }

        this.redrawHighlights();
        this.dismissSelectionMenu();
        this.clearSelection();
        this.presentSelectionMenu();
    }

    @Override
    public void selectionMenuDidPressMemoButton(PapyrusSelectionMenu selectionMenu,
    UIButton memoButton) {
        // A new highlight is created when none is current or when live text is selected; tapping
        // the memo button on an existing highlight alone reuses that highlight.
        if (mCurrentHighlight == null || mSelectionRange.length > 0) {
            mCurrentHighlight = this.getHighlightForSelectionRange(mSelectionRange);
            mBook.removeHighlightsIntersectWithRange(mSelectionRange);
            mBook.addMark(mCurrentHighlight);

            this.redrawHighlights();

            if (mCurrentHighlight.getNoteText().length() == 0) {
                // first time to add a memo
                mHighlightingForMemo = true;
            }

            if (this.getDelegate() != null) {
                this.getDelegate().bookViewDidAddHighlight(this, mCurrentHighlight);
            }
        }

        // The delegate receives the highlight first, and the menu, selection and current highlight
        // are cleared afterwards.
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidRequestToPresentMemoViewWithHighlight(this, mCurrentHighlight);
        }

        this.dismissSelectionMenu();
        this.clearSelection();
        mCurrentHighlight = null;

    }

    @Override
    public void selectionMenuDidPressDictionaryButton(PapyrusSelectionMenu selectionMenu,
    UIButton dictionaryButton) {
        // With no live selection, as in highlight mode after clearSelection, the text comes from
        // the current highlight's range.
        String text = this.getSelectedText();
        if (text == null) {
            text = mBook.getTextInRange(mCurrentHighlight.getRange());
        }

        if (this.getDelegate() != null) {
            // The source tag "Dictionary" here and "Book" in the search handler tell the delegate
            // where to look the text up.
            this.getDelegate().bookViewDidSearchText(this, text, "Dictionary");
        }

        this.dismissSelectionMenu();
        this.clearSelection();
    }

    @Override
    public void selectionMenuDidPressSearchButton(PapyrusSelectionMenu selectionMenu,
    UIButton searchButton) {
        String text = this.getSelectedText();
        if (text == null) {
            text = mBook.getTextInRange(mCurrentHighlight.getRange());
        }

        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidSearchText(this, text, "Book");
        }

        this.dismissSelectionMenu();
        this.clearSelection();
    }

    @Override
    public void selectionMenuDidPressCopyButton(PapyrusSelectionMenu selectionMenu,
    UIButton copyButton) {
        String text = this.getSelectedText();
        if (text == null) {
            text = mBook.getTextInRange(mCurrentHighlight.getRange());
        }

        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidCopyText(this, text);
        }

        this.dismissSelectionMenu();
        this.clearSelection();
    }

    @Override
    public void selectionMenuDidPressShareButton(PapyrusSelectionMenu selectionMenu, UIButton shareButton) {
        String text = this.getSelectedText();
        if (text == null) {
            text = mBook.getTextInRange(mCurrentHighlight.getRange());
        }

        // The note text is included only when a current highlight exists.
        text = this.getShareTextForBookText(text,
            (mCurrentHighlight != null) ? mCurrentHighlight.getNoteText() : null);

        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidRequestToPresentShareViewWithText(this, text);
        }

        this.dismissSelectionMenu();
        this.clearSelection();
    }

    /**
     * A highlight without a memo is removed at once. One with a memo needs confirmation through a
     * prompt whose answer arrives in didClickButtonAtIndex; mCurrentHighlight is left set until
     * then, since that handler removes it.
     */
    @Override
    public void selectionMenuDidPressDeleteButton(PapyrusSelectionMenu selectionMenu, UIButton deleteButton) {
        PapyrusHighlight highlight = mCurrentHighlight;

        if (highlight.getNoteText().length() == 0) {
            mBook.removeMark(mCurrentHighlight);

            if (this.getDelegate() != null) {
                this.getDelegate().bookViewDidRemoveHighlight(this, highlight);
            }

            this.redrawHighlights();
            this.reloadMemoButtons();
            this.dismissSelectionMenu();
            this.clearSelection();

            mCurrentHighlight = null;
        } else {
            this.promptMessageWithNumber(REQUEST_ID_DELETE,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    BKResources.getLocalizedString(R.string.msg_book_001, "밑줄을 삭제하면 메모도 삭제됩니다."),
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                            BKResources.getLocalizedString(R.string.label_delete, "삭제"),
                                null);

            this.dismissSelectionMenu();
        }
    }

    /**
     * Changes only when the index differs. The highlight is marked as local, the book is flagged
     * as altered, and the color is stored as the recent one, which getHighlightForSelectionRange
     * reads for the next new highlight.
     */
    @Override
    public void selectionMenuDidChangeColorAtIndex(PapyrusSelectionMenu selectionMenu, int colorIndex) {
        if (mCurrentHighlight.getColorIndex() != colorIndex) {
            mCurrentHighlight.setColorIndex(colorIndex);
            mCurrentHighlight.setSource("local");

            mBook.setMarksAltered();
            mBook.setRecentHighlightColorIndex(colorIndex);

            this.redrawHighlights();

            if (this.getDelegate() != null) {
                this.getDelegate().bookViewDidChangeColorOfHighlight(this, mCurrentHighlight);
            }
        }
    }

    /**
     * Entering color mode clears the text selection so the highlight alone is drawn; leaving
     * restores the selection from the highlight's range.
     */
    @Override
    public void selectionMenuDidEnterColorMode(PapyrusSelectionMenu selectionMenu) {
        this.clearSelection();
    }

    @Override
    public void selectionMenuDidLeaveColorMode(PapyrusSelectionMenu selectionMenu) {
        this.setSelectionRange(mCurrentHighlight.getRange());
    }

    /**
     * For the delete prompt, button index 1 removes the highlight and its memo and any other index
     * leaves it. Every other request number goes to the base class.
     */
    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int requestId) {
        if (requestId == REQUEST_ID_DELETE) {
            if (buttonIndex == 1) {
                PapyrusHighlight highlight = mCurrentHighlight;

                mBook.removeMark(mCurrentHighlight);

                this.redrawHighlights();
                this.reloadMemoButtons();
                this.clearSelection();

                mCurrentHighlight = null;

                if (this.getDelegate() != null) {
                    this.getDelegate().bookViewDidRemoveHighlight(this, highlight);
                }
            }

            return;
        }

        super.didClickButtonAtIndex(buttonIndex, requestId);
    }

    /**
     * Keyboard height changes have no effect on this view.
     */
    public void applyKeyboardHeight(float height) {

    }

    public void resignKeyboardHeight() {

    }

    @Override
    public void release() {
        super.release();
    }

    // ===========================================================================================
    // Basic Definitions
    // ===========================================================================================
    public enum PapyrusBookViewTheme {
        WHITE,
        SEPIA,
        GRAY,
        PAPER,
        NIGHT,
        COMIC;

        public PapyrusPageView.PapyrusPageViewTheme toPageTheme() {
            return PapyrusPageView.PapyrusPageViewTheme.valueOf(this.toString());
        }
    }

    /**
     * setBookmarkVisible handles NONE and SLIDING explicitly; DISSOLVE takes its remaining branch
     * and fades alpha.
     */
    public enum PapyrusBookmarkAnimation {
        NONE,
        SLIDING,
        DISSOLVE
    }

    /**
     * NONE means idle. SELECTING_WORD grows from the anchor word, and the two ADJUSTING values
     * drag the begin or end grip of an existing selection.
     */
    public enum PapyrusBookViewSelectAction {
        NONE,
        SELECTING_WORD,
        ADJUSTING_BEGIN,
        ADJUSTING_END,
    }

    /*
     * Data source of the book view
     */
    public interface DataSource extends BKBookView.DataSource {

    }

    /*
     * Delegate with BookView.Delegate
     */
    public interface Delegate extends BKBookView.Delegate {
        /**
         * Most of these calls happen only when a delegate is set; the touch veto, for example, is
         * skipped when there is none.
         */
        boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event);
        void bookViewObjectViewWillMaximizeContent(PapyrusBookView bookView, PapyrusObjectView objectView);
        void bookViewObjectViewDidRestoreContent(PapyrusBookView bookView, PapyrusObjectView objectView);
        PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject object, PapyrusObjectHelper objectHelper);
        void bookViewDidFireAction(PapyrusBookView bookView, String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams parameters);
        void bookViewDidRequestToPresentMemoViewWithHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidSearchText(PapyrusBookView bookView, String text, String source);
        void bookViewDidCopyText(PapyrusBookView bookView, String text);
        void bookViewDidRequestToPresentShareViewWithText(PapyrusBookView bookView, String text);
        void bookViewDidAddHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidRemoveHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidChangeColorOfHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidClickHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidClickBookmarkView(PapyrusBookView bookView);
        void bookViewDidBeginSelection(PapyrusBookView bookView);
        void bookViewDidEndSelection(PapyrusBookView bookView);
        BKWebProcessPool getWebProcessPoolForBookView(PapyrusBookView bookView);
        void bookViewAddOperation(PapyrusBookView bookView, Runnable operation);
        int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView);
        NSRange bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int index);
    }
}
