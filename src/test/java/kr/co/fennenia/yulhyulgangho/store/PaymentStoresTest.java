package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.BogusPaymentAgent;
import net.jalsavo.papyrus.payment.GooglePaymentAgent;
import net.jalsavo.papyrus.payment.JalsavoPaymentAgent;
import net.jalsavo.papyrus.payment.OneStorePaymentAgent;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Beside PurchaseTest (google): the payment back end that each Store/DefaultStore makes.
 * A ONE store build without its OneStore/AppID fails its set-up and is left with the no-op agent,
 * and signing in still ends (the restore it asks for ends at once). With an AppID, the ONE store
 * agent sets up through the ONE store stand-in; google gets its own agent, any other name the no-op one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentStoresTest {
    @Test
    public void eachStoreMakesItsAgentAndLoginEndsWithANoOpOne() throws Exception {
        setting("Store", "DefaultStore", "onestore");
        AppStart app = AppStart.launch();
        assertEquals("원스토어 접속 과정에서 오류가 발생했습니다.", answer(app));
        assertEquals(List.of(BogusPaymentAgent.class, JalsavoPaymentAgent.class), classes(MainStore.getMainStore().getPaymentAgents()));

        Screen.logIn(app, "reader@example.com");
        app.screenshot("logged-in");
        assertFalse("the login ends", app.shownText().contains("로그인 중..."));
        assertTrue(Screen.has(app, "Log out"));

        assertTrue(StoreAgent.createPaymentAgentForStore("google", null) instanceof GooglePaymentAgent);
        assertTrue(StoreAgent.createPaymentAgentForStore("standalone", null) instanceof BogusPaymentAgent);
        assertTrue(StoreAgent.createPaymentAgentForStore("another", null) instanceof BogusPaymentAgent);
        setting(null, "OneStore", Map.of("AppID", "OA00700001"));
        PaymentAgent oneStore = StoreAgent.createPaymentAgentForStore("onestore", null);
        assertTrue(oneStore instanceof OneStorePaymentAgent);
        List<Object> setUp = new ArrayList<>();
        oneStore.startSetup(new RunBlock() {
            @Override
            public void run(Object success) {
                setUp.add(success);
            }
        });
        app.settle();
        assertEquals(List.of(true), setUp);
    }

    private static List<Class<?>> classes(List<PaymentAgent> agents) {
        List<Class<?>> found = new ArrayList<>();
        for (PaymentAgent agent : agents) {
            found.add(agent.getClass());
        }
        found.sort((a, b) -> a.getSimpleName().compareTo(b.getSimpleName()));
        return found;
    }

    /** Sets a value in Settings.json as read (in the section given, or at the top), as a build for that store ships it. */
    @SuppressWarnings("unchecked")
    private static void setting(String section, String key, Object value) throws Exception {
        Field data = PapyrusSettings.class.getDeclaredField("mDataDict");
        data.setAccessible(true);
        Map<String, Object> root = (Map<String, Object>) data.get(PapyrusSettings.getSharedSettings());
        ((Map<String, Object>) (section != null ? root.get(section) : root)).put(key, value);
    }
}
