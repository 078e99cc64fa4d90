/*
 * Opens BK_0003 by a link, turns to the page that offers Start exam, and runs two exams through
 * the app's alerts, answering each with a button and reading its message. Check boxes are found by
 * identifier and buttons by their action property. The first exam ticks one right and one wrong
 * box, and the second starts again before scoring. Asking for a score with no exam running is
 * refused.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusBookViewExamBar;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Exam and score: the book's exam page starts a timed exam, scores the answers given since
 * it started, and resets the score.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamTest {
    @Test
    public void theExamScoresTheAnswersGivenSinceItStarted() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=open&item=BK_0003");
        app.tap(Reader.pageTo(app, "Start exam"));
        // The positive answer starts the timed exam, after which the exam bar's label shows the
        // elapsed time (경과).
        assertEquals("시험을 시작하시겠습니까?", answer(app, AlertDialog.BUTTON_POSITIVE));
        assertTrue(app.views(PapyrusBookViewExamBar.class).get(0).getTextLabel().getText().toString().contains("경과"));
        app.tap(box(app, "blue")); // right
        app.tap(box(app, "red")); // wrong
        app.screenshot("exam");
        app.tap(button(app, "score"));
        assertEquals("시험을 종료하고 채점을 하시겠습니까?", answer(app, AlertDialog.BUTTON_POSITIVE));
        // Ending the exam removes the exam bar before the score alert appears.
        assertTrue(app.views(PapyrusBookViewExamBar.class).isEmpty());
        assertTrue(answer(app, AlertDialog.BUTTON_NEGATIVE).endsWith("1/2")); // OK keeps the score

        // A second start clears the first answers: only "red", now unticked and right, counts.
        app.tap(button(app, "exam"));
        answer(app, AlertDialog.BUTTON_POSITIVE);
        app.tap(box(app, "red"));
        app.tap(button(app, "score"));
        answer(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(answer(app, AlertDialog.BUTTON_POSITIVE).endsWith("1/2")); // reset

        app.tap(button(app, "score"));
        // With the exam ended and its score answered, the score button only reports that no exam
        // is running.
        assertEquals("진행 중인 시험이 아닙니다.", answer(app, AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Returns the first button whose action property equals the given name, or null when none
     * does.
     */
    private static PapyrusButton button(AppStart app, String action) {
        for (PapyrusButton button : app.views(PapyrusButton.class)) {
            if (action.equals(button.valueForProperty("action"))) {
                return button;
            }
        }
        return null;
    }

    private static PapyrusCheckBox box(AppStart app, String id) {
        for (PapyrusCheckBox box : app.views(PapyrusCheckBox.class)) {
            if (id.equals(box.getIdentifier())) {
                return box;
            }
        }
        // A missing box fails at once, with its identifier in the message.
        throw new AssertionError("no check box " + id);
    }

    /** The message of the alert shown, which is then answered with the given button. */
    private static String answer(AppStart app, int which) throws Exception {
        // Only the latest alert is read, so each call must follow the action that showed it;
        // settle after the click lets the app act on the answer first.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(which).performClick();
        app.settle();
        return message;
    }
}
