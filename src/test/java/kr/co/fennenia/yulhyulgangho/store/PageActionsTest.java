/*
 * Exercises a quiz page's own actions through its buttons: a wrong and then a right answer around
 * ticking the seoul checkbox, and a reset that clears the tick. It also clears a typed name, hides
 * and shows the hint text, and sets the status label. The page's messages come next: a toast, then
 * a prompt whose own button answers and shows a further toast. The second test picks the prompt's
 * middle choice from the dialog's list view.
 */
package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.answer;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A page's own actions on its objects (answer, toggle, reset, clear, hide, show, property) and its messages (toast, prompt, alert). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageActionsTest {
    @Test
    public void thePageActsOnItsObjects() throws Exception {
        AppStart app = AppStart.launch();
        tap(app, "More");
        tap(app, "Quick quiz");
        tap(app, "Check answer");
        assertEquals("Try again.", answer(app));
        PapyrusCheckBox seoul = Screen.object(app, PapyrusCheckBox.class, "seoul");
        tap(app, "Tick");
        // The tick button sets the checkbox's selected state, which Start over clears again.
        assertTrue(seoul.isSelected());
        tap(app, "Check answer");
        assertEquals("Right!", answer(app));
        tap(app, "Start over");
        assertFalse(seoul.isSelected());

        Screen.type(app, "name", "Ana");
        tap(app, "Clear name");
        assertEquals("", Screen.views(app, EditText.class).get(0).getText().toString());
        tap(app, "Hide hint");
        assertFalse(app.shownText().contains("Hint: it starts with S"));
        tap(app, "Show hint");
        assertTrue(app.shownText().contains("Hint: it starts with S"));
        tap(app, "Mark done");
        assertEquals("Checked", Screen.object(app, PapyrusLabel.class, "status").getText());
        app.screenshot("actions");

        tap(app, "Say thanks");
        assertEquals("Thanks for playing", ShadowToast.getTextOfLatestToast());
        tap(app, "Ask");
        assertEquals("the prompt's own button runs its action", "Another round?", answer(app));
        // This toast comes from the prompt button's own action, after the answer text above.
        assertEquals("Here we go", ShadowToast.getTextOfLatestToast());
    }

    /** A prompt with three buttons offers the middle one too, and it runs its own action. */
    @Test
    public void aPromptOffersEveryButton() throws Exception {
        AppStart app = AppStart.launch();
        tap(app, "More");
        tap(app, "Quick quiz");
        tap(app, "Ask");
        // The prompt's choices are read as the dialog's ListView; a null view means the prompt
        // offered no list.
        ListView choices = (ListView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        assertTrue("the prompt lists Later", choices != null && "Later".equals(choices.getAdapter().getItem(0)));
        // performItemClick needs a row view, so the adapter builds the one at position 0; settling
        // afterwards lets the chosen action post its toast.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        app.settle();
        assertEquals("Next time", ShadowToast.getTextOfLatestToast());
    }
}
