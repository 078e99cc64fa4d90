package kr.co.fennenia.yulhyulgangho.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.mybooks.MyBooksItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 43, expiry: a downloaded item whose expiry date has passed loses its book at the next launch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpiryTest {
    @Test
    public void anExpiredItemLosesItsBookAtLaunch() throws Exception {
        AppStart app = AppStart.launch();
        MyBooksItem item = MyBooksTest.getAndDownloadFreeItem(app);
        assertTrue(new File(item.getBook().getResourcePath(), "book.bon").exists());
        item.setExpiredDate(new Date(System.currentTimeMillis() - 1000)); // as a rental that has run out
        app.close();

        AppStart.launch();
        assertFalse("the downloaded book is gone", new File(item.getBook().getResourcePath(), "book.bon").exists());
    }
}
