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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 62, the reader's settings (on a 360 x 640 dp phone, the size the reader's layouts are drawn for): under the Curl
 * turn effect the pages show and turn; the night theme darkens the pages, a larger font lays them and the settings'
 * preview sample out again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ReaderSettingsTest {
    @Test
    public void turnEffectThemeAndFontSizeChangeThePages() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "BK_0001");
        BKBookView pages = app.views(BKBookView.class).get(0);
        List<String> before = app.shownText();
        assertEquals(Color.WHITE, Reader.pixel(app.screenshot("book-white"), 0.5f, 0.8f));

        PapyrusBookSettingsView settings = openSettings(app, pages);
        // The menu's first button reaches out of the menu on the left: the finger goes to the part inside.
        Reader.tapAt(app, settings.getTurnEffectMenu().findViewWithTag("curlButton"), 0.8f, 0.5f);
        app.back();
        Reader.settle(app);
        assertEquals("Curl", PapyrusBookSettings.getSharedSettings().getTurnEffect());
        assertTrue(app.shownText().containsAll(before));
        Reader.tapAt(app, pages, 0.9f, 0.5f);
        assertTrue(app.shownText().toString(), app.shownText().contains("Two"));
        assertFalse(app.shownText().contains("One"));
        Reader.tapAt(app, pages, 0.1f, 0.5f);

        openSettings(app, pages);
        List<String> sample = preview(app);
        app.tap(settings.getThemeMenu().findViewWithTag("blackButton"));
        View larger = settings.getFontScaleSlider().findViewWithTag("maxButton");
        app.tap(larger);
        app.tap(larger);
        assertFalse("the sample's lines break elsewhere: " + preview(app), preview(app).containsAll(sample));
        app.back();
        Reader.settle(app);

        assertEquals("Night", PapyrusBookSettings.getSharedSettings().getTheme());
        assertEquals(Color.rgb(0x18, 0x18, 0x18), Reader.pixel(app.screenshot("book-night"), 0.5f, 0.8f));
        List<String> after = app.shownText();
        assertTrue(after.contains("One"));
        assertFalse("the lines break elsewhere: " + after, after.containsAll(before));
        assertTrue(PapyrusBookSettings.getSharedSettings().getFontScale() > 1);
    }

    /** The bars come up with a tap on the page's middle, then the toolbar's settings button opens the settings. */
    private static PapyrusBookSettingsView openSettings(AppStart app, BKBookView pages) throws Exception {
        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(app.views(PapyrusBookViewToolbar.class).get(0).getSettingsButton());
        return app.views(PapyrusBookSettingsView.class).get(0);
    }

    /** The lines of the settings' preview sample (Papyrus/bookview_preview.sbml), as the screen draws them. */
    private static List<String> preview(AppStart app) {
        List<String> shown = app.shownText();
        int first = shown.indexOf("설정") + 2; // after the settings' title and its close button
        int last = shown.indexOf("가"); // the font slider's button, under the preview
        assertTrue(shown.toString(), first > 1 && last > first && shown.get(first).startsWith("The quick brown fox"));
        return shown.subList(first, last);
    }
}
