/*
 * Opens the passcode sub view by name and checks its controller class and the prompt text it
 * shows.
 */
package net.jalsavo.bookapp.passcodeview;

import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Passcode: the screen's class is found by name and opens on the passcode page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PasscodeViewTest {
    @Test
    public void thePasscodeScreenOpens() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "passcode");
        app.screenshot("passcode");
        assertTrue(Steps.controller(app, "passcode") instanceof PasscodeViewController);
        assertTrue(app.shownText().toString(), app.shownText().contains("The screen lock asks for your passcode."));
    }
}
