package kr.co.fennenia.yulhyulgangho.bookview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.storebase.ShowcaseViewCell;

/** The readers' tests' steps: a shipped item tapped in the store, pages turned to a button, a finger at a point of a view. */
final class Reader {
    private Reader() {
    }

    /** Taps the first store cell that shows the item, as a user picks it from the showcase. */
    static void openFromStore(AppStart app, String item) throws Exception {
        for (ShowcaseViewCell cell : app.views(ShowcaseViewCell.class)) {
            if (cell.getDisplayUnit() != null && item.equals(cell.getDisplayUnit().getDataDict().get("item"))) {
                app.tap(cell);
                return;
            }
        }
        throw new AssertionError("no store cell shows " + item);
    }

    /** Turns the pages forward until the button with this label shows on the page in view. */
    static PapyrusButton pageTo(AppStart app, String label) throws Exception {
        BKBookView pages = app.views(BKBookView.class).get(0);
        for (int i = 0; i < 8; i++) {
            for (PapyrusButton button : app.views(PapyrusButton.class)) {
                int[] at = new int[2];
                button.getLocationInWindow(at);
                if (label.equals(button.getLabel()) && at[0] >= 0 && at[0] < pages.getWidth()) {
                    return button;
                }
            }
            Reader.tapAt(app, pages, 0.9f, 0.5f);
        }
        throw new AssertionError("no page shows " + label);
    }

    /** A tap at (fx, fy), fractions of the view's width and height, then the app settles. */
    static void tapAt(AppStart app, View view, float fx, float fy) throws Exception {
        touch(view, fx, fy, 50);
        settle(app);
    }

    /** A finger held at (fx, fy) for 800 ms, then lifted; then the app settles. */
    static void longPressAt(AppStart app, View view, float fx, float fy) throws Exception {
        touch(view, fx, fy, 800);
        settle(app);
    }

    /** A tap on the middle of the view, with only the 50 ms that it lasts run: what it does at once. */
    static void press(View view) throws Exception {
        touch(view, 0.5f, 0.5f, 50);
    }

    private static void touch(View view, float fx, float fy, long holdMs) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * fx;
        float y = at[1] + view.getHeight() * fy;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        MotionEvent up = MotionEvent.obtain(now, now + holdMs, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * Settles, then draws the screen once and settles again: a scroll animates only as the screen is
     * drawn (computeScroll), which the host does not do by itself.
     */
    static void settle(AppStart app) throws Exception {
        app.settle();
        app.shownText();
        app.settle();
    }

    /** The colour at the middle of a saved screen. */
    static int centre(File png) throws Exception {
        return pixel(png, 0.5f, 0.5f);
    }

    /** The colour at (fx, fy) of a saved screen, fractions of its width and height. */
    static int pixel(File png, float fx, float fy) throws Exception {
        BufferedImage shot = ImageIO.read(png);
        return shot.getRGB((int) (shot.getWidth() * fx), (int) (shot.getHeight() * fy));
    }
}
