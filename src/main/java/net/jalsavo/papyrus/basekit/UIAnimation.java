package net.jalsavo.papyrus.basekit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Animated changes of view geometry, the counterpart of UIView.animateWithDuration.
 *
 * While the block of animateWithDuration runs, isReadyToAnimate() is true and the view setters
 * report their new values here. Frames, bounds, origins, centres and alpha are applied by the
 * setters at once; the animation starts from the state the views had before the block, which is
 * captured from the window of the topmost activity when the block starts. A transform is only
 * recorded by its setter and is applied here, as the view's scale, rotation and translation. The
 * completion runs on the main thread once the duration is over, with Boolean.TRUE.
 */
public class UIAnimation {

    private static final ThreadLocal<Transaction> sTransaction = new ThreadLocal<Transaction>();

    /**
     * What one animation block changed.
     */
    private static class Transaction {
        final LinkedHashMap<View, CGAffineTransform> transforms = new LinkedHashMap<View, CGAffineTransform>();
        final Transition transition;
        final Transaction outer;
        boolean hasTargets;

        Transaction(Transition transition, Transaction outer) {
            this.transition = transition;
            this.outer = outer;
        }

        /**
         * Limits the transition to the views the block changed, so that other layout changes in
         * the same frame do not animate.
         */
        void addTarget(View view) {
            if (transition != null) {
                transition.addTarget(view);
                hasTargets = true;
            }
        }
    }

    public static void animateWithDuration(final long durationMS, final Runnable block, final RunBlock completion) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Views belong to the main thread, so the whole animation moves there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    animateWithDuration(durationMS, block, completion);
                }
            });
            return;
        }

        ViewGroup sceneRoot = getSceneRoot();
        TransitionSet transition = null;
        if (sceneRoot != null && durationMS > 0) {
            // Captures the state of the window before the block changes it.
            transition = new TransitionSet();
            transition.addTransition(new ChangeBounds());
            transition.addTransition(new ChangeAlpha());
            transition.setDuration(durationMS);
            TransitionManager.beginDelayedTransition(sceneRoot, transition);
        }

        Transaction transaction = new Transaction(transition, sTransaction.get());
        sTransaction.set(transaction);
        try {
            block.run();
        } finally {
            sTransaction.set(transaction.outer);
        }

        if (transition != null && !transaction.hasTargets && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Nothing to fade or move: a transition without targets would animate every view.
            TransitionManager.endTransitions(sceneRoot);
        }

        for (View view : transaction.transforms.keySet()) {
            applyTransform(view, transaction.transforms.get(view), durationMS);
        }

        if (completion != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    completion.run(Boolean.TRUE);
                }
            }, Math.max(durationMS, 0));
        }
    }

    /**
     * True only on the thread that runs an animation block, while it runs.
     */
    public static boolean isReadyToAnimate() {
        return sTransaction.get() != null;
    }

    /**
     * The transform set for the view in the running block, or else the one the view shows now.
     */
    public static CGAffineTransform getTransform(View view) {
        Transaction transaction = sTransaction.get();
        if (transaction != null && transaction.transforms.containsKey(view)) {
            return transaction.transforms.get(view);
        }
        return getTransformOfView(view);
    }

    public static void setTransform(View view, CGAffineTransform transform) {
        Transaction transaction = sTransaction.get();
        if (transaction != null) {
            transaction.transforms.put(view, (transform != null) ? transform : CGAffineTransform.identity());
        }
    }

    /**
     * The setters below are called by the view setters after they applied the value. They make
     * the view a target of the transition begun for the block, which then animates it from its
     * state before the block to the value set.
     */
    public static void setFrame(View view, Rect frame) {
        addTarget(view);
    }

    public static void setBounds(View view, Rect bounds) {
        addTarget(view);
    }

    public static void setOrigin(View view, Point origin) {
        addTarget(view);
    }

    public static void setCenter(View view, Point center) {
        addTarget(view);
    }

    public static void setAlpha(View view, float alpha) {
        addTarget(view);
    }

    private static void addTarget(View view) {
        Transaction transaction = sTransaction.get();
        if (transaction != null) {
            transaction.addTarget(view);
        }
    }

    //
    // Private
    //

    private static ViewGroup getSceneRoot() {
        try {
            Activity activity = BaseKit.getTopmostActivity();
            if (activity != null && !activity.isFinishing() && activity.getWindow() != null) {
                View decorView = activity.getWindow().getDecorView();
                if (decorView instanceof ViewGroup && decorView.isLaidOut()) {
                    return (ViewGroup) decorView;
                }
            }
        } catch (NullPointerException notInitialized) {
            // BaseKit is not initialized, so there is no window to animate in.
        }
        return null;
    }

    private static void applyTransform(View view, CGAffineTransform transform, long durationMS) {
        view.animate().cancel();
        if (durationMS > 0) {
            view.animate()
                    .scaleX(transform.getScaleX())
                    .scaleY(transform.getScaleY())
                    .rotation(transform.getRotation())
                    .translationX(transform.tx)
                    .translationY(transform.ty)
                    .setDuration(durationMS)
                    .start();
        } else {
            view.setScaleX(transform.getScaleX());
            view.setScaleY(transform.getScaleY());
            view.setRotation(transform.getRotation());
            view.setTranslationX(transform.tx);
            view.setTranslationY(transform.ty);
        }
    }

    private static CGAffineTransform getTransformOfView(View view) {
        CGAffineTransform transform = CGAffineTransform.makeScale(view.getScaleX(), view.getScaleY());
        transform = transform.concat(CGAffineTransform.makeRotation(view.getRotation()));
        return transform.concat(CGAffineTransform.makeTranslation(view.getTranslationX(), view.getTranslationY()));
    }

    /**
     * Fades views whose alpha the block changed.
     */
    private static class ChangeAlpha extends Transition {
        private static final String PROPNAME_ALPHA = "net.jalsavo.papyrus:UIAnimation:alpha";

        @Override
        public void captureStartValues(TransitionValues transitionValues) {
            transitionValues.values.put(PROPNAME_ALPHA, transitionValues.view.getAlpha());
        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {
            transitionValues.values.put(PROPNAME_ALPHA, transitionValues.view.getAlpha());
        }

        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            if (startValues == null || endValues == null) {
                return null;
            }
            float startAlpha = (Float) startValues.values.get(PROPNAME_ALPHA);
            float endAlpha = (Float) endValues.values.get(PROPNAME_ALPHA);
            if (startAlpha == endAlpha) {
                return null;
            }
            endValues.view.setAlpha(startAlpha);
            return ObjectAnimator.ofFloat(endValues.view, View.ALPHA, startAlpha, endAlpha);
        }
    }
}
