package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 43 with the reading history and marks showcases of job 44: a free item downloaded, shown in the bookcase, opened and removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyBooksTest {
    @Test
    public void aFreeItemIsDownloadedOpenedAndRemoved() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppStart app = AppStart.launch();
        tap(app, "Lists");
        tapCell(app, "BK_0001");
        tap(app, "Download");
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        app.screenshot("download");
        tap(app, "Back");
        app.back();
        tap(app, "My books");
        app.screenshot("bookcase");
        tapCell(app, "BK_0001");
        System.out.println("TOP " + app.top());
        app.screenshot("opened");
        app.back();
        System.out.println("TOP " + app.top());
        app.screenshot("after-open");
        tap(app, "Remove");
        app.screenshot("removed");
    }
}
