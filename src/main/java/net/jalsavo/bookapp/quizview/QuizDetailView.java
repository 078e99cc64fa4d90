/*
 * After the base class inflates the quiz detail layout, binds its navigation bar and SBML scroll
 * view to the inherited fields and makes the bar tall enough to cover the status bar plus a fixed
 * bar height.
 */
package net.jalsavo.bookapp.quizview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.QuizDetailBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class QuizDetailView extends QuizDetailBaseView {

    public QuizDetailView(Context context) {
        super(context);
    }

    public QuizDetailView(Context context, Rect frame) {
        super(context, frame);
    }

    public QuizDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // subviews...
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R.id.sbmlView);

        float statusBarHeight = BaseKit.getStatusBarHeight();
        float x, y, w, h;
        x = mNavibarView.getFrame().x;
        y = mNavibarView.getFrame().y;
        w = mNavibarView.getBounds().width;
        // Keeps the frame's x and y and the bounds width, so only the height changes: status bar
        // height plus DP2PX(44.0F), e.g. 72 + 132 = 204. navibarView must be in the layout, as
        // mNavibarView is used here with no null check.
        h = statusBarHeight + DisplayUtils.DP2PX(44.0F);
        mNavibarView.setFrame(new Rect(x, y, w, h));
    }

}
