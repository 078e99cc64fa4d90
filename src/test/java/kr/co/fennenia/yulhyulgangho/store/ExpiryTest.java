package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * Jobs 43 and 38, expiry: this test, and nothing in the program, writes a monthly pass that ends
 * shortly into its own copy of the payment stand-in's data. The pass's book is downloaded and read,
 * and takes the pass's end from the cloud's item list into its saved data. Once the end has passed,
 * the next return to the foreground takes the book's data, and it no longer opens.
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
        tapCell(app, "BK_0004");
        assertTrue("read while the pass lasts", app.top() instanceof PapyrusBookViewController);
        app.back();
        System.out.println("steps took " + (System.currentTimeMillis() - started) + " ms");

        while (System.currentTimeMillis() <= end * 1000) {
            Thread.sleep(100); // the pass runs out
        }
        app.leaveAndReturn();
        assertFalse("the book's data is gone", book.exists());
        tapCell(app, "BK_0004");
        app.screenshot("expired");
        assertFalse("the book no longer opens", app.top() instanceof PapyrusBookViewController);
    }
}
