/*
 * Drives the launched app through the Screen helpers, tapping buttons by label and cells by
 * product id, and reads MainStore to confirm that no purchase is recorded. The steps run in a
 * fixed order: a billing buy before signing in, then sign-in, a coins payment, a link that opens
 * an item directly, and the account screen. Each helper waits for the app to settle, and each
 * answer call dismisses the alert it reads, so successive answers read successive alerts.
 */
package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.answer;
import static kr.co.fennenia.yulhyulgangho.store.Screen.has;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.MainViewBaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A paid item bought through the default store's billing (google) and
 * with coins through the server back end (jalsavo), each agent chosen by its store; both answer unpaid, the code says so and the
 * item stays locked. Signing in restores purchases (none), asks the coins balance (none) and the
 * memberships (none).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {
    @Test
    public void paidItemsStayLocked() throws Exception {
        AppStart app = AppStart.launch();
        // The item's detail, where the Buy button lives, opens only by tapping its cell on the
        // Browse page.
        tap(app, "Browse");
        tapCell(app, "P_0007");
        tap(app, "Buy");
        app.screenshot("google-refused");
        // answer presses the alert's positive button before returning, so no alert is left over
        // for the next step.
        assertEquals("the google billing has no such product to sell", "요청을 완료할 수 없습니다.", answer(app));
        // The Buy button still showing means the detail still treats the item as unbought.
        assertTrue(has(app, "Buy"));
        tap(app, "Back");

        // signIn first registers the account with the stub server, then logs in on the account
        // popup and goes back to the store.
        Screen.signIn(app, "buyer@example.com");
        MainStore store = MainStore.getMainStore();
        assertNull("the restore at sign-in finds nothing", store.getPurchaseInfoForProduct(store.getProductForIdentifier("P_0008")));

        tapCell(app, "P_0008");
        tap(app, "Pay with coins");
        // The confirmation alert comes first; answering it yes lets the purchase go on, and the
        // refusal arrives as a second alert.
        assertEquals("The Plain Book Two를 900Coins에 구입하시겠습니까?", answer(app));
        app.screenshot("coins-refused");
        assertEquals("Coins 부족으로 구매에 실패했습니다.", answer(app));
        assertNull(store.getPurchaseInfoForProduct(store.getProductForIdentifier("P_0008")));
        tap(app, "Back");

        // The link skips the store's buttons and asks for the item's book directly, so it is the
        // lock check itself that refuses it.
        app.open("yulhyulgangho://app?action=open&item=BK_0002");
        assertEquals("an unpaid item does not open", "요청을 완료할 수 없습니다.", answer(app));
        assertTrue(app.top() instanceof MainViewBaseController);

        app.back();
        tap(app, "More");
        tap(app, "Account");
        app.screenshot("account");
        // "coins" and "pass" are id properties that Screen.object matches on the account screen.
        assertEquals("no coins are held", "No coins", Screen.object(app, PapyrusLabel.class, "coins").getText());
        PapyrusButton pass = Screen.object(app, PapyrusButton.class, "pass");
        assertEquals("no membership: the pass is offered at its price", "3,000원", pass.getLabel());
        // An enabled pass button means a membership can still be bought.
        assertTrue(pass.isEnabled());
    }
}
