package net.jalsavo.bookapp.worksview;

import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 28: the works screen lists the background work that a link started (a main-app work finds no title, so it shows the unnamed label). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorksViewTest {
    @Test
    public void aStartedWorkIsListed() throws Exception {
        AppStart app = AppStart.launch();
        String unnamedWork = RuntimeEnvironment.getApplication().getString(R.string.label_default_work_title);
        app.open("yulhyulgangho://app/?action=work-start&subview=ticker");
        Steps.subview(app, "works");
        app.screenshot("works");
        assertTrue(Steps.controller(app, "works") instanceof WorksViewController);
        assertTrue(app.shownText().toString(), app.shownText().contains(unnamedWork));
        assertTrue("the sub view's title shows in its bar: " + app.shownText(), app.shownText().contains("Works"));
    }
}
