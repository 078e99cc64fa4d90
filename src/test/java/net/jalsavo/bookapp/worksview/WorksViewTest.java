package net.jalsavo.bookapp.worksview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.work.WorkManager;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.ShowcaseViewCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The works screen lists the background work that a link started (a main-app work finds no title, so it shows the unnamed label). */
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

    /** A work cell's Remove button removes that work, and the other work stays listed. */
    @Test
    public void removingOneWorkKeepsTheOther() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app/?action=work-start&subview=ticker");
        app.open("yulhyulgangho://app/?action=work-start&subview=lab");
        Steps.subview(app, "works");
        assertEquals(List.of("lab", "ticker"), listedWorks(app));
        app.tap(button(app, "ticker", "Remove"));
        app.screenshot("work-removed");
        assertEquals(List.of("lab"), listedWorks(app));
    }

    /** A cell's Open shows the work's control screen (a work with none stays on the list); after the works link again, the shown list is still rebuilt: two Removes take their own works, a work started by link shows. */
    @Test
    public void theListIsRebuiltAfterTheScreenComesBack() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app/?action=work-start&subview=vjob1&control-subview=about");
        for (String work : List.of("vjob2", "vjob3", "vjob4")) {
            app.open("yulhyulgangho://app/?action=work-start&subview=" + work);
        }
        Steps.subview(app, "works");
        app.tap(button(app, "vjob4", "Open"));
        assertEquals("works", ((MainViewBaseController) app.top()).getCurrentSubView());
        app.tap(button(app, "vjob1", "Open"));
        app.screenshot("work-opened");
        assertEquals("about", ((MainViewBaseController) app.top()).getCurrentSubView());
        assertTrue("the About page shows: " + app.shownText(), app.shownText().contains("Yulhyulgangho"));
        Steps.subview(app, "works");
        app.tap(button(app, "vjob2", "Remove"));
        app.tap(button(app, "vjob3", "Remove"));
        WorkManager works = WorkManager.getWorkManager();
        assertEquals(List.of(true, false, false, true), List.of(works.containsWorkForSubView("vjob1"), works.containsWorkForSubView("vjob2"),
                works.containsWorkForSubView("vjob3"), works.containsWorkForSubView("vjob4")));
        app.open("yulhyulgangho://app/?action=work-start&subview=vjob5");
        List<String> listed = listedWorks(app);
        listed.removeIf(work -> !work.startsWith("vjob"));
        assertEquals(List.of("vjob1", "vjob4", "vjob5"), listed);
    }

    /** The button with the label in the shown cell of the work. */
    private static PapyrusButton button(AppStart app, String work, String label) {
        for (PapyrusButton button : app.views(PapyrusButton.class)) {
            for (android.view.ViewParent p = button.getParent(); p != null; p = p.getParent()) {
                if (p instanceof ShowcaseViewCell && work.equals(((ShowcaseViewCell) p).getDisplayUnit().getDataDict().get("subview")) && label.equals(button.getLabel())) {
                    return button;
                }
            }
        }
        throw new AssertionError("no " + label + " for " + work);
    }

    /** The works the list shows, by sub view, in name order. */
    private static List<String> listedWorks(AppStart app) {
        app.shownText();
        List<String> works = new ArrayList<>();
        for (ShowcaseViewCell cell : app.views(ShowcaseViewCell.class)) {
            Object subView = (cell.getDisplayUnit() != null) ? cell.getDisplayUnit().getDataDict().get("subview") : null;
            if (subView != null) {
                works.add(String.valueOf(subView));
            }
        }
        java.util.Collections.sort(works);
        return works;
    }
}
