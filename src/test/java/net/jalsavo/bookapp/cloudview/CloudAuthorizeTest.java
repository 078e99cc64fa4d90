package net.jalsavo.bookapp.cloudview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Map;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.ScriptLab;
import net.jalsavo.papyrus.cloud.MainCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * Logging in with an outside provider in the app: the provider's page opens in the auth
 * view, and its redirect hands the code to the cloud's login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAuthorizeTest {
    @Test
    public void theProvidersRedirectInTheAuthViewAsksTheCloudLogin() throws Exception {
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

        // The page's script needs V8, which J2V8 loads on x86-64 only.
        ScriptLab.assumeV8();
        // The provider sends the view to the redirect URL with its code; the view hands it to the
        // app, the page's script makes the code the credentials, and the cloud's login for the
        // provider's channel is asked with it. The server stand-in knows no account of that provider.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "yulhyulgangho://auth/provider?code=c0de"));
        app.settle();
        StubServer cloud = StubServer.start(Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT), new File("stubs/server/data"));
        Map<String, Object> login = cloud.lastParams("/cloud/v1/login");
        assertEquals("provider", login.get("channel"));
        assertEquals("c0de", login.get("code"));
        assertEquals(CloudScreen.string(R.string.msg_cloud_011), CloudScreen.alert(app));
        assertEquals(0, app.views(CloudAuthView.class).size());
        assertFalse(MainCloud.getMainCloud().isLoggedIn());
    }
}
