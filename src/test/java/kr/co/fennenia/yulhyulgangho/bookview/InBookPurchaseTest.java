package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.PaymentProcessBaseView;
import net.jalsavo.storebase.WebPaymentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Purchase: the book's button asks the store to buy another item (BK_0002). The book
 * closes, the store prices the product that the item requires (P_0008) and opens the payment
 * screen for it. The reader is not signed in, so the payment page does not pay (401): its result
 * goes back to the payment agent, which asks the reader to log in, and nothing is bought.
 * Robolectric's WebView has no engine: the test does what the page's script does (as in
 * WebPaymentTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InBookPurchaseTest {
    @Test
    public void theBooksBuyButtonOpensThePaymentScreenThatDoesNotPay() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=open&item=BK_0003");
        app.tap(Reader.pageTo(app, "Buy the next book"));
        app.settle();
        app.screenshot("in-book-purchase");
        String html = WebPaymentTest.payByCard(app);
        assertTrue(html, html.contains("The Plain Book Two") && html.contains("Card: 401"));
        WebPaymentTest.sendResult(app, html);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("로그인 후 이용할 수 있습니다.", shadowOf(alert).getMessage().toString());
        assertTrue("the payment screen closed", app.views(PaymentProcessBaseView.class).isEmpty());
        MainStore store = MainStore.getMainStore();
        assertFalse("nothing was bought", store.isProductPurchased(store.getProductForIdentifier("P_0008")));
    }
}
