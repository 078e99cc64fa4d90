/*
 * Starts the quiz sub view and answers both questions, checking the question counter and text at
 * each step and the score at the end. It then retries from the first question and checks that the
 * new score is counted from zero.
 */
package net.jalsavo.bookapp.quizview;

import static org.junit.Assert.assertTrue;

import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A quiz is answered question by question, scored, and retried from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuizViewTest {
    @Test
    public void answersAreScoredAndTheQuizCanBeRetried() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "quiz");
        Steps.tap(app, "start");
        assertShows(app, "Question 1 of 2", "How many legs has a spider?");
        // The first run answers right then wrong, which should score 1 of 2 with one right and one
        // wrong.
        Steps.tap(app, "right");
        Steps.tap(app, "next");
        assertShows(app, "Question 2 of 2", "Which one is a fruit?");
        Steps.tap(app, "wrong");
        Steps.tap(app, "finish");
        app.screenshot("quiz-score");
        assertShows(app, "Score 1 of 2", "Right 1, wrong 1");

        // Retry returns to question 1, and two right answers must give 2 of 2 with 0 wrong, so
        // nothing from the first run is carried over.
        Steps.tap(app, "retry");
        assertShows(app, "Question 1 of 2");
        Steps.tap(app, "right");
        Steps.tap(app, "next");
        Steps.tap(app, "right");
        Steps.tap(app, "finish");
        assertShows(app, "Score 2 of 2", "Right 2, wrong 0");
    }

    /**
     * Reads the screen once and checks every expected text against that one list; a failure names
     * the missing text and the whole screen.
     */
    private static void assertShows(AppStart app, String... texts) {
        List<String> shown = app.shownText();
        for (String text : texts) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
    }
}
