package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.storebase.MainViewBaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 63, purchase: the book's button asks the store to buy another item (BK_0002). The book
 * closes and the store looks up the product that the item requires (P_0008). Its payment back end
 * has not priced it yet (it is asked now), so the store says it can't complete the request, and
 * nothing is bought.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InBookPurchaseTest {
    @Test
    public void theBooksBuyButtonGoesToTheStore() throws Exception {
        AppStart app = AppStart.launch();
        MainStore store = MainStore.getMainStore();
        app.open("yulhyulgangho://app?action=open&item=BK_0003");
        StoreProduct product = store.getProductForIdentifier("P_0008");
        assertFalse("the store has not priced the product yet", product.canPurchaseInStore("jalsavo"));

        app.tap(ReadAlongTest.pageTo(app, "Buy the next book"));
        app.screenshot("in-book-purchase");
        assertTrue("the book closed for the store", app.top() instanceof MainViewBaseController);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("요청을 완료할 수 없습니다.", shadowOf(alert).getMessage().toString());
        assertTrue("the item's product was asked of its payment back end", product.canPurchaseInStore("jalsavo"));
        assertNull("nothing was bought", store.getPurchaseInfoForProduct(product));
    }
}
