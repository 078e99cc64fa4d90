/*
 * Draws the text-selection overlay for one page: translucent highlight rectangles for the part of
 * the book's selection on this page, plus a begin grip and an end grip (a thin bar with a round
 * dot). Every onDraw asks the containing book view for the selection range, gets the page's
 * rectangles from the book, and rebuilds both grips' frame, dot point, orientation and visibility.
 * getSelectionGripHitTest then hit-tests against the geometry stored by the latest draw, and can
 * report an offset from the touch point to the grip. The view takes no touches itself.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSelectionView extends BKView {

    /**
     * Hit radius around a grip's dot, in dp; detectGripHit converts it to pixels on each test.
     */
    private static final float HITTEST_TOLERANCE = 20.0f;

    /**
     * Filled in by onDraw and read by the hit test, so hit results reflect the last drawn state.
     */
    protected PapyrusSelectionGrip mBeginGrip;
    protected PapyrusSelectionGrip mEndGrip;
    /**
     * Diameter of the round grip dot in pixels, 12 dp on each side.
     */
    protected Size mGripDotSize;
    protected PapyrusPageView mPageView;

    public enum PapyrusSelectionGripType {
        NONE,
        BEGIN,
        END,
    }

    public static class PapyrusSelectionGrip {
        public boolean vertical;
        public Rect frame;
        public Point dotPoint;
        public boolean hidden;
    }

    //====================================================================================================
    // region Init/Free
    //====================================================================================================

    public PapyrusSelectionView(Context context, PapyrusPageView pageView) {
        // Sized to the page's bounds so the rectangles the book returns for this page can be drawn
        // in the same coordinates.
        super(context, pageView.getBounds());
        mPageView = pageView;
        mBeginGrip = new PapyrusSelectionGrip();
        mEndGrip = new PapyrusSelectionGrip();
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Needed so the framework calls onDraw for this view.
        setWillNotDraw(false);
        initGripDotImage();
        // flexible width | flexible height
        setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        setBackgroundColor(Color.TRANSPARENT);
        // Touches pass through to views below; grips are found by calling getSelectionGripHitTest
        // instead.
        setUserInteractionEnabled(false);
    }

    private void initGripDotImage() {
        mGripDotSize = new Size(DisplayUtils.DP2PX(12.0f), DisplayUtils.DP2PX(12.0f));
    }
// endregion

    //====================================================================================================
    // region Protected Methods
    //====================================================================================================

    @Override
    protected void onDraw(Canvas canvas) {
        PapyrusBookView bookView = mPageView.getContainingBookView();
        // A page not inside a book view has no selection, so nothing is drawn and the grips keep
        // their previous state.
        if (bookView==null) return;

        NSRange selectionRange = bookView.getSelectionRange();
        // One rectangle per highlighted run on this page; null means the selection does not reach
        // this page.
        ArrayList<Rect> rectsArray = mPageView.getBook().queryRectsForRange(selectionRange, mPageView.getIndex());

        //--------------------------------------------------
        // 하이라이트를 그린다.
        //--------------------------------------------------
        if (rectsArray!=null) {
            Paint paint = new Paint();
            // Alpha 64 of 255 keeps the blue highlight see-through over the text.
            paint.setARGB(64, 32, 32, 255);
            for (Rect rect : rectsArray) {
                canvas.drawRect(rect.x, rect.y,
                                rect.x+rect.width, rect.y+rect.height,
                                paint);
            }
        }

        //--------------------------------------------------
        // 그립을 그린다.
        //--------------------------------------------------
        mBeginGrip.hidden = true;
        mEndGrip.hidden = true;

        // Both grips were just hidden, so with no rectangles, or while the book view is selecting
        // a word, neither grip shows and both hit tests fail.
        if (rectsArray==null) return;
        if (bookView.getSelectAction()==PapyrusBookView.PapyrusBookViewSelectAction.SELECTING_WORD) return;

        // The begin grip shows only on the page holding the selection's first character, and the
        // end grip only on the page holding its last character (location + length - 1), so a
        // selection spanning pages splits its grips.
        if (bookView.getBook().pageAtIndexContainsLocation(mPageView.getIndex(), selectionRange.location)) {
            mBeginGrip.hidden = false;
        }
        if (bookView.getBook().pageAtIndexContainsLocation(mPageView.getIndex(), selectionRange.location + selectionRange.length - 1)) {
            mEndGrip.hidden = false;
        }

        Paint paint = new Paint();
        paint.setARGB(255, 66, 107, 243);

        if (mBeginGrip.hidden==false) {
            mBeginGrip.vertical = bookView.getBook().pageAtIndexUsesVerticalWritingAtLocation(mPageView.getIndex(), selectionRange.location);
            // The begin grip hangs on the first rectangle. Horizontal example with 2 px per dp:
            // rect x=100, y=200, w=50, h=30 becomes a bar at x=98, width 4, full line height; the
            // 24 px dot is centred at (100, 200 - 12 + 4) = (100, 192), just above the bar.
            mBeginGrip.frame = rectsArray.get(0).clone();
            mBeginGrip.dotPoint = new Point(0, 0);

            if (mBeginGrip.vertical) {
                // In vertical writing the bar runs across the top of the rectangle, 2 dp tall,
                // with the dot placed beyond its right edge at about the bar's middle.
                mBeginGrip.frame.height = DisplayUtils.DP2PX(2.0f);
                mBeginGrip.dotPoint = new Point(mBeginGrip.frame.getMaxX() + mGripDotSize.width/2 - DisplayUtils.DP2PX(3.0f),
                                                mBeginGrip.frame.getMidY() + DisplayUtils.DP2PX(1.0f));
            } else {
                mBeginGrip.frame.x = mBeginGrip.frame.getMinX() - DisplayUtils.DP2PX(1.0f);
                mBeginGrip.frame.width = DisplayUtils.DP2PX(2.0f);
                mBeginGrip.dotPoint = new Point(mBeginGrip.frame.getMidX(),
                                                mBeginGrip.frame.getMinY() - mGripDotSize.height/2);
                mBeginGrip.dotPoint.y += DisplayUtils.DP2PX(2.0f);
            }

            canvas.drawRect(mBeginGrip.frame.x, mBeginGrip.frame.y,
                            mBeginGrip.frame.x + mBeginGrip.frame.width,
                            mBeginGrip.frame.y + mBeginGrip.frame.height,
                            paint);

            drawGripDotAtPoint(canvas, mBeginGrip.dotPoint);
        }

        if (mEndGrip.hidden==false) {
            mEndGrip.vertical = bookView.getBook().pageAtIndexUsesVerticalWritingAtLocation(mPageView.getIndex(),
                                                                                            selectionRange.location+selectionRange.length-1);
            // The end grip hangs on the last rectangle, mirroring the begin grip: after the run
            // ends, dot below the bar when horizontal and to the left of it when vertical.
            mEndGrip.frame = rectsArray.get(rectsArray.size()-1).clone();
            mEndGrip.dotPoint = new Point(0, 0);

            if (mEndGrip.vertical) {
                // The 2 dp bar sits across the bottom edge, starting 1 dp above maxY.
                mEndGrip.frame.y = mEndGrip.frame.getMaxY() - DisplayUtils.DP2PX(1.0f);
                mEndGrip.frame.height = DisplayUtils.DP2PX(2.0f);
                mEndGrip.dotPoint = new Point(mEndGrip.frame.getMinX() - mGripDotSize.width/2 + DisplayUtils.DP2PX(2.0f),
                                              mEndGrip.frame.getMidY() + DisplayUtils.DP2PX(1.0f));
            } else {
                mEndGrip.frame.x = mEndGrip.frame.getMaxX() - DisplayUtils.DP2PX(1.0f);
                mEndGrip.frame.width = DisplayUtils.DP2PX(2.0f);
                mEndGrip.dotPoint = new Point(mEndGrip.frame.getMidX(),
                                              mEndGrip.frame.getMaxY() + mGripDotSize.height/2);
            }

            canvas.drawRect(mEndGrip.frame.x, mEndGrip.frame.y, mEndGrip.frame.x + mEndGrip.frame.width, mEndGrip.frame.y + mEndGrip.frame.height, paint);
            drawGripDotAtPoint(canvas, mEndGrip.dotPoint);
        }
    }

    private void drawGripDotAtPoint(Canvas canvas, Point point) {
        // The point is the dot's centre, so the box starts half a size up and left of it.
        float x = point.x - mGripDotSize.width/2;
        float y = point.y - mGripDotSize.height/2;
        float w = mGripDotSize.width;
        float h = mGripDotSize.height;

        Paint paint = new Paint();
        paint.setARGB(255, 51, 107, 242);

        // Corner radii of half the width and height turn the rounded rectangle into a circle or
        // ellipse.
        float rx = w/2;
        float ry = h/2;
        RectF rect = new RectF(x, y, x+w, y+h);
        canvas.drawRoundRect(rect, rx, ry, paint);
    }
// endregion

    //====================================================================================================
    // region Public Methods
    //====================================================================================================

    public PapyrusSelectionGripType getSelectionGripHitTest(Point point, Point outOffset) {
        // The begin grip is tested first, so when both dots lie within range of the touch, BEGIN
        // wins.
        if (detectGripHit(mBeginGrip, point, outOffset)) {
            return PapyrusSelectionGripType.BEGIN;
        } else if (detectGripHit(mEndGrip, point, outOffset)) {
            return PapyrusSelectionGripType.END;
        } else {
            return PapyrusSelectionGripType.NONE;
        }
    }

    private boolean detectGripHit(PapyrusSelectionGrip grip, Point point, Point offset) {
        if (grip.hidden) return false;
        // Straight-line distance to the dot centre; a touch more than 20 dp away misses even if it
        // lands on the bar.
        if (distanceBetweenTwoPoints(point, grip.dotPoint) > DisplayUtils.DP2PX(HITTEST_TOLERANCE)) {
            return false;
        }
        // The offset is the vector from the touch to the dot, moved by half the bar's long side
        // toward the bar's middle (left for a vertical begin grip, right for a vertical end grip,
        // down for a horizontal begin grip, up for a horizontal end grip); the horizontal case
        // also takes 2 dp off x.
        if (offset!=null) {
            if (grip.vertical) {
                offset.x = grip.dotPoint.x - point.x;
                offset.y = grip.dotPoint.y - point.y;
                if (grip==mBeginGrip) {
                    offset.x -= grip.frame.width/2;
                } else {
                    offset.x += grip.frame.width/2;
                }
            } else {
                offset.x = grip.dotPoint.x - point.x - DisplayUtils.DP2PX(2.0f);
                offset.y = grip.dotPoint.y - point.y;
                if (grip==mBeginGrip) {
                    offset.y += grip.frame.height/2;
                } else {
                    offset.y -= grip.frame.height/2;
                }
            }
        }
        return true;
    }
// endregion

    //====================================================================================================
    // region Class Methods
    //====================================================================================================

    public static float distanceBetweenTwoPoints(Point a, Point b) {
        // Euclidean distance; the square root is already non-negative, so the order of a and b
        // does not matter.
        float x = (b.x - a.x);
        float y = (b.y - a.y);
        float distance = (float) Math.abs(Math.sqrt(x * x + y * y));
        return distance;
    }
// endregion
}
