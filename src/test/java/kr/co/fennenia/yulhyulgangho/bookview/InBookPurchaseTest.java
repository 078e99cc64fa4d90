package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.PaymentProcessBaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 63, purchase: the book's button asks the store to buy another item (BK_0002). The book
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
        app.tap(ReadAlongTest.pageTo(app, "Buy the next book"));
        app.settle();
        PapyrusButton pay = null;
        for (PapyrusButton button : app.views(PapyrusButton.class)) {
            pay = "Pay by card".equals(button.getLabel()) ? button : pay;
        }
        app.screenshot("in-book-purchase");
        app.tap(pay);

        BKWebView webView = (BKWebView) app.views(PaymentProcessBaseView.class).get(0).findViewWithTag("webView");
        ShadowWebView engine = shadowOf(webView);
        HttpURLConnection page = (HttpURLConnection) new URL(engine.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : engine.getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(header.getKey(), header.getValue());
        }
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("The Plain Book Two") && html.contains("Card: 401"));
        engine.getWebViewClient().shouldOverrideUrlLoading(webView, "wvb://sendResult");
        Matcher result = Pattern.compile("var result = (\\{.*?\\});").matcher(html);
        assertTrue(result.find());
        String fetched = URLEncoder.encode(result.group(1).replace("<\\/", "</"), "UTF-8").replace("+", "%20");
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + fetched + "\"");
        app.settle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("로그인 후 이용할 수 있습니다.", shadowOf(alert).getMessage().toString());
        assertTrue("the payment screen closed", app.views(PaymentProcessBaseView.class).isEmpty());
        MainStore store = MainStore.getMainStore();
        assertFalse("nothing was bought", store.isProductPurchased(store.getProductForIdentifier("P_0008")));
    }
}
