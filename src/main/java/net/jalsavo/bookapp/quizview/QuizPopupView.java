/*
 * Passes all four constructor forms straight to the quiz popup base view and, after the base
 * inflation step, binds the layout's SBML scroll view to the inherited mSbmlView field.
 */
package net.jalsavo.bookapp.quizview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.QuizPopupBaseView;

public class QuizPopupView extends QuizPopupBaseView {

    public QuizPopupView(Context context) {
        super(context);
    }

    public QuizPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    public QuizPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        // Called first so the lookup below follows the base class's own inflation.
        super.onInflateView();

        // find sub views...
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R.id.sbmlView);
    }

}
