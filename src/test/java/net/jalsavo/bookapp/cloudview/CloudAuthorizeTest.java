package net.jalsavo.bookapp.cloudview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.basekit.BKWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 52: logging in with an outside provider runs in the app up to the provider's own page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAuthorizeTest {
    @Test
    public void theProvidersPageOpensInTheAuthView() throws Exception {
        AppStart app = AppStart.launch();
        app.open(CloudScreen.LINK);
        Steps.tap(app, "provider");
        app.screenshot("provider");

        List<CloudAuthView> authViews = app.views(CloudAuthView.class);
        assertEquals(1, authViews.size());
        BKWebView web = (BKWebView) authViews.get(0).findViewWithTag("webView");
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("accounts.provider.example", page.getHost());
        assertEquals("/oauth/authorize", page.getPath());
        assertEquals("yulhyulgangho", page.getQueryParameter("client_id"));
        assertEquals("yulhyulgangho://auth/provider", page.getQueryParameter("redirect_uri"));
    }
}
