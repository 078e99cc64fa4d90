/*
 * Displays a text message through a caller-supplied UILabel; setMessage and getMessage read and
 * write that label's text.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

public class BKMessageView extends BKView {

    /* data members */

    protected UILabel mMessageLabel;

    /* constructors */

    public BKMessageView(Context context) {
        super(context);
    }

    public BKMessageView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /* public methods */

    public void setMessageLabel(UILabel messageLabel) {
        mMessageLabel = messageLabel;
    }

    public UILabel getMessageLabel() {
        return mMessageLabel;
    }

    public void setMessage(String message) {
        // The label has to be set with setMessageLabel first; without one, this and getMessage
        // fail on the null field.
        mMessageLabel.setText(message);
    }

    public String getMessage() {
        // The label's CharSequence text is returned as a String.
        return mMessageLabel.getText().toString();
    }
};
