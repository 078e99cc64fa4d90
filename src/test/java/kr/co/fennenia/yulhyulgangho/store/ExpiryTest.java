package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.TextBox;
import net.jalsavo.storebase.ShowcaseViewCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * Expiry: this test, and nothing in the program, writes a monthly pass that ends
 * shortly into its own copy of the payment stand-in's data. The pass's book is downloaded and read,
 * and takes the pass's end from the cloud's item list into its saved data. Once the end has passed,
 * the next return to the foreground takes the book's data, and its shelf cell no longer opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpiryTest {
    /** Seconds that signing in, downloading and reading take, with room to spare. */
    private static final long PASS_SECONDS = 90;

    @Test
    public void aMembersBookLosesItsDataWhenThePassEnds() throws Exception {
        File data = PointsAndMembershipTest.copyOfData();
        StubServer.start(Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT), data);
        AppStart app = AppStart.launch();
        long end = System.currentTimeMillis() / 1000 + PASS_SECONDS;
        String json = "{\"member@example.com\": {\"memberships\": {\"M_0001\": {\"product_id\": \"P_0009\", \"created_at\": " + (end - 30 * 86400)
                + ", \"expired_at\": " + end + ", \"membership_number\": \"M-43\"}}}}";
        Files.write(new File(data, "payments.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        long started = System.currentTimeMillis();
        Screen.signIn(app, "member@example.com");
        tap(app, "My books");
        tap(app, "Download");
        MyBooksStorage storage = MyBooksStorage.getMainStorage();
        File book = new File(storage.getItemForIdentifier("BK_0004").getBook().getResourcePath(), "book.bon");
        assertTrue("the pass's book downloaded", book.exists());
        assertEquals("the book's saved data holds the pass's end", new Date(end * 1000),
                NSDictionary.getDateForKey(NSDictionary.getDictionaryWithContentsOfFile(new File(storage.getBasePath(), "BK_0004.xml").getPath()), "expiredDate"));
        assertTitleAndProgressApart(app, Screen.cell(app, "shelf", "BK_0004"));
        app.tap(Screen.cell(app, "shelf", "BK_0004"));
        assertTrue("read while the pass lasts", app.top() instanceof PapyrusBookViewController);
        app.back();
        System.out.println("steps took " + (System.currentTimeMillis() - started) + " ms");

        while (System.currentTimeMillis() <= end * 1000) {
            Thread.sleep(100); // the pass runs out
        }
        app.leaveAndReturn();
        assertFalse("the book's data is gone", book.exists());
        app.tap(Screen.cell(app, "shelf", "BK_0004"));
        app.screenshot("expired");
        assertFalse("the book no longer opens", app.top() instanceof PapyrusBookViewController);
    }

    /** The lines of the shelf cell's title and its reading progress lie apart, all within the cell. */
    private static void assertTitleAndProgressApart(AppStart app, ShowcaseViewCell cell) {
        RectF bounds = frame(cell);
        PapyrusSbmlView sbml = null;
        PapyrusLabel progress = null;
        for (View view : app.views(View.class)) {
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (parent == cell) {
                    sbml = view instanceof PapyrusSbmlView ? (PapyrusSbmlView) view : sbml;
                    progress = view instanceof PapyrusLabel && String.valueOf(((PapyrusLabel) view).getText()).startsWith("Read") ? (PapyrusLabel) view : progress;
                }
            }
        }
        RectF label = frame(progress);
        assertTrue("the progress lies within the cell", bounds.contains(label));
        Page page = sbml.getPage().getImpl();
        RectF at = frame(sbml);
        int lines = 0;
        for (int i = 0; i < page.getBoxCount(); i++) {
            if (page.getBoxAt(i) instanceof TextBox) {
                Rect r = page.getBoxAt(i).getRect();
                RectF line = new RectF(at.left + r.x, at.top + r.y, at.left + r.x + r.width, at.top + r.y + r.height);
                String text = ((TextBox) page.getBoxAt(i)).getText();
                assertTrue(text + " lies within the cell", bounds.contains(line));
                assertFalse(text + " lies apart from " + progress.getText(), RectF.intersects(line, label));
                lines++;
            }
        }
        assertEquals("the title wraps", 2, lines);
    }

    /** A view's frame in the window. */
    private static RectF frame(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new RectF(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
