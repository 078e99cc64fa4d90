package net.jalsavo.bookapp.cloudview;

import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The cloud sub view opens on its account page (the account jobs have their own tests). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudViewOpensTest {
    @Test
    public void theAccountScreenOpens() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "cloud");
        app.screenshot("cloud");
        assertTrue(Steps.controller(app, "cloud") instanceof CloudViewController);
        assertTrue(app.shownText().toString(), app.shownText().contains("Account"));
    }
}
