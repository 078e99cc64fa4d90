/*
 * Opens BK_0002 by an app link and checks two things: no reader replaces the main screen, and a
 * showing alert reports that the request could not be completed.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.mainview.MainViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A book that carries a p-code gets no key here (errs.KeyGenerator makes none): it stays closed. */
@RunWith(RobolectricTestRunner.class)
public class ClosedBookTest {
    @Test
    public void aBookWithAPCodeStaysClosed() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=open&item=BK_0002");
        assertTrue(app.top() instanceof MainViewController);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // The message is compared in full, so any change to the app's text changes this check.
        assertEquals("요청을 완료할 수 없습니다.", shadowOf(alert).getMessage().toString());
    }
}
