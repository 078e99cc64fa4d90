/*
 * Adds swipe handling to a scroll view: initAttributes attaches four single-touch swipe
 * recognizers, one for each of left, right, up and down. All four send to
 * didSwipeWithGestureRecognizer, which passes the recognizer's configured direction to the
 * delegate. The delegate is typed as the extended Delegate interface, and getDelegate casts the
 * stored base delegate back to that type.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UISwipeGestureRecognizer;
import net.jalsavo.papyrus.basekit.UISwipeGestureRecognizer.SwipeGestureDirection;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusVideoControlView extends PapyrusSbmlScrollView {

    /**
     * Extending the base delegate lets the superclass keep the one delegate reference that
     * getDelegate later casts back.
     */
    public interface Delegate extends PapyrusSbmlView.Delegate {
        void videoControlViewDidSwipeToDirection(PapyrusVideoControlView videoControlView, SwipeGestureDirection direction);
    }

    public PapyrusVideoControlView(Context context, Rect frame) {
        super(context, frame);
    }

    public void initAttributes() {
        super.initAttributes();
        // The recognizers are attached as part of attribute setup, after the superclass has
        // initialised its own attributes.
        this.initSwipeRecognizer();
    }

    private void initSwipeRecognizer() {
        // Each recognizer is given a single direction, so four are needed to cover all of them.
        UISwipeGestureRecognizer leftRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer rightRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer topRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer bottomRecognizer = new UISwipeGestureRecognizer();

        leftRecognizer.setDirection(SwipeGestureDirection.LEFT);
        leftRecognizer.setNumberOfTouchesRequired(1);
        // The action is given as a method-name string matching didSwipeWithGestureRecognizer
        // below; keep the two in step when renaming.
        leftRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(leftRecognizer);

        rightRecognizer.setDirection(SwipeGestureDirection.RIGHT);
        rightRecognizer.setNumberOfTouchesRequired(1);
        rightRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(rightRecognizer);

        topRecognizer.setDirection(SwipeGestureDirection.UP);
        topRecognizer.setNumberOfTouchesRequired(1);
        topRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(topRecognizer);

        bottomRecognizer.setDirection(SwipeGestureDirection.DOWN);
        bottomRecognizer.setNumberOfTouchesRequired(1);
        bottomRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(bottomRecognizer);
    }

    public void setDelegate(Delegate delegate) {
        // Taking only the extended Delegate type is what makes the cast in getDelegate hold for
        // delegates set through this method.
        super.setDelegate(delegate);
    }

    public Delegate getDelegate() {
        return (Delegate)super.getDelegate();
    }

    public void didSwipeWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        // The cast relies on only the swipe recognizers above targeting this method. The reported
        // direction is the one the recognizer was set up with, so the left recognizer always
        // reports LEFT. With no delegate the swipe is dropped.
        UISwipeGestureRecognizer swipeGestureRecognizer = (UISwipeGestureRecognizer)gestureRecognizer;
        if (this.getDelegate() != null)
            this.getDelegate().videoControlViewDidSwipeToDirection(this, swipeGestureRecognizer.getDirection());
    }
}
