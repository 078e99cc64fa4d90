/*
 * Extends UIView with setup hooks, a size-change callback, toast and alert helpers, a multi-button
 * prompt and touch routing. Programmatic constructors run initAttributes and then initSubviews at
 * once, while XML-inflated views wait for onFinishInflate. setFrame and setBounds report the new
 * size to didChangeSize after the superclass call. Prompt taps come back through
 * didClickButtonAtIndex with a computed button index and the caller's message number. Touches are
 * dropped when mDropsTouches is set, go to mTouchResponder when it is non-null, and otherwise
 * reach the superclass.
 */
package net.jalsavo.papyrus.basekit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKView extends UIView {

    /**
     * When true, all four touch callbacks return at once, before the responder is checked, so
     * neither the responder nor the superclass sees the event.
     */
    private boolean mDropsTouches;
    /**
     * When non-null, this receives every touch event instead of the superclass; null restores the
     * inherited handling.
     */
    private UIResponder mTouchResponder;

    public BKView(Context context) {
        super(context);
        this.initAttributes();
        this.initSubviews();
    }

    public BKView(Context context, Rect frame) {
        super(context, frame);
        this.initAttributes();
        this.initSubviews();
    }

    /**
     * The AttributeSet constructors skip the setup hooks; those run only when onFinishInflate is
     * called, so each construction path runs them once.
     */
    public BKView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // The superclass finishes inflation first, so the hooks can see the inflated children.
        super.onFinishInflate();
        this.initAttributes();
        this.initSubviews();
    }

    /**
     * Empty hook for subclasses; every path that runs it calls it before initSubviews.
     */
    public void initAttributes() {
    }

    /**
     * Empty hook for subclasses, run after initAttributes so it can rely on attributes already
     * set.
     */
    public void initSubviews() {
    }

    public void setDropTouches(boolean dropTouches) {
        mDropsTouches = dropTouches;
    }

    public boolean dropsTouches() {
        return mDropsTouches;
    }

    public void setTouchResponder(UIResponder touchResponder) {
        mTouchResponder = touchResponder;
    }

    public UIResponder getTouchResponder() {
        return mTouchResponder;
    }

    @Override
    public void setFrame(Rect frame) {
        super.setFrame(frame);
        // Called after the superclass has taken the frame, and on every call, even when the size
        // is unchanged.
        this.didChangeSize(frame.size());
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        // Same pattern as setFrame, passing the size of the new bounds.
        this.didChangeSize(bounds.size());
    }

    /**
     * No-op by default; subclasses override it to relayout for the given size.
     */
    protected void didChangeSize(Size size) {
    }

    public void showMessage(String string) {
        // The text goes through NSString.getStringByUnescapingNewline before it is shown in a
        // BKToast.
        string = NSString.getStringByUnescapingNewline(string);
        new BKToast(string).show();
    }

    public void alertMessage(String string) {
        // The topmost view controller is used as the dialog's context, so the alert appears over
        // whatever screen is in front.
        UIViewController vc = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(vc);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(string));
        builder.setPositiveButton(R.string.label_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog alertDialog = builder.create();
        // The dialog is cancelable, so the back key can close it without the OK listener running.
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    public void alertMessageWithError(String string, int error) {
        UIViewController vc = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(vc);
        // The code appends the code before unescaping: "Failed" with 5 becomes "Failed (ERROR=5)".
        string = String.format("%s (ERROR=%d)", string, error);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(string));
        builder.setPositiveButton(R.string.label_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    public void alertMessageWithHandler(String string, final RunBlock handler) {
        UIViewController vc = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(vc);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(string));
        builder.setPositiveButton(R.string.label_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The handler runs only from OK, after dismissal, with a null argument;
                        // cancelling with back never calls it.
                        handler.run(null);
                    }
                }
        );
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Button indices: cancel is 0 when given, and the other titles follow in order. With cancel
     * "No" and titles {"A","B","C"}, No→0, A→1 (positive), B→2 (neutral), C→3 (custom button).
     * Without cancel, A→0, B→1, C→2.
     */
    public void promptMessageWithNumber(final int number, String title, String message,
                                        final String cancelButtonTitle, String... otherButtonTitles) {
        UIViewController vc = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(vc);
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));

        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            builder.setPositiveButton(otherButtonTitles[0],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                            // The positive button carries the first other title, so its index is 1
                            // only when a cancel button holds 0.
                            didClickButtonAtIndex((cancelButtonTitle != null) ? 1 : 0, number);
                        }
                    }
            );
        }
        // 취소 버튼
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                            didClickButtonAtIndex(0, number);
                        }
                    }
            );
        }
        // A one-element array lets the custom-button listeners, created before the dialog exists,
        // reach it at click time; it is filled right after create.
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        LinearLayout extraButtons = new LinearLayout(vc);
        extraButtons.setOrientation(LinearLayout.VERTICAL);
        if (otherButtonTitles != null) {
            // The loop starts at 1 because title 0 already took the positive slot. Title 1 takes
            // the single neutral slot, and titles 2 onward become buttons in a vertical layout.
            for (int i = 1; i < otherButtonTitles.length; i++) {
                final int buttonIndex = i + ((cancelButtonTitle != null) ? 1 : 0);
                if (i > 1) {
                    addExtraButton(extraButtons, otherButtonTitles[i], dialogHolder, buttonIndex, number);
                    continue;
                }
                builder.setNeutralButton(otherButtonTitles[i],
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                didClickButtonAtIndex(buttonIndex, number);
                            }
                        }
                );
            }
        }
        // The custom view is set only when extra buttons exist, so prompts with up to three
        // buttons keep the stock layout.
        if (extraButtons.getChildCount() > 0) {
            builder.setView(extraButtons);
        }
        AlertDialog alertDialog = builder.create();
        dialogHolder[0] = alertDialog;
        // The dialog is not cancelable, so it closes only through one of its buttons and every
        // close reports an index.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * This overload mirrors the varargs version for an ArrayList, with the same index scheme and
     * the same handling of a null or empty list.
     */
    public void promptMessageWithNumber(final int number, String title, String message,
                                        final String cancelButtonTitle, ArrayList<String> otherButtonTitles) {
        UIViewController vc = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(vc);
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));

        if (otherButtonTitles != null && otherButtonTitles.size() > 0) {
            builder.setPositiveButton(otherButtonTitles.get(0),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                            didClickButtonAtIndex((cancelButtonTitle != null) ? 1 : 0, number);
                        }
                    }
            );
        }
        // 취소 버튼
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                            didClickButtonAtIndex(0, number);
                        }
                    }
            );
        }
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        LinearLayout extraButtons = new LinearLayout(vc);
        extraButtons.setOrientation(LinearLayout.VERTICAL);
        if (otherButtonTitles != null) {
            // As in the varargs version, index 1 fills the neutral slot and later entries go to
            // the custom layout.
            for (int i = 1; i < otherButtonTitles.size(); i++) {
                final int buttonIndex = i + ((cancelButtonTitle != null) ? 1 : 0);
                if (i > 1) {
                    addExtraButton(extraButtons, otherButtonTitles.get(i), dialogHolder, buttonIndex, number);
                    continue;
                }
                builder.setNeutralButton(otherButtonTitles.get(i),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                didClickButtonAtIndex(buttonIndex, number);
                            }
                        }
                );
            }
        }
        if (extraButtons.getChildCount() > 0) {
            builder.setView(extraButtons);
        }
        AlertDialog alertDialog = builder.create();
        // The holder must be set before show, since custom-button clicks read it to dismiss the
        // dialog.
        dialogHolder[0] = alertDialog;
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Builds a plain Button for titles past the three stock slots. Its click dismisses the dialog
     * through the holder and reports buttonIndex and number, the same way the stock buttons do.
     */
    private void addExtraButton(LinearLayout layout, String title, final AlertDialog[] dialogHolder,
                                final int buttonIndex, final int number) {
        Button button = new Button(layout.getContext());
        button.setText(title);
        button.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                dialogHolder[0].dismiss();
                didClickButtonAtIndex(buttonIndex, number);
            }
        });
        layout.addView(button);
    }

    /**
     * No-op by default. messageNumber echoes the number passed to promptMessageWithNumber, so a
     * subclass can tell concurrent prompts apart.
     */
    protected void didClickButtonAtIndex(int index, int messageNumber) {
    }

    @Override
    public void touchesBegan(MotionEvent event) {
        // The drop check comes first, so a set responder is bypassed too.
        if (mDropsTouches) {
            return;
        }
        if (mTouchResponder != null) {
            // The responder replaces the superclass path; the event is not also passed to super.
            mTouchResponder.handleTouchEvent(event);
        } else {
            super.touchesBegan(event);
        }
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        // Same order as touchesBegan: drop, then responder, then superclass.
        if (mDropsTouches) {
            return;
        }
        if (mTouchResponder != null) {
            mTouchResponder.handleTouchEvent(event);
        } else {
            super.touchesMoved(event);
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Same routing as the other touch phases, so a responder sees the end of any sequence it
        // saw begin.
        if (mDropsTouches) {
            return;
        }
        if (mTouchResponder != null) {
            mTouchResponder.handleTouchEvent(event);
        } else {
            super.touchesEnded(event);
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        // The same routing applies to cancellation. While touches are dropped, neither the
        // responder nor the superclass learns of the cancel.
        if (mDropsTouches) {
            return;
        }
        if (mTouchResponder != null) {
            mTouchResponder.handleTouchEvent(event);
        } else {
            super.touchesCancelled(event);
        }
    }

}
