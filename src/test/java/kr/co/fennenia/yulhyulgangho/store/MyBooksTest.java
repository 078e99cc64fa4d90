package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * With the reading history and marks showcases: a free item got while signed in
 * joins the bookcase, is downloaded (items/<id>/download), shows its reading progress, opens, is
 * bookmarked, shows in the history and marks lists, and is removed from the bookcase.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyBooksTest {
    @Test
    public void aFreeItemIsDownloadedOpenedAndRemoved() throws Exception {
        AppStart app = AppStart.launch();
        MyBooksItem item = getAndDownloadFreeItem(app);
        app.screenshot("bookcase");

        tapCell(app, "BK_0001");
        assertTrue(app.top() instanceof PapyrusBookViewController);
        tapAt(app, 0.9f, 0.5f); // the next page
        tapAt(app, 0.5f, 0.5f);
        for (UIButton button : app.views(UIButton.class)) {
            if ("bookmarkButton".equals(button.getTag())) {
                app.tap(button);
                break;
            }
        }
        app.back();
        assertTrue("read past the first page", item.getReadingProgress() > 0.01f);
        String read = String.format("Read %.0f%%", item.getReadingProgress() * 100);
        assertTrue("the bookcase shows the reading progress: " + read, app.shownText().contains(read));
        assertEquals("the reading history", List.of("BK_0001"), Screen.cells(app, "history", "item"));
        tap(app, "Back");
        tap(app, "My books");
        assertEquals("the bookmarked books, when My Books shows again", List.of("BK_0001"), Screen.cells(app, "marks", "item"));

        tap(app, "Remove");
        app.screenshot("removed");
        assertEquals(List.of(), Screen.cells(app, "shelf", "item"));
    }

    /** Signed in, the user gets the free item BK_0001 in the store and downloads it on My Books. */
    static MyBooksItem getAndDownloadFreeItem(AppStart app) throws Exception {
        Screen.signIn(app, "reader@example.com");
        tap(app, "Lists");
        tapCell(app, "BK_0001");
        tap(app, "Get");
        tap(app, "Back");
        app.back();

        tap(app, "My books");
        assertEquals(List.of("BK_0001"), Screen.cells(app, "shelf", "item"));
        tap(app, "Download");
        MyBooksItem item = MyBooksStorage.getMainStorage().getItemForIdentifier("BK_0001");
        assertNotNull("the book came from items/BK_0001/download", item.getDownloadDate());
        return item;
    }

    /** A finger's tap at a point of the screen on top, in fractions of its width and height. */
    private static void tapAt(AppStart app, float fx, float fy) throws Exception {
        View root = app.top().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.getWidth() * fx, root.getHeight() * fy, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, root.getWidth() * fx, root.getHeight() * fy, 0));
        app.settle();
    }
}
