/*
 * Follows the store's event and coupon answers through a MainStore observer built as a dynamic
 * proxy, which records each submit, register or exchange callback with the coupon code or event
 * identifier it carries. The check-in is first tapped as a guest: the login prompt is dismissed
 * and the event stays undone. After signing in, the same path submits the event. The coupon is
 * then tried by its button and by an app link, and the recorded callbacks must come in exactly
 * that order.
 */
package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A coupon registered from the store and exchanged on the coupons screen, both
 * unknown to the payment stand-in and refused; the check-in event submitted with its message (a
 * guest is asked to log in first).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventCouponTest {
    @Test
    public void couponsAreRefusedAndTheEventIsEntered() throws Exception {
        AppStart app = AppStart.launch();
        MainStore store = MainStore.getMainStore();
        List<String> answers = new ArrayList<>();
        store.addObserver((MainStore.StoreObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MainStore.StoreObserver.class }, (proxy, method, args) -> {
                    // The pattern takes both the success and the failure callbacks of the three
                    // operations, with any suffix such as WithError; every other observer method
                    // is ignored.
                    if (method.getName().matches("storeDid(FailTo)?(SubmitEvent|RegisterCoupon|ExchangeCoupon).*")) {
                        // A matched callback's second argument is its subject: a StoreCoupon, or
                        // otherwise taken to be a StoreEvent.
                        Object subject = args[1];
                        answers.add(method.getName() + " " + (subject instanceof StoreCoupon ? ((StoreCoupon) subject).getCode() : ((StoreEvent) subject).getIdentifier()));
                    }
                    // Equals answers by proxy identity, so addObserver and any later lookup see
                    // the observer as itself; every other call returns null.
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                }));
        tap(app, "More");
        tap(app, "Events and coupons");
        tap(app, "Check in");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(net.jalsavo.papyrus.R.string.msg_cloud_014), shadowOf(prompt).getMessage().toString());
        // The prompt is dismissed with its negative button, so the user stays a guest and the
        // event must remain undone.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse("a guest's check-in is not taken", store.isEventDone(store.getEventForIdentifier("EV0001")));
        app.back();
        app.back();

        Screen.signIn(app, "events@example.com");
        tap(app, "More");
        tap(app, "Events and coupons");
        tap(app, "Check in");
        app.screenshot("checked-in");
        assertEquals("참여했습니다.", Screen.answer(app));
        assertTrue(store.isEventDone(store.getEventForIdentifier("EV0001")));
        tap(app, "Use coupon SPRING");
        app.open("yulhyulgangho://app?action=exchange&code=SPRING&subview=coupons&switch-subview=yes");
        app.screenshot("coupons");
        assertEquals(List.of("storeDidSubmitEvent EV0001",
                "storeDidFailToRegisterCouponWithError SPRING", "storeDidFailToExchangeCouponWithError SPRING"), answers);
    }
}
