/*
 * A message view that shows a progress bar and passes a cancel press on to a delegate. The bar can
 * be set in two ways. When onCreateView gets no attributes, it builds a plain ProgressBar in code.
 * onInflateView instead looks up the child tagged "progressBar". The size and progress accessors
 * read and write that bar directly, so one of these paths must have set it before they are called.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusProgressMessageView extends PapyrusMessageView {
    //====================================================================================================
    // Properties (Public)
    //====================================================================================================

    public interface Delegate {
        /**
         * Called by cancelButtonPressed, with this view as the argument.
         */
        void messageViewDidPressCancelButton(PapyrusProgressMessageView messageView);
    }

    protected Delegate mDelegate;
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    public Delegate getDelegate() {
        return mDelegate;
    }

    protected ProgressBar mProgressBar;
    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    //====================================================================================================
    // Constructor
    //====================================================================================================

    public PapyrusProgressMessageView(Context context) {
        super(context);
    }
    public PapyrusProgressMessageView(Context context, Rect frame) {
        super(context, frame);
    }
    public PapyrusProgressMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PapyrusProgressMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //====================================================================================================
    // View
    //====================================================================================================

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // A bar is created here only when there are no attributes to build from; otherwise
        // mProgressBar keeps whatever was set elsewhere, such as by the tag lookup in
        // onInflateView.
        if (attrs == null) {
            setProgressBar(new ProgressBar(getContext()));
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Replaces any bar set earlier with the layout child tagged "progressBar"; the cast
        // expects that lookup to give a ProgressBar or null.
        setProgressBar((ProgressBar)findViewWithTag("progressBar", ProgressBar.class));
    }

    //====================================================================================================
    // Layout
    //====================================================================================================

    @Override
    public void initAttributes() {
        super.initAttributes();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
    }

    //====================================================================================================
    // Properties
    //====================================================================================================

    public void setTotalSize(int size) {
        // Requires mProgressBar to be set, or the call throws NullPointerException; the bar stores
        // its maximum as an int, which getTotalSize widens to long.
        mProgressBar.setMax(size);
    }
    public long getTotalSize() {
        return mProgressBar.getMax();
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }
    /**
     * The bar's int progress is returned widened to float.
     */
    public float getProgress() {
        return mProgressBar.getProgress();
    }
    /**
     * The View argument matches the signature Android uses for click handlers and is not read; a
     * delegate must be set first, or the call throws NullPointerException.
     */
    public void cancelButtonPressed(View button) {
        mDelegate.messageViewDidPressCancelButton(this);
    }
}
