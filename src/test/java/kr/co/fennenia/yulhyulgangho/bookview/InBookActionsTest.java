/*
 * Opens the shipped item BK_0003 through the app's link and taps each of its three buttons: the
 * first shows an alert whose message changes once the page's check box is ticked, the second opens
 * a note over the page that back closes, and the third moves the book view to page 1. alertShown
 * reads the latest Robolectric alert's message and dismisses it, so each check starts with no
 * dialog open.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.basekit.BKBookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The buttons of a shipped book run its actions: answer, present (a popup) and link (an anchor). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InBookActionsTest {
    @Test
    public void theBooksButtonsRunTheirActions() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=open&item=BK_0003");
        app.screenshot("actions");
        List<PapyrusButton> buttons = app.views(PapyrusButton.class);
        // The indexes 0, 1 and 2 below assume app.views lists the buttons in this order.
        assertEquals(3, buttons.size());

        app.tap(buttons.get(0)); // "Check", before the box is ticked
        assertEquals("Not yet.", alertShown());
        app.tap(app.views(PapyrusCheckBox.class).get(0));
        app.tap(buttons.get(0));
        assertEquals("Right!", alertShown());

        app.tap(buttons.get(1)); // "A note"
        assertTrue(app.shownText().contains("Notes open over the page and close"));
        // Closing the note first lets the next tap reach the page's button.
        app.back();

        app.tap(buttons.get(2)); // "To the end"
        assertEquals(1, app.views(BKBookView.class).get(0).getCurrentPage());
        assertTrue(app.shownText().contains("The link brought you here."));
    }

    private static String alertShown() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        String message = shadowOf(alert).getMessage().toString();
        // Dismissed before returning, so the next tap reaches the page and not this dialog.
        alert.dismiss();
        return message;
    }
}
