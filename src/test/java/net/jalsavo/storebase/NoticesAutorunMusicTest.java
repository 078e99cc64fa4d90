/*
 * Runs one launched app through a fixed order of steps: the greeting toast at launch, the notices
 * page with its mark, the music button, and snoozing the autorun. The steps depend on one another,
 * because the toast count and the seen notices carry over from each step to the next. The
 * markShown helper looks for the mark by its id property in the current view tree.
 */
package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.store.MainStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The store's autorun greets each time the store is shown until it is snoozed; the notice
 * mark shows while the main catalog has new notices, until the notices screen is seen; the
 * catalog's background music plays from the start and its button turns it off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticesAutorunMusicTest {
    private static final String WELCOME = "Welcome to the Fennenia store";

    @Test
    public void noticesAutorunAndMusic() throws Exception {
        AppStart app = AppStart.launch();
        // The launch already shows the store, so the autorun's toast is the latest one before any
        // link is opened.
        assertEquals(WELCOME, ShadowToast.getTextOfLatestToast());
        app.open("yulhyulgangho://app/?action=subcatalog&subcatalog=notices&subview=store&switch-subview=yes");
        app.screenshot("notices");
        assertTrue(markShown(app));
        assertTrue(app.shownText().toString(), app.shownText().contains("Music: on"));

        Steps.tap(app, "notices");
        assertTrue(app.shownText().toString(), app.shownText().contains("The store opens new comics every Monday."));
        app.back();
        // Going back from the notices screen is what marks the notices as seen.
        assertFalse(markShown(app));

        Steps.tap(app, "music");
        assertTrue(app.shownText().toString(), app.shownText().contains("Music: off"));
        MainStore store = MainStore.getMainStore();
        // Checks the store's own setting for the Default catalog, so the button must change the
        // stored choice and not just its label.
        assertFalse(store.shouldPlayBGMForCatalog(store.getCatalogForIdentifier("Default")));

        // Baseline count: leaving for mybooks and coming back to store shows the store again,
        // which must add exactly one toast, the greeting.
        int toasts = ShadowToast.shownToastCount();
        Steps.subview(app, "mybooks");
        Steps.subview(app, "store");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(WELCOME, ShadowToast.getTextOfLatestToast());
        Steps.tap(app, "no-welcome");
        Steps.subview(app, "mybooks");
        Steps.subview(app, "store");
        // After no-welcome, the same round trip adds no toast, so the count stays at the baseline
        // plus one.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /**
     * True when any object view's id property equals "notice-mark"; only the view's presence in
     * the tree is checked, not whether it is visible.
     */
    private static boolean markShown(AppStart app) {
        for (PapyrusObjectView view : app.views(PapyrusObjectView.class)) {
            if ("notice-mark".equals(view.valueForProperty("id", null))) {
                return true;
            }
        }
        return false;
    }
}
