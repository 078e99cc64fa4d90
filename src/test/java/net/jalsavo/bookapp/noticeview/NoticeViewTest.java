/*
 * Opens the notices sub view and checks that the main catalog's new notices stop counting as new.
 * The store is read before and after, so its state must be fetched from the same MainStore
 * instance.
 */
package net.jalsavo.bookapp.noticeview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Notices: opening the notices screen marks the catalog's new notices as seen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeViewTest {
    @Test
    public void openingTheNoticesSnoozesTheNewOnes() throws Exception {
        AppStart app = AppStart.launch();
        MainStore store = MainStore.getMainStore();
        StoreCatalog mainApp = store.getCatalogForIdentifier("MainApp");
        // The test needs unseen notices to exist first, or the later check would prove nothing.
        assertTrue(store.hasNewNoticesForCatalog(mainApp));

        Steps.subview(app, "notice");
        app.screenshot("notice");
        assertTrue(Steps.controller(app, "notice") instanceof NoticeViewController);
        assertTrue(app.shownText().contains("Notices"));
        assertFalse(store.hasNewNoticesForCatalog(mainApp));
        // The store fetched above is released once the checks are done.
        MainStore.releaseMainStore(store);
    }
}
