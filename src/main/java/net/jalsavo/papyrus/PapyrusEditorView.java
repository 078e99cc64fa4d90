/*
 * Lays out a vertical stack of editor blocks inside a scroll view that fills the view, and the
 * order of mBlockArray is their top-to-bottom order. setObject reads the font, block spacing and
 * lazy-loading flag from the helper, then appends one empty text block. Inserting and removing a
 * block update both the array and the scroll view's subviews, then call layoutBlocksAnimated. That
 * method gives each block a full-width frame and sets the scroll content height. The view is the
 * delegate of each block it creates: text events trigger relayout and scrolling into view, and a
 * long press can start dragging a draggable block.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIGeometry;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UILongPressGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusEditorView extends PapyrusObjectView implements
  PapyrusEditorTextBlock.Delegate, UIScrollView.Delegate {

  /**
   * Holds every block as a subview. Its content size is recomputed after each layout pass.
   */
  protected BKScrollView mScrollView;
  /**
   * Defines the vertical order of the blocks. The insert and remove methods change it in step with
   * the scroll view's subviews.
   */
  protected ArrayList<PapyrusEditorBlock> mBlockArray;
  /**
   * Set while a text block is editing, and cleared only when that same block ends editing.
   */
  protected PapyrusEditorBlock mResponderBlock;
  protected PapyrusEditorDraggableBlock mDraggingBlock;
  protected PapyrusEditorDropArea mDropArea;
  /**
   * True between the start and completion of an animated layout pass.
   */
  protected boolean mLayoutingBlocks;

  private UIFont mFont;
  private float mBlockSpacing;
  private boolean mLoadsImmediately;

  public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
    return new Size(0.0f, 0.0f);
  }

  public PapyrusEditorView(Context context, Rect frame) {
    super(context, frame);
  }

  @Override
  public void initAttributes() {
    super.initAttributes();
    mBlockArray = new ArrayList<PapyrusEditorBlock>();
    // The recognizer calls didLongPressWithGestureRecognizer by name, so renaming that method
    // breaks the long-press hookup.
    initLongPressRecognizer();
  }

  @Override
  public void initSubviews() {
    super.initSubviews();
    mScrollView = new BKScrollView(getContext(), getBounds());
    // flexible width | flexible height
    mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
    mScrollView.setBackgroundColor(0);
    mScrollView.setDelegate(this);
    // Blocks are positioned only by layoutBlocksAnimated, not by the scroll view resizing its
    // subviews.
    mScrollView.setAutoresizesSubview(false);
    mScrollView.setClipsToBounds(true);
    addView(mScrollView);
  }

  private void initLongPressRecognizer() {
    UILongPressGestureRecognizer recognizer = new UILongPressGestureRecognizer();
    recognizer.addTargetWithAction(this, "didLongPressWithGestureRecognizer");
    addGestureRecognizer(recognizer);
  }

  @Override
  public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
    super.setObject(object, helper);
    // The font must be set before the default block is created, because createTextBlockWithText
    // measures with mFont.
    setFont(helper.resolveFontForProperty("font", "1"));
    setBlockSpacing(helper.resolveLengthForProperty("block-spacing"));
    // lazy-loading defaults to true, so this flag is false unless the property is explicitly
    // false.
    mLoadsImmediately = !boolValueForProperty("lazy-loading", true);

    // Appends one empty text block at the end and makes it first responder, so the editor always
    // starts with an editable block.
    PapyrusEditorTextBlock defaultBlock = createTextBlockWithText("");
    defaultBlock.becomeFirstResponder();
    insertBlockAfterBlock(defaultBlock, null);
  }

  public void setFont(UIFont font) {
    mFont = font;
  }

  public UIFont getFont() {
    return mFont;
  }

  public void setBlockSpacing(float spacing) {
    mBlockSpacing = spacing;
  }

  public float getBlockSpacing() {
    return mBlockSpacing;
  }

  @Override
  protected void didActivate() {
    super.didActivate();
  }

  @Override
  protected void didDeactivate() {
    super.didDeactivate();
  }

  @Override
  public void performAction(String actionName, PapyrusActionParams params) {
    super.performAction(actionName, params);
  }

  protected void insertBlockAfterBlock(PapyrusEditorBlock block, PapyrusEditorBlock refBlock) {
    // A null refBlock appends. A refBlock that is not in the array gives indexOf -1, plus 1, which
    // inserts at the front.
    int index = refBlock != null ? mBlockArray.indexOf(refBlock) + 1 : mBlockArray.size();
    mBlockArray.add(index, block);
    mScrollView.addView(block);
    block.becomeFirstResponder();
    layoutBlocksAnimated(false);
  }

  protected void insertBlockBeforeBlock(PapyrusEditorBlock block, PapyrusEditorBlock refBlock) {
    // A null refBlock inserts at the front. A refBlock that is not in the array gives -1, and
    // ArrayList.add throws IndexOutOfBoundsException.
    int index = refBlock != null ? mBlockArray.indexOf(refBlock) : 0;
    mBlockArray.add(index, block);
    mScrollView.addView(block);
    block.becomeFirstResponder();
    layoutBlocksAnimated(false);
  }

  protected void removeBlock(PapyrusEditorBlock block) {
    // Removed from the view and the array before relayout, so the pass closes the gap it leaves.
    block.removeFromSuperview();
    mBlockArray.remove(block);
    layoutBlocksAnimated(false);
  }

  protected void layoutBlocksAnimated(boolean animated) {
    // Stacks blocks from the top with mBlockSpacing above each one and after the last. With
    // spacing 8 and heights 30 and 50, the frames start at y 8 and y 46, and the content height is
    // 104.
    float finalY = mBlockSpacing;
    float w = getBounds().width;
    for (PapyrusEditorBlock block : mBlockArray) {
      float finalH = block.getHeightThatFits();
      if (animated && block.animatesWhenLayout()) {
        // Copies are taken because finalY changes on each iteration; the animation block must see
        // this block's own y.
        PapyrusEditorBlock finalBlock = block;
        float blockY = finalY;
        BKAnimator.animateWithDuration(200, new Runnable() {
          @Override
          public void run() {
            finalBlock.setFrame(new Rect(0.0f, blockY, w, finalH));
            // The flag is set inside the animation block, and the completion block clears it.
            mLayoutingBlocks = true;
          }
        }, new RunBlock() {
          @Override
          public void run(Object param) {
            mLayoutingBlocks = false;
          }
        });
      } else {
        block.setFrame(new Rect(0.0f, finalY, w, finalH));
      }
      finalY += finalH;
      finalY += mBlockSpacing;
    }

    // The inset is read before and written back after the content size change, so the inset
    // afterwards is the one that was in place before it.
    UIGeometry.UIEdgeInsets inset = mScrollView.getContentInset();
    mScrollView.setContentSize(new Size(getBounds().width, finalY));
    mScrollView.setContentInset(inset);
  }

  protected void ensureBlockVisible(PapyrusEditorBlock block, boolean animated) {
    // Scrolls only when the block is not already visible, so already-visible blocks leave the
    // scroll position alone.
    if (!block.isVisible()) {
      mScrollView.scrollRectToVisible(block.getFrame(), animated);
    }
  }

  protected void beginDraggingBlockAtPoint(PapyrusEditorDraggableBlock block, Point location) {
    // Disabling every recognizer, this long-press one included, stops a second drag from starting
    // until endDraggingBlock re-enables them.
    disableGestureRecognizer();
  }

  protected void dragBlockAtPoint(Point location) {


  }

  protected void endDraggingBlock() {
    enableGestureRecognizer();
  }

  protected PapyrusEditorDraggableBlock getDraggableBlockAtPoint(Point location) {
    for (PapyrusEditorBlock block : mBlockArray) {
      // The first block whose frame contains the point decides the result. If that block is not
      // draggable, null is returned even when a later block would match.
      if (block.getFrame().contains(location)) {
        return block instanceof PapyrusEditorDraggableBlock ? (PapyrusEditorDraggableBlock) block : null;
      }
    }
    return null;
  }

  protected void locateDropAreaAtPoint(Point location) {

  }

  protected void dismissDropArea() {

  }

  /**
   * The top half of a block maps to that block's index and the bottom half to the next index. A
   * point below every block maps to the array size. With blocks at y 0 and 40, each 40 high, a
   * point at y 50 gives 1 and one at y 70 gives 2.
   */
  protected int getIndexOfDropAreaAtPoint(Point location) {
    for (int i=0; i<mBlockArray.size(); i++) {
      PapyrusEditorBlock block = mBlockArray.get(i);
      if (getAboveHalfRectForBlock(block).contains(location)) {
        return i;
      }
      if (getBelowHalfRectForBlock(block).contains(location)) {
        return i + 1;
      }
    }

    return mBlockArray.size();
  }

  protected Rect getAboveHalfRectForBlock(PapyrusEditorBlock block) {
    float x = block.getFrame().x;
    float y = block.getFrame().y;
    float width = block.getBounds().width;
    // For an odd height such as 41, the above half is 21 high and the below half starts at 20. The
    // two overlap by one row, and the above half wins because it is tested first.
    float height = (float) Math.ceil(block.getBounds().height / 2.0f);
    return new Rect(x, y, width, height);
  }

  protected Rect getBelowHalfRectForBlock(PapyrusEditorBlock block) {
    float x = block.getFrame().x;
    float y = block.getFrame().y + (float) Math.floor(block.getBounds().height / 2.0f);
    float width = block.getBounds().width;
    float height = (float) Math.ceil(block.getBounds().height / 2.0f);
    return new Rect(x, y, width, height);
  }

  protected PapyrusEditorTextBlock createTextBlockWithText(String text) {
    // The block is sized from its text, at most the editor's bounds, and placed at the origin
    // until layout moves it.
    Size size = PapyrusEditorTextBlock.getSizeWithText(text, getBounds().size(), mFont);
    PapyrusEditorTextBlock block = new PapyrusEditorTextBlock(getContext(), new Rect(size));
    block.setDelegate(this);
    return block;
  }

  protected PapyrusEditorImageBlock createImageBlockWithImage(UIImage image) {
    Size size = PapyrusEditorImageBlock.getSizeWithImage(image, getBounds().size());
    PapyrusEditorImageBlock block = new PapyrusEditorImageBlock(getContext(), new Rect(size));
    block.setDelegate(this);
    return block;
  }

  @Override
  public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
    return null;
  }

  @Override
  public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
  }

  @Override
  public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean shouldRefresh) {
  }

  @Override
  public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
  }

  @Override
  public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
  }

  @Override
  public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
  }

  @Override
  public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean deceleration) {
  }

  @Override
  public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
  }

  @Override
  public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View zoomView) {
  }

  @Override
  public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View zoomView, float scale) {
  }

  @Override
  public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
  }

  @Override
  public void scrollViewDidScroll(UIScrollViewBase scrollView) {
  }

  @Override
  public void scrollViewDidZoom(UIScrollViewBase scrollView) {
  }

  protected void enableGestureRecognizer() {
    for (UIGestureRecognizer recognizer : getGestureRecognizers()) {
      recognizer.setEnabled(true);
    }
  }

  protected void disableGestureRecognizer() {
    for (UIGestureRecognizer recognizer : getGestureRecognizers()) {
      recognizer.setEnabled(false);
    }
  }

  public void didLongPressWithGestureRecognizer(final UIGestureRecognizer recognizer) {
    if (recognizer.getState() == UIGestureRecognizer.State.Begin) {
      Point location = recognizer.getLocationInView(this);
      PapyrusEditorDraggableBlock draggingBlock = getDraggableBlockAtPoint(location);
      // Dragging starts only in the Begin state, over a draggable block, and when no block is
      // already being dragged.
      if (draggingBlock != null && mDraggingBlock == null) {
        beginDraggingBlockAtPoint(draggingBlock, location);
      }
    }
  }

  @Override
  public void textBlockDidBeginEditing(PapyrusEditorTextBlock block) {
    ensureBlockVisible(block, true);
    mResponderBlock = block;
  }

  @Override
  public void textBlockDidEndEditing(PapyrusEditorTextBlock block) {
    // Clears the responder only if it is this block, so an end event arriving after another block
    // began editing does not clear that newer block.
    if (mResponderBlock == block) mResponderBlock = null;
  }

  @Override
  public void textBlockDidInputReturnKeyWithText(PapyrusEditorTextBlock block, String text) {
    // Splits the text at each newline into separate blocks inserted in order before the original,
    // which is then removed. For "a\nb", the first pass inserts "a" and leaves "b"; then "b" is
    // inserted and the original block is removed, giving blocks a, b.
    while (true) {
      NSRange rangeOfDelims = NSString.getRangeOfString(text, "\n");
      // The loop exits when the search result's location equals Integer.MAX_VALUE - 1, which this
      // code treats as no newline remaining.
      if (rangeOfDelims.location == (Integer.MAX_VALUE - 1)) break;
      String pre = NSString.getSubstringToIndex(text, (int)rangeOfDelims.location);
      PapyrusEditorTextBlock newBlock = createTextBlockWithText(pre);
      insertBlockBeforeBlock(newBlock, block);
      // Text resumes after the end of the found range, so the newline itself is dropped.
      text = NSString.getSubstringFromIndex(text, (int)rangeOfDelims.getMax());
    }
    PapyrusEditorTextBlock newBlock = createTextBlockWithText(text);
    insertBlockBeforeBlock(newBlock, block);
    removeBlock(block);

    layoutBlocksAnimated(false);
  }

  @Override
  public void blockDidRequestToLayout(PapyrusEditorBlock block) {
    layoutBlocksAnimated(false);
  }

  @Override
  public void textBlockDidChange(PapyrusEditorTextBlock block) {
    layoutBlocksAnimated(false);
  }

  @Override
  public void touchesMoved(MotionEvent event) {
    super.touchesMoved(event);
  }

  @Override
  public void touchesEnded(MotionEvent event) {
    super.touchesEnded(event);
  }

  @Override
  public void touchesCancelled(MotionEvent event) {
    super.touchesCancelled(event);
  }

}
