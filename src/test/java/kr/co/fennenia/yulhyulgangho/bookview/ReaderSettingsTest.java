package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusBookSettings;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.basekit.BKBookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 62, the reader's settings: the night theme darkens the pages, a larger font lays them out again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderSettingsTest {
    @Test
    public void themeAndFontSizeChangeThePages() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "BK_0001");
        BKBookView pages = app.views(BKBookView.class).get(0);
        List<String> before = app.shownText();
        assertEquals(Color.WHITE, Reader.pixel(app.screenshot("book-white"), 0.5f, 0.8f));

        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(app.views(PapyrusBookViewToolbar.class).get(0).getSettingsButton());
        PapyrusBookSettingsView settings = app.views(PapyrusBookSettingsView.class).get(0);
        app.tap(settings.getThemeMenu().findViewWithTag("blackButton"));
        View larger = settings.getFontScaleSlider().findViewWithTag("maxButton");
        app.tap(larger);
        app.tap(larger);
        app.back();
        Reader.settle(app);

        assertEquals("Night", PapyrusBookSettings.getSharedSettings().getTheme());
        assertEquals(Color.rgb(0x18, 0x18, 0x18), Reader.pixel(app.screenshot("book-night"), 0.5f, 0.8f));
        List<String> after = app.shownText();
        assertTrue(after.contains("One"));
        assertFalse("the lines break elsewhere: " + after, after.containsAll(before));
        assertTrue(PapyrusBookSettings.getSharedSettings().getFontScale() > 1);
    }
}
