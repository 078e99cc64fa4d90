/*
 * Holds only two nested interfaces for quiz views. Delegate extends StoreBaseView.Delegate with
 * the host calls for environment values, quiz start state, swipes and answered objects. Impl lets
 * a view show whether an answer was correct for a given duration.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;

public class QuizBaseView {

    public interface Delegate extends StoreBaseView.Delegate {
        HashMap<String, String> getEnvironmentForQuizView(StoreBaseView quizView);
        boolean isQuizStartedForQuizView(StoreBaseView quizView);
        void quizViewDidSwipeWithGestureRecognizer(StoreBaseView quizView, UIGestureRecognizer gestureRecognizer);
        void quizViewDidAnswerForObjects(StoreBaseView view, ArrayList<PapyrusObject> answerObjects, boolean answer);
    }

    public interface Impl {
        void showInstantAnswer(boolean correct, double duration);
    }
}
