package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.answer;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.store.MainStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * With a paid account: this test, and nothing in the program, writes a coins
 * balance and a monthly pass into its own copy of the payment stand-in's data. Signing in shows
 * the balance and the pass as taken; the pass's book downloads and opens. Paying with coins is
 * refused while the balance is short of the price; once a refill covers it, the book is bought
 * and the balance drops by its price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointsAndMembershipTest {
    @Test
    public void coinsPayAndThePassUnlocksItsBook() throws Exception {
        File data = copyOfData();
        long now = System.currentTimeMillis() / 1000;
        pay(data, 500, now);
        StubServer.start(Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT), data);
        AppStart app = AppStart.launch();
        Screen.signIn(app, "payer@example.com");
        MainStore store = MainStore.getMainStore();

        tap(app, "My books");
        assertEquals("the pass's book joins the bookcase", List.of("BK_0004"), Screen.cells(app, "shelf", "item"));
        tap(app, "Download");
        tapCell(app, "BK_0004");
        app.screenshot("members-book");
        assertTrue("the pass's book downloaded and opened", app.top() instanceof PapyrusBookViewController);
        app.back().back();
        tap(app, "Browse");

        tapCell(app, "P_0008");
        tap(app, "Pay with coins");
        assertEquals("The Plain Book Two를 900Coins에 구입하시겠습니까?", answer(app));
        assertEquals("500 is short of 900", "Coins 부족으로 구매에 실패했습니다.", answer(app));
        assertFalse(store.isProductPurchased(store.getProductForIdentifier("P_0008")));

        pay(data, 1500, now); // the account is refilled
        tap(app, "Pay with coins");
        answer(app);
        app.screenshot("coins-paid");
        assertTrue(store.isProductPurchased(store.getProductForIdentifier("P_0008")));
        assertEquals(1500 - 900, store.getPointsInfoForPoints(store.getPointsForIdentifier("PT_0001")).getTotalAmount());
        assertEquals(now + 7 * 86400, store.getPointsInfoForPoints(store.getPointsForIdentifier("PT_0001")).getRefillDate().getTime() / 1000);
        tap(app, "Back");
        app.back();

        tap(app, "More");
        tap(app, "Account");
        app.screenshot("account");
        assertEquals("600 coins", Screen.object(app, PapyrusLabel.class, "coins").getText());
        PapyrusButton pass = Screen.object(app, PapyrusButton.class, "pass");
        assertEquals("가입 완료", pass.getLabel());
        assertFalse(pass.isEnabled());
    }

    /** A copy of the stand-in's data folder, for a test to write its payments into. */
    static File copyOfData() throws Exception {
        File data = Files.createTempDirectory("paid-data").toFile();
        try (Stream<Path> files = Files.walk(Path.of("stubs/server/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.toPath().resolve(Path.of("stubs/server/data").relativize(file).toString());
                if (!Files.isDirectory(copy)) {
                    Files.copy(file, copy);
                }
            }
        }
        return data;
    }

    /** The account's coins balance (refilled in a week) and a monthly pass for the next 30 days. */
    private static void pay(File data, long balance, long now) throws Exception {
        String json = "{\"payer@example.com\": {\"points\": {\"PT_0001\": {\"balance\": " + balance + ", \"refill_at\": " + (now + 7 * 86400) + "}},"
                + " \"memberships\": {\"M_0001\": {\"product_id\": \"P_0009\", \"created_at\": " + (now - 86400) + ", \"expired_at\": " + (now + 30 * 86400)
                + ", \"membership_number\": \"M-42\"}}}}";
        Files.write(new File(data, "payments.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
