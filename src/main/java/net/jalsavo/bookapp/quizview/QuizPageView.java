/*
 * After the base class inflates the quiz page layout, binds the navigation bar, detail container,
 * SBML scroll view and dim view to inherited fields and sizes the bar to cover the status bar. The
 * detail container and dim view are then detached from their parents. Each is stored before it is
 * removed, so the fields still refer to both views once they leave this hierarchy.
 */
package net.jalsavo.bookapp.quizview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.QuizPageBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class QuizPageView extends QuizPageBaseView {

    public QuizPageView(Context context) {
        super(context);
    }

    public QuizPageView(Context context, Rect frame) {
        super(context, frame);
    }

    public QuizPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // sub views...
        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);
        // Unlike the navigation bar, this view and the dim view may be missing from the layout;
        // the null checks below skip removal for either one.
        mDetailContainer = (UIView)findViewById(R.id.detailContainer);
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R.id.sbmlView);
        mDimView = (BKView)findViewById(R.id.dimView);
    
        // navibar...
        float statusBarHeight = BaseKit.getStatusBarHeight();
        float x, y, w, h;
        x = mNavibarView.getFrame().x;
        y = mNavibarView.getFrame().y;
        w = mNavibarView.getBounds().width;
        h = statusBarHeight + DisplayUtils.DP2PX(44.0F);
        // Same sizing rule as the detail view: x, y and width are kept, and height becomes status
        // bar height plus DP2PX(44.0F).
        mNavibarView.setFrame(new Rect(x, y, w, h));
        
        // detail...
        if (mDetailContainer != null) {
            mDetailContainer.removeFromSuperview();
        }
        
        // dim..
        if (mDimView != null) {
            mDimView.removeFromSuperview();
        }
    }

}
