package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusBookSettings;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusSelectionMenu;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UISlider;
import net.jalsavo.papyrus.basekit.UIViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The reader's settings (on a 360 x 640 dp phone, the size the reader's layouts are drawn for): under the Curl
 * turn effect the pages show and turn; the night theme darkens the pages, a larger font lays them and the settings'
 * preview sample out again; each control of the panel shows whole and takes its own tap, upright and turned.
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
        app.tap(settings.getTurnEffectMenu().findViewWithTag("curlButton"));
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

    /**
     * The panel at the phone's size, upright and turned: each control shows whole, under the status bar that the panel
     * brings up, and no two that take a tap lie over each other or over the preview, with auto page turn on and off;
     * the margin's buttons take their taps.
     */
    @Test
    public void eachControlOfThePanelShowsWholeAndTakesItsOwnTap() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "BK_0001");
        PapyrusBookSettingsView settings = openSettings(app, app.views(BKBookView.class).get(0));
        PapyrusBookSettings shared = PapyrusBookSettings.getSharedSettings();
        boolean autoPageTurn = shared.isAutoPageTurn();
        float margin = shared.getMarginScale();
        assertControlsShowWholeAndApart(app, settings);

        app.tap(settings.getMarginScaleSlider().getMinButton());
        assertTrue(shared.getMarginScale() < margin);
        assertEquals(autoPageTurn, shared.isAutoPageTurn());
        app.tap(settings.getAutoPageTurnButton());
        assertEquals(!autoPageTurn, shared.isAutoPageTurn());
        assertControlsShowWholeAndApart(app, settings);

        // The phone turns, auto-rotate on: the panel takes its landscape layout, the controls in a column at the right.
        Settings.System.putInt(app.top().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        app.turn("w640dp-h360dp-land");
        assertEquals(1, settings.getAlpha(), 0);
        assertControlsShowWholeAndApart(app, settings);
        margin = shared.getMarginScale();
        app.tap(settings.getMarginScaleSlider().getMaxButton());
        assertTrue(shared.getMarginScale() > margin);
        app.tap(settings.getAutoPageTurnButton());
        assertEquals(autoPageTurn, shared.isAutoPageTurn());
        assertControlsShowWholeAndApart(app, settings);
    }

    private static void assertControlsShowWholeAndApart(AppStart app, PapyrusBookSettingsView settings) {
        assertFalse(((UIViewController) app.top()).isStatusBarHidden());
        View root = settings.getRootView();
        Rect screen = new Rect(0, (int) BaseKit.getStatusBarHeight(), root.getWidth(), root.getHeight());
        List<View> controls = new ArrayList<>();
        for (Class<? extends View> kind
                : List.of(UIButton.class, UISlider.class, UILabel.class, UIImageView.class, PapyrusSbmlScrollView.class)) {
            for (View control : app.views(kind)) {
                if (isInside(settings, control)) {
                    controls.add(control);
                }
            }
        }
        assertTrue(controls.size() > 20);
        List<View> tappable = new ArrayList<>();
        for (View control : controls) {
            Rect whole = inWindow(control);
            Rect shown = new Rect();
            control.getGlobalVisibleRect(shown);
            assertTrue(name(control) + " at " + whole + " shows " + shown + " on " + screen,
                    whole.equals(shown) && screen.contains(whole));
            if (control instanceof UIButton || control instanceof UISlider || control instanceof PapyrusSbmlScrollView) {
                for (View other : tappable) {
                    assertFalse(name(control) + " lies over " + name(other), Rect.intersects(whole, inWindow(other)));
                }
                tappable.add(control);
            }
        }
    }

    private static boolean isInside(View ancestor, View view) {
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static Rect inWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static String name(View control) {
        return ((View) control.getParent()).getTag() + "/" + control.getTag();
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

    /** Under the paper theme the selection menu takes the paper theme's colour, not the white theme's. */
    @Test
    public void paperThemeDressesTheSelectionMenu() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "BK_0001");
        BKBookView pages = app.views(BKBookView.class).get(0);
        app.tap(openSettings(app, pages).getThemeMenu().findViewWithTag("paperButton"));
        app.back();
        Reader.settle(app);
        assertEquals("Paper", PapyrusBookSettings.getSharedSettings().getTheme());

        Reader.longPressAt(app, pages, 0.26f, 0.18f);
        View menu = app.views(PapyrusSelectionMenu.class).get(0).findViewWithTag("selectionMenu");
        View root = menu.getRootView();
        Rect at = inWindow(menu);
        assertEquals(Color.rgb(0xf0, 0xe8, 0xd4), Reader.pixel(app.screenshot("menu-paper"),
                (at.left + 2f) / root.getWidth(), (at.top + 2f) / root.getHeight()));
    }
}
