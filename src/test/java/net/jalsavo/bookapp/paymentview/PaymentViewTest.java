/*
 * Opens the payment sub view from a fresh launch and saves a screenshot. It then checks that the
 * controller registered under the name "payment" is a PaymentViewController and that the page
 * shows its payment prompt.
 */
package net.jalsavo.bookapp.paymentview;

import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Payment: the screen's class is found by name and opens on the payment page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentViewTest {
    @Test
    public void thePaymentScreenOpens() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "payment");
        app.screenshot("payment");
        assertTrue(Steps.controller(app, "payment") instanceof PaymentViewController);
        // The whole list of shown text is the failure message, so a miss prints everything on
        // screen.
        assertTrue(app.shownText().toString(), app.shownText().contains("Choose how to pay."));
    }
}
