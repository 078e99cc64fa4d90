package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.basekit.BKBookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The article is fetched from the article server, shown in the article viewer, paged and closed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleReaderTest {
    @Test
    public void readsTheMorningArticleFromTheArticleServer() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "AR_0001");
        app.screenshot("article");
        assertTrue(app.top() instanceof ArticleViewController);
        PapyrusArticle article = (PapyrusArticle) ((PapyrusBookViewController) app.top()).getBook();
        // The article must come from the download, and the count that follows confirms exactly one
        // download happened.
        assertFalse("read from the downloaded copy", article.isEmbedded());
        assertTrue(app.shownText().contains("Morning Article"));
        assertTrue(articleStatus().contains("\"downloads\":1"));

        BKBookView pages = app.views(BKBookView.class).get(0);
        // A tap at 90% of the width turns forward and one at 10% turns back, so this lands on page
        // index 1 and the next tap returns to index 0.
        Reader.tapAt(app, pages, 0.9f, 0.5f);
        assertEquals(1, pages.getCurrentPage());
        assertTrue(app.shownText().contains("Later"));
        Reader.tapAt(app, pages, 0.1f, 0.5f);
        assertTrue(app.shownText().contains("Morning Article"));

        // A centre tap brings up the bars so that the title bar's home button can be reached.
        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(app.views(PapyrusBookViewTitleBar.class).get(0).getHomeButton());
        assertTrue(app.top() instanceof MainViewController);
    }

    /** What the article server stand-in counts for the article. */
    private static String articleStatus() throws Exception {
        // The port comes from the stubs.server.port system property and falls back to 8765 when it
        // is unset.
        int port = Integer.getInteger("stubs.server.port", 8765);
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/article/v1/status").openConnection();
        // With output enabled, writing the form body makes HttpURLConnection send a POST instead
        // of a GET.
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write("article_id=AR_0001&device_id=test".getBytes(StandardCharsets.UTF_8));
        }
        // The caller only searches this text for the substring "downloads":1, so any body layout
        // that contains it passes.
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
