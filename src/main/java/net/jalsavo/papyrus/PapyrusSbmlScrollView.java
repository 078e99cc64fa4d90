/*
 * Shows a PapyrusSbmlView's page inside a scroll view. The page is drawn lazily as stacked strips
 * ("rows") of image views, and only rows on screen are kept loaded. Each load call first gives the
 * sbml view this view's bounds as its page size, then sizes and positions the scroll content. When
 * the sbml view asks for a redraw, the page size is recomputed and the rows are rebuilt. Each
 * scroll loads and unloads rows, delays object activation until 200 ms after the last scroll, and
 * passes the offset to registered followers.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSbmlScrollView extends BKView implements PapyrusSbmlView.Renderer, PapyrusSbmlImageView.Renderer, UIScrollView.Delegate {
  protected PapyrusSbmlView mSbmlView;
  protected BKScrollView mScrollView;
  protected Size mPageSize;
  /**
   * When true, a load keeps the current scroll offset, clamped to the new content, instead of
   * returning to the origin.
   */
  private boolean mKeepsPositionWhenLoading;
  /**
   * Kept so that a delegate set before initSubviews creates mSbmlView can be handed to it there.
   */
  private PapyrusSbmlView.Delegate mDelegate;

  /**
   * Pool of image views taken off unloaded rows; loadRowAtIndex takes the last one before creating
   * a new view.
   */
  protected ArrayList<PapyrusSbmlImageView> mReusableViews;
  /**
   * One slot per page row, where null means the row is not loaded. The whole list stays null until
   * reloadData first builds it.
   */
  protected ArrayList<PapyrusSbmlImageView> mRowArray;
  /**
   * Row height in pixels, set only in initAttributes.
   */
  protected float mRowHeight;

  /**
   * Objects still waiting to be activated. Entries leave the queue once activated or resumed, so
   * later scrolls retry only the rest.
   */
  protected ArrayList<PapyrusObject> mObjectsToActivate;
  protected Handler mActivateHandler;

  /**
   * Object views whose followScrollOffset receives every scroll offset, in the order they were
   * added.
   */
  protected ArrayList<PapyrusObjectView> mScrollFollowers;

  public PapyrusSbmlScrollView(Context context) {
    super(context);
  }

  public PapyrusSbmlScrollView(Context context, Rect bounds) {
    super(context, bounds);
  }

  public PapyrusSbmlScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PapyrusSbmlScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onCreateView(AttributeSet attrs) {
    super.onCreateView(attrs);
    this.mActivateHandler = new Handler();
  }

  public void initAttributes() {
    super.initAttributes();
    this.mReusableViews = new ArrayList<>();
    this.mObjectsToActivate = new ArrayList<>();
    this.mScrollFollowers = new ArrayList<>();
    // The larger of the view's height and 100 dp; e.g. if the bounds are 600 px tall and 100 dp is
    // 300 px, rows are 600 px.
    this.mRowHeight = Math.max(this.getBounds().height, DisplayUtils.DP2PX(100.0f));
  }

  public void initSubviews() {
    super.initSubviews();
    this.mScrollView = new BKScrollView(this.getContext(), this.getBounds());
    this.mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
    this.mScrollView.setBackgroundColor(Color.TRANSPARENT);
    this.mScrollView.setDelegate(this);
    this.addView(this.mScrollView);
    // Starts zero-sized and not autoresizing; its page size is set on each load, and the scroll
    // view's content size is set separately.
    this.mSbmlView = new PapyrusSbmlView(this.getContext(), new Rect(0, 0, 0, 0));
    this.mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
    this.mSbmlView.setBackgroundColor(Color.TRANSPARENT);
    this.mSbmlView.setRenderer(this);
    // setDelegate can run before this view exists, storing only mDelegate, so the stored delegate
    // is applied here.
    if (this.mDelegate != null) {
      this.mSbmlView.setDelegate(this.mDelegate);
    }
    this.mScrollView.addView(this.mSbmlView);
  }

  protected void layoutSubviews() {
    super.layoutSubviews();
    // For fit-to-page content, the scroll content follows this view's size on every layout.
    if (this.mSbmlView.fitsToPage()) {
      this.mScrollView.setContentSize(this.getBounds().size());
    }
  }

  public Size getSizeThatFits() {
    Size sizeThatFits = this.mSbmlView.getSizeThatFits();
    // Clamps the content's natural size to this view's bounds; e.g. content 320x2000 in a 320x600
    // view gives 320x600.
    sizeThatFits.width = Math.min(sizeThatFits.width, this.getBounds().width);
    sizeThatFits.height = Math.min(sizeThatFits.height, this.getBounds().height);
    return sizeThatFits;
  }

  public void setKeepsPositionWhenLoading(boolean keepsPositionWhenLoading) {
    this.mKeepsPositionWhenLoading = keepsPositionWhenLoading;
  }

  public boolean keepsPositionWhenLoading() {
    return this.mKeepsPositionWhenLoading;
  }

  public void setDelegate(PapyrusSbmlView.Delegate delegate) {
    // Null until initSubviews runs; the stored mDelegate is applied then.
    if (this.mSbmlView != null) {
      this.mSbmlView.setDelegate(delegate);
    }
    this.mDelegate = delegate;
  }

  public PapyrusSbmlView.Delegate getDelegate() {
    return this.mDelegate;
  }

  public PapyrusPage getPage() {
    return this.mSbmlView.getPage();
  }
  public Section getSectionNode() {
    return this.mSbmlView.getSectionNode();
  }
  public ArrayList<PapyrusObject> getObjects() {
    return this.mSbmlView.getObjects();
  }

  public PapyrusSbmlView getSbmlView() {
    return this.mSbmlView;
  }
  public UIScrollView getScrollView() {
    return this.mScrollView;
  }

  public void setTheme(String theme) {
    this.mSbmlView.setTheme(theme);
  }
  public String getTheme() {
    return this.mSbmlView.getTheme();
  }

  public void setShowsScrollIndicator(boolean showsScrollIndicator) {
    this.mScrollView.setShowsVerticalScrollIndicator(showsScrollIndicator);
    this.mScrollView.setShowsHorizontalScrollIndicator(showsScrollIndicator);
  }
  public boolean showsScrollIndicator() {
    // Reports only the vertical indicator; the setter sets both the same way.
    return this.mScrollView.showsVerticalScrollIndicator();
  }

  public void setScrollEnabled(boolean scrollEnabled) {
    this.mScrollView.setScrollEnabled(scrollEnabled);
  }
  public boolean isScrollEnabled() {
    return this.mScrollView.isScrollEnabled();
  }

  public void setScrollsToTop(boolean scrollsToTop) {
    this.mScrollView.setScrollsToTop(scrollsToTop);
  }
  public boolean scrollsToTop() {
    return this.mScrollView.scrollsToTop();
  }

  public void setBounces(boolean bounces) {
    this.mScrollView.setBounces(bounces);
  }
  public boolean bounces() {
    return this.mScrollView.bounces();
  }

  public Size getContentSize() {
    return this.mScrollView.getContentSize();
  }

  public void setContentOffset(Point contentOffset) {
    this.mScrollView.setContentOffset(contentOffset);
  }
  public Point getContentOffset() {
    return this.mScrollView.getContentOffset();
  }

  public void setFontSize(float fontSize) {
    this.mSbmlView.setFontSize(fontSize);
  }
  public float getFontSize() {
    return this.mSbmlView.getFontSize();
  }

  public void setFontScale(float fontScale) {
    this.mSbmlView.setFontScale(fontScale);
  }
  public float getFontScale() {
    return this.mSbmlView.getFontScale();
  }

  public void setUsesBackgroundLoading(boolean usesBackgroundLoading) {
    this.mSbmlView.setUsesBackgroundLoading(usesBackgroundLoading);
  }
  public boolean usesBackgroundLoading() {
    return this.mSbmlView.usesBackgroundLoading();
  }

  /**
   * Every load overload follows one order. It sets the page size to the current bounds before
   * loading, returns false on failure without touching the scroll view, and otherwise fits the
   * content size and offset.
   */
  public boolean loadSbmlText(String sbmlText, HashMap<String, String> environment) {
    this.mSbmlView.setPageSize(this.getBounds().size());
    boolean success = this.mSbmlView.loadSbmlText(sbmlText, environment, null);
    if (!success) return false;
    this.fitSbmlView();
    return true;
  }
  public boolean loadSbmlText(String sbmlText, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
    this.mSbmlView.setPageSize(this.getBounds().size());
    boolean success = this.mSbmlView.loadSbmlText(sbmlText, environment, templateVariables);
    if (!success) return false;
    this.fitSbmlView();
    return true;
  }

  public boolean loadContentsOfFileNamed(String path, HashMap<String, String> environment) {
    this.mSbmlView.setPageSize(this.getBounds().size());
    boolean success = this.mSbmlView.loadContentsOfFileNamed(path, environment, null);
    if (!success) return false;
    this.fitSbmlView();
    return true;
  }
  public boolean loadContentsOfFileNamed(String path, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
    this.mSbmlView.setPageSize(this.getBounds().size());
    boolean success = this.mSbmlView.loadContentsOfFileNamed(path, environment, templateVariables);
    if (!success) return false;
    this.fitSbmlView();
    return true;
  }

  public boolean loadSectionForIdentifier(String identifier, PapyrusPage page) {
    this.mSbmlView.setPageSize(this.getBounds().size());
    boolean success = this.mSbmlView.loadSectionForIdentifier(identifier, page);
    if (!success) return false;
    this.fitSbmlView();
    return true;
  }
  public boolean loadSectionForIdentifier(String identifier, PapyrusBook book) {
    this.mSbmlView.setPageSize(this.getBounds().size());
    boolean success = this.mSbmlView.loadSectionForIdentifier(identifier, book);
    if (!success) return false;
    this.fitSbmlView();
    return true;
  }
  public boolean loadSectionForIdentifier(String identifier, PapyrusBook book, String pathInBook) {
    this.mSbmlView.setPageSize(this.getBounds().size());
    boolean success = this.mSbmlView.loadSectionForIdentifier(identifier, book, pathInBook);
    if (!success) return false;
    this.fitSbmlView();
    return true;
  }

  public PapyrusObject getObjectForIdentifier(String identifier) {
    return this.mSbmlView.getObjectForIdentifier(identifier);
  }

  public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
    return this.mSbmlView.getObjectsForGroup(group);
  }
  public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
    return this.mSbmlView.getObjectsForOwner(owner);
  }
  public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
    return this.mSbmlView.getObjectsForPair(pair);
  }
  public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
    return this.mSbmlView.getRandomObjectsForGroup(group);
  }
  public ArrayList<String> enumerateGroups() {
    return this.mSbmlView.enumerateGroups();
  }

  public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
    return this.mSbmlView.getObjectViewForIdentifier(identifier);
  }

  public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
    return this.mSbmlView.getObjectViewsForGroup(group);
  }
  public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
    return this.mSbmlView.getObjectViewsForOwner(owner);
  }

  public PapyrusTopSection getTopSection() {
    return this.mSbmlView.getTopSection();
  }

  public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
    return this.mSbmlView.getFormDataForIdentifier(identifier);
  }

  public boolean validateFormDataForIdentifier(String identifier) {
    return this.mSbmlView.validateFormDataForIdentifier(identifier);
  }

  public PapyrusObjectView getObjectViewForScreenshot() {
    return this.mSbmlView.getObjectViewForScreenshot();
  }

  public boolean reloadsWhenResize() {
    return this.mSbmlView.reloadsWhenResize();
  }

  public boolean isTouchInLink(MotionEvent event) {
    return this.mSbmlView.isTouchInLink(event);
  }
  public boolean hasScriptWhenTouch() {
    return this.mSbmlView.hasScriptWhenTouch();
  }

  public void activateObjects() {
    // Queues all of the sbml view's objects and activates those that qualify now; the others stay
    // queued and are retried after each scroll settles.
    this.mObjectsToActivate.clear();
    if (this.mSbmlView.hasObjects()) {
      this.mObjectsToActivate.addAll(this.mSbmlView.getObjects());
    }
    this.activateVisibleObjects();
  }

  public void deactivateObjects() {
    this.mSbmlView.deactivateObjects();
  }

  public void suspendObjects() {
    this.mSbmlView.suspendObjects();
  }

  public void resumeObjects() {
    this.mSbmlView.resumeObjects();
  }

  public void updateObjects() {
    this.mSbmlView.updateObjects();
  }

  public void discardCaches() {
    this.mSbmlView.discardCaches();
  }

  public ArrayList<PapyrusObject> getReusableObjects() {
    return this.mSbmlView.getReusableObjects();
  }

  public void addScrollFollower(PapyrusObjectView scrollFollower) {
    // No duplicate check: a follower added twice is called twice per scroll, and remove drops only
    // one occurrence.
    this.mScrollFollowers.add(scrollFollower);
  }
  public void removeScrollFollower(PapyrusObjectView scrollFollower) {
    this.mScrollFollowers.remove(scrollFollower);
  }
  public void resetScrollFollowers() {
    this.mScrollFollowers.clear();
  }

  public void applyKeyboardHeight(float keyboardHeight) {
    this.mSbmlView.applyKeyboardHeight(keyboardHeight);
  }

  public void resignKeyboardHeight() {
    this.mSbmlView.resignKeyboardHeight();
  }

  public boolean handleDirection(BKGeometry.BKDirection direction) {
    return this.mSbmlView.handleDirection(direction);
  }

  private void fitSbmlView() {
    Size contentSize;
    // Fit-to-page content takes exactly the view's bounds; otherwise the sbml view's natural size
    // is used.
    if (this.mSbmlView.fitsToPage()) {
      contentSize = this.getBounds().size();
    } else {
      contentSize = this.mSbmlView.getSizeThatFits();
    }

    // Read before the content size changes so the old position can be restored afterwards.
    Point contentOffset = this.mScrollView.getContentOffset();
    this.mScrollView.setContentSize(contentSize);
    if (this.mKeepsPositionWhenLoading) {
      // Clamps the old offset to the new scroll range. E.g. with content width 1000, a view 400
      // wide and an old x of 800, min(800, 600) gives 600. Content narrower than the view gives a
      // limit of 0.
      float offsetX = Math.min(contentOffset.x, Math.max(contentSize.width - this.mScrollView.getBounds().width, 0));
      float offsetY = Math.min(contentOffset.y, Math.max(contentSize.height - this.mScrollView.getBounds().height, 0));
      this.mScrollView.setContentOffset(new Point(offsetX, offsetY));
    } else {
      this.mScrollView.setContentOffset(new Point(0, 0));
    }
    // Bouncing is enabled only when the content is taller than the scroll view; width is not
    // considered.
    if (contentSize.height > this.mScrollView.getBounds().height) {
      this.mScrollView.setBounces(true);
    } else {
      this.mScrollView.setBounces(false);
    }
  }

  // -----------------------------------------------------------------------------------------------
  // Cached Drawing Management
  // -----------------------------------------------------------------------------------------------

  // Data Source

  public void reloadData() {
    // Returns any loaded rows to the reuse pool before rebuilding for the new page size.
    if (this.mRowArray != null) {
      this.destroyRowArray();
    }
    // Rows are counted from mPageSize, so updatePageSize must have run first, as
    // sbmlViewDidRequestToDrawPage does.
    this.buildRowArray();
    this.updateContentSize();
    this.loadVisibleRows();
  }

  private void updatePageSize() {
    this.mPageSize = this.mSbmlView.getSizeThatFits();
    // Fit-to-page overrides the natural size with the view's bounds.
    if (this.mSbmlView.fitsToPage()) {
      this.mPageSize = this.getBounds().size();
    }
  }
  private void updateContentSize() {
    this.mScrollView.setContentSize(this.mPageSize);
  }

  private void buildRowArray() {
    int rows = this.getNumberOfImageRows();
    this.mRowArray = new ArrayList<PapyrusSbmlImageView>();
    // initialize rowArray with null placeholders for unloaded rows
    for (int i = 0; i < rows; i++) {
      this.mRowArray.add(null);
    }
  }

  private void destroyRowArray() {
    for (int i = 0; i < this.mRowArray.size(); i++) {
      if (this.mRowArray.get(i) != null) {
        this.unloadRowAtIndex(i);
      }
    }
    this.mRowArray = null;
  }

  // Lazy Loading + Unloading

  private void loadVisibleRows() {
    int min = this.getMinIndexVisible();
    int max = this.getMaxIndexVisible();
    // The visible range is inclusive. E.g. with rowHeight 600, offset y 1000 and a 600 px
    // viewport, min is 1 and max is 2, so rows 1 and 2 load and the rest unload. A max past the
    // last row is harmless because the loop stops at the list size.
    for (int i = 0; i < this.mRowArray.size(); i++) {
      if (i >= min && i <= max) {
        if (this.mRowArray.get(i) == null) {
          this.loadRowAtIndex(i);
        }
      } else {
        if (this.mRowArray.get(i) != null) {
          this.unloadRowAtIndex(i);
        }
      }
    }
  }

  private void loadRowAtIndex(int index) {
    Rect frame = this.getImageRectForRowAtIndex(index);
    // Reuse a cell or create a new one
    PapyrusSbmlImageView cell = (PapyrusSbmlImageView)NSArray.getLastObject(this.mReusableViews);
    // The last pooled view is reused when there is one; otherwise a new view is created.
    if (cell != null) {
      NSArray.removeLastObject(this.mReusableViews);
    }
    if (cell == null) {
      cell = new PapyrusSbmlImageView(this.getContext(), frame);
    }
    cell.setFrame(frame);
    cell.setRenderer(this);
    // Image rect equals the frame, so each cell draws the page area lying under its own position.
    cell.setImageRect(frame);
    // Inserted at the front of the scroll view's children, ahead of the sbml view and the object
    // views appended by sbmlViewAddObjectView.
    this.mScrollView.addView(cell, 0);
    this.mRowArray.set(index, cell);
  }

  private void unloadRowAtIndex(int index) {
    PapyrusSbmlImageView cell = this.mRowArray.get(index);
    // Clears the renderer so a pooled view no longer calls back into this view to draw.
    cell.setRenderer(null);
    this.mReusableViews.add(cell);
    this.mScrollView.removeView(cell);
    this.mRowArray.set(index, null);
  }
  private int getMinIndexVisible() {
    // Clamping negative offsets from bouncing to 0 keeps the index at 0 or above; truncation picks
    // the row holding the top edge.
    return (int)(Math.max(this.mScrollView.getContentOffset().y, 0) / this.mRowHeight);
  }
  private int getMaxIndexVisible() {
    // Row holding the bottom edge of the viewport; the viewport height comes from the Android view
    // height, not the bounds.
    return (int)((Math.max(this.mScrollView.getContentOffset().y, 0) + this.mScrollView.getHeight()) / this.mRowHeight);
  }

  private int getNumberOfImageRows() {
    // Ceiling division. E.g. page height 1500 and rowHeight 600 give 2 full rows plus a remainder
    // of 300, so 3 rows; 1200 gives exactly 2. A zero-height page gives 0 rows.
    int rows = (int)(this.mPageSize.height / this.mRowHeight);
    if (this.mPageSize.height - (rows * this.mRowHeight) > 0) {
      rows++;
    }
    return rows;
  }

  private Rect getImageRectForRowAtIndex(int index) {
    float x = 0.0f;
    float y = index * this.mRowHeight;
    float width = this.mPageSize.width;
    float height = this.getImageHeightForRowAtIndex(index);
    return new Rect(x, y, width, height);
  }
  private float getImageHeightForRowAtIndex(int index) {
    float height = 0.0f;
    // Only the last row is shortened to the remainder; with the numbers above, row 2 is 1500 -
    // 1200 = 300 tall. When the page height is an exact multiple, the last row is full height.
    if (index == this.getNumberOfImageRows() - 1) {
      height = this.mPageSize.height - (this.mRowHeight * index);
    } else {
      height = this.mRowHeight;
    }
    return height;
  }

  private void scheduleToActivateVisibleObjects() {
    // Each scroll cancels every pending callback on this handler, so activation runs only once,
    // 200 ms after the last scroll event.
    this.mActivateHandler.removeCallbacksAndMessages(null);
    this.mActivateHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        PapyrusSbmlScrollView.this.activateVisibleObjects();
      }
    }, 200);
  }

  private void activateVisibleObjects() {
    ArrayList<PapyrusObject> activatedObjects = new ArrayList<>();
    // Iterates over a copy, and the queue is trimmed only after the loop with removeAll.
    ArrayList<PapyrusObject> objectsToActivate = new ArrayList<>(this.mObjectsToActivate);
    for (PapyrusObject object : objectsToActivate) {
      PapyrusObjectView view = (PapyrusObjectView)object.getView();
      if (view != null && this.canObjectViewActivate(view)) {
        // Views already activated are resumed instead of being activated a second time.
        if (view.activated()) {
          view.resume();
        } else {
          view.activate();
        }
        activatedObjects.add(object);
      }
    }
    this.mObjectsToActivate.removeAll(activatedObjects);
  }
  private boolean canObjectViewActivate(PapyrusObjectView objectView) {
    // -- ACTIVATION CONDITIONS --
    // 1. At least a part of objectView should be visible
    // 2. objectView's size is zero
    // 3. objectView is topmost
    return (this.isObjectViewVisible(objectView) || this.isObjectViewZeroSized(objectView) || this.isTopmostObjectView(objectView));
  }
  private boolean isObjectViewVisible(PapyrusObjectView objectView) {
    // The viewport in content coordinates: the scroll offset as origin and the scroll view's
    // bounds as size.
    float x = this.mScrollView.getContentOffset().x;
    float y = this.mScrollView.getContentOffset().y;
    float width = this.mScrollView.getBounds().width;
    float height = this.mScrollView.getBounds().height;
    Rect visibleRect = new Rect(x, y, width, height);
    return objectView.getFrame().intersects(visibleRect);
  }
  private boolean isObjectViewZeroSized(PapyrusObjectView objectView) {
    // A view whose bounds are all zero qualifies wherever it is placed.
    return objectView.getBounds().equals(new Rect(0, 0, 0, 0));
  }
  private boolean isTopmostObjectView(PapyrusObjectView objectView) {
    // Reads the object's "topmost" property; a view without it does not qualify through this test.
    return objectView.boolValueForProperty("topmost", false);
  }

  // -----------------------------------------------------------------------------------------------
  // PapyrusSbmlView Renderer
  // -----------------------------------------------------------------------------------------------

  public void sbmlViewDidRequestToDrawPage(PapyrusSbmlView sbmlView) {
    if (this.mSbmlView.getPageBackgroundColor() != null) {
      // The page background is applied only when the sbml view supplies one; otherwise the current
      // background stays.
      this.setBackground(this.mSbmlView.getPageBackgroundColor());
    }
    // Must come before reloadData, which counts and sizes rows from mPageSize.
    this.updatePageSize();
    this.reloadData();
  }

  public void sbmlViewAddObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView view) {
    // Appended after the row images inserted at index 0, so object views sit in the scroll view
    // and scroll with the page.
    this.mScrollView.addView(view);
  }

  // -----------------------------------------------------------------------------------------------
  // PapyrusSbmlImageView Renderer
  // -----------------------------------------------------------------------------------------------

  public void sbmlImageViewDidRequestToDrawRect(final PapyrusSbmlImageView cell, Canvas canvas, Rect rect) {
    // Draws the requested part of the page onto the cell's canvas; the cell itself is not used.
    this.mSbmlView.drawPageForRect(canvas, rect);
  }

  // -----------------------------------------------------------------------------------------------
  // UIScrollView Delegate
  // -----------------------------------------------------------------------------------------------

  @Override
  public void scrollViewDidScroll(UIScrollViewBase scrollView) {
    // No rows exist before the first reloadData, so scrolls before the first draw skip row
    // loading.
    if (this.mRowArray != null) {
      this.loadVisibleRows();
    }
    // Rescheduled on every scroll, so the queued objects are checked only after scrolling pauses.
    this.scheduleToActivateVisibleObjects();
    if (this.mScrollFollowers.size() > 0) {
      // The scroll offset is read once and passed to every follower.
      Point scrollOffset = ((UIScrollView)scrollView).getScrollOffset();
      for (PapyrusObjectView scrollFollower : this.mScrollFollowers) {
        scrollFollower.followScrollOffset(scrollOffset);
      }
    }
  }

  @Override
  public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
  }
  @Override
  public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
  }
  @Override
  public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
  }
  @Override
  public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
  }
  @Override
  public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
  }
  @Override
  public void scrollViewDidZoom(UIScrollViewBase scrollView) {
  }
  @Override
  public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
  }
  @Override
  public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
    return null;
  }
  @Override
  public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
  }
  @Override
  public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
  }
  @Override
  public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refresh) {
  }
  @Override
  public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
  }

  // -----------------------------------------------------------------------------------------------
  // Tracking Touches
  // -----------------------------------------------------------------------------------------------

  @Override
  public void touchesBegan(MotionEvent event) {
    super.touchesBegan(event);
    // Touches go to this view's own handling first, then to the sbml view.
    this.mSbmlView.touchesBegan(event);
  }
  @Override
  public void touchesMoved(MotionEvent event) {
    super.touchesMoved(event);
    this.mSbmlView.touchesMoved(event);
  }
  @Override
  public void touchesEnded(MotionEvent event) {
    super.touchesEnded(event);
    this.mSbmlView.touchesEnded(event);
  }
  @Override
  public void touchesCancelled(MotionEvent event) {
    super.touchesCancelled(event);
    this.mSbmlView.touchesCancelled(event);
  }

  // -----------------------------------------------------------------------------------------------
  // Key Events
  // -----------------------------------------------------------------------------------------------

  @Override
  public boolean handleKeyDown(int keyCode, KeyEvent event) {
    // Key events are not handled here; the result is whatever the sbml view returns.
    return this.mSbmlView.handleKeyDown(keyCode, event);
  }
  @Override
  public boolean handleKeyUp(int keyCode, KeyEvent event) {
    return this.mSbmlView.handleKeyUp(keyCode, event);
  }
  @Override
  public boolean handleBackPressed(boolean animated) {
    return this.mSbmlView.handleBackPressed(animated);
  }

  // -----------------------------------------------------------------------------------------------
  // Cleaning
  // -----------------------------------------------------------------------------------------------

  @Override
  public void release() {
    super.release();
    // Removes a pending activation so it cannot run after release; the delegate is cleared before
    // the sbml view is released.
    this.mActivateHandler.removeCallbacksAndMessages(null);
    this.mSbmlView.setDelegate(null);
    this.mSbmlView.release();
  }
}
