package net.jalsavo.bookapp.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.PapyrusTabBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main screen runs its page's launch action into the store and switches sub views from its tab bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The main page lays out for a 360x640 screen; the default 320x470 window would leave its tab bar outside.
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenHostTest {
    @Test
    public void theTabBarBringsBackTheStore() throws Exception {
        AppStart app = AppStart.launch();
        MainViewController main = (MainViewController) app.top();
        assertEquals("store", main.getCurrentSubView());
        Steps.subview(app, "about");
        assertEquals("about", main.getCurrentSubView());

        PapyrusTabBarView tabBar = app.views(PapyrusTabBarView.class).get(0);
        app.tap(tabBar);
        app.screenshot("main");
        assertEquals("store", main.getCurrentSubView());
        assertTrue(app.shownText().contains("The Plain Book"));
    }
}
