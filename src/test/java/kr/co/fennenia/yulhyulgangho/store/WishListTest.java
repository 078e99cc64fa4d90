/*
 * Opens BK_0001's detail from the Lists page, adds it to the wish list, and reads the "wishes"
 * showcase. The item is then removed, and the list is read again after leaving and reopening it,
 * to check that the removal holds.
 */
package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** An item added to the wish list from its detail shows in the wish-list showcase, and is removed from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WishListTest {
    @Test
    public void anItemJoinsAndLeavesTheWishList() throws Exception {
        AppStart app = AppStart.launch();
        tap(app, "Lists");
        tapCell(app, "BK_0001");
        tap(app, "Add to wish list");
        app.screenshot("added");
        PapyrusButton wish = null;
        // The wish-list button is found by its type property, not its label; when several match,
        // the last one shown is kept.
        for (PapyrusButton button : Screen.views(app, PapyrusButton.class)) {
            wish = "wishlist".equals(button.valueForProperty("type", null)) ? button : wish;
        }
        assertFalse("the detail's wish-list button shows the item as added", wish.isEnabled());
        tap(app, "Back");
        // Back closes the detail, and the system back leaves the Lists page so the Wish list
        // button can be reached.
        app.back();

        tap(app, "Wish list");
        app.screenshot("wish-list");
        assertEquals(List.of("BK_0001"), Screen.cells(app, "wishes", "item"));
        tap(app, "Remove");
        assertEquals(List.of(), Screen.cells(app, "wishes", "item"));
        tap(app, "Back");
        // Reopening reads the list afresh instead of the view left on screen.
        tap(app, "Wish list");
        assertEquals("the removal is kept", List.of(), Screen.cells(app, "wishes", "item"));
    }
}
