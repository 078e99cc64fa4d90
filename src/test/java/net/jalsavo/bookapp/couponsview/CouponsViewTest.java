/*
 * Registers a coupon code from the coupons screen and records, through a store observer, that the
 * payment server refused it. The observer is a dynamic proxy added to MainStore before the screen
 * opens, so it sees the failure callback.
 */
package net.jalsavo.bookapp.couponsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCoupon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A code typed on the coupons screen goes to the payment server, which knows no coupon and refuses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponsViewTest {
    @Test
    public void aTypedCodeIsSentAndRefused() throws Exception {
        AppStart app = AppStart.launch();
        List<String> refused = new ArrayList<>();
        // The proxy handles every StoreObserver method; it keeps only the coupon code from the
        // failure callback's second argument.
        MainStore.getMainStore().addObserver((MainStore.StoreObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MainStore.StoreObserver.class }, (proxy, method, args) -> {
                    if (method.getName().equals("storeDidFailToRegisterCouponWithError")) {
                        refused.add(((StoreCoupon) args[1]).getCode());
                    }
                    // For equals it compares by identity, so the store can find this observer
                    // again; every other method returns null.
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                }));
        Steps.subview(app, "coupons");
        assertTrue(Steps.controller(app, "coupons") instanceof CouponsViewController);
        Steps.type(app, "code", "SPRING24");
        Steps.tap(app, "register");
        app.screenshot("coupons");
        // Exactly one refusal is expected, carrying the typed code.
        assertEquals(List.of("SPRING24"), refused);
    }
}
