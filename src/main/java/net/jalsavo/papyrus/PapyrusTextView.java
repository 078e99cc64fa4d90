/*
 * Text input control for a Papyrus page, backed by a UITextView that fills its bounds. setObject
 * copies the object's text, font, alignment, color and editable properties into the view, and the
 * UITextView delegate callbacks turn the begin, change and end of editing into configured actions
 * and scripts, looked up per event with a general fallback. mEditing, set between begin and end,
 * makes deactivation and suspension report a state change. The control also saves and restores its
 * text as state, checks it against an answer property, validates it by format, and handles copy
 * and paste actions.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIPasteboard;
import net.jalsavo.papyrus.basekit.UITextView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTextView extends PapyrusInputControl implements UITextView.Delegate {
    protected UITextView mTextView;
    protected boolean mEditing;
    private int mTextColor;

    /**
     * Always reports a zero size; the helper and frame are not consulted.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    public PapyrusTextView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Opaque black; setObject uses it as the fallback when the object has no text-color.
        mTextColor = Color.argb(255, 0, 0, 0);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mTextView = new UITextView(getContext(), getBounds());
        // Flexible width and height
        mTextView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mTextView.setBackgroundColor(Color.TRANSPARENT);
        mTextView.setTextAlignment(NSText.NSTextAlignment.Left);
        // The delegate is set here, set again on didActivate and cleared on didDeactivate.
        mTextView.setDelegate(this);
        addView(mTextView);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Each property falls back to a default: empty text, font "1", the view's current
        // alignment (Left from initSubviews), the current color and editable true.
        setText(valueForProperty("text", ""));
        setFont(helper.resolveFontForProperty("font", "1"));
        setTextAlignment(textAlignmentForProperty("text-align", mTextView.getTextAlignment2()));
        setTextColor(colorForProperty("text-color", mTextColor));
        setEditable(boolValueForProperty("editable", true));
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    public String getPlaceholder() {
        return mTextView.getHint().toString();
    }

    public void setFont(UIFont font) {
        mTextView.setFont(font);
    }

    public UIFont getFont() {
        return mTextView.getFont();
    }

    public void setTextAlignment(NSText.NSTextAlignment textAlignment) {
        mTextView.setTextAlignment(textAlignment);
    }

    public NSText.NSTextAlignment getTextAlignment2() {
        return mTextView.getTextAlignment2();
    }

    public void setTextColor(int color) {
        // The color is kept in mTextColor so getTextColor returns it without asking the view.
        mTextColor = color;
        mTextView.setTextColor(color);
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setEditable(boolean editable) {
        // Editability is stored as the view's enabled flag.
        mTextView.setEnabled(editable);
    }

    public boolean isEditable() {
        return mTextView.isEnabled();
    }

    @Override
    public void didActivate() {
        super.didActivate();
        mTextView.setDelegate(this);
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // An edit still in progress is reported as a state change before the delegate is detached
        // below, since later text view events no longer reach this control.
        if (mEditing) {
            didChangeState();
        }
        mTextView.setDelegate(null);
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        if (mEditing) {
            didChangeState();
        }
    }

    // PapyrusInputControl

    @Override
    public String getValue() {
        // Newlines are escaped, so a line break between a and b becomes the four characters a,
        // backslash, n, b.
        return mTextView.getText().toString().replace("\n", "\\n");
    }

    // PapyrusObjectView

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        // Only the text key is applied here; other keys are left to the superclass call.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("text")) {
                setText(value);
            }
        }
    }

    @Override
    public void setStateParams(HashMap<String, Object> params) {
        mTextView.setText(NSDictionary.getStringForKey(params, "text"));
    }

    @Override
    public void resetStateParams() {
        // Restores the text and the enabled flag from the object's properties; with no text
        // property the text is set to null.
        mTextView.setText(valueForProperty("text", null));
        mTextView.setEnabled(boolValueForProperty("enabled", true));
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        if (mTextView.getText() != null) {
            // Anonymous HashMap subclass filled in its initializer; null is returned when the view
            // has no text.
            return new HashMap<String, Object>() {{
                put("text", mTextView.getText().toString());
            }};
        } else {
            return null;
        }
    }

    @Override
    public void clear() {
        mTextView.setText("");
        // Clearing focuses the field, then fires the clear actions and then the clear scripts.
        becomeFirstResponder();
        // Perform actions
        performActionWhenClear();
        // Perform scripts
        performScriptWhenClear();
    }

    @Override
    public boolean isRightAnswer() {
        // Matches only when an answer property exists and equals the trimmed text exactly; e.g.
        // answer cat with typed " cat " is right, but "Cat" is not.
        String trimmedText = NSString.getStringByTrimmingWhitespaces(mTextView.getText().toString());
        String nAnswer = valueForProperty("answer", null);
        return (nAnswer != null && nAnswer.equals(trimmedText));
    }

    @Override
    public boolean isWrongAnswer() {
        String trimmedText = NSString.getStringByTrimmingWhitespaces(mTextView.getText().toString());
        String nAnswer = valueForProperty("answer", null);
        // Exact complement of isRightAnswer: a missing answer counts as wrong.
        return (nAnswer == null || !nAnswer.equals(trimmedText));
    }

    @Override
    public boolean validate() {
        String trimmedText = NSString.getStringByTrimmingWhitespaces(mTextView.getText().toString());

        // If the text is empty
        if (trimmedText.length() == 0) {
            boolean invalidWhenEmpty = boolValueForProperty("invalid-when-empty", false);
            if (invalidWhenEmpty) {
                String invalidMessage = valueForProperty("message-when-empty", null);
                performActionWhenInvalidForReason("empty", invalidMessage);
                performScriptWhenInvalidForReason("empty", invalidMessage);
                return false;
            }
        }

        String validFormat = valueForProperty("valid-format", null);
        if (validFormat != null) {
            if (!isValidText(trimmedText, validFormat)) {
                // Like the empty case, fires the action then the script, here with reason invalid
                // and a message that may be null.
                String invalidMessage = valueForProperty("message-when-invalid", null);
                performActionWhenInvalidForReason("invalid", invalidMessage);
                performScriptWhenInvalidForReason("invalid", invalidMessage);
                return false;
            }
        }

        // Default: Valid
        return true;
    }

    @Override
    public void performAction(String name, PapyrusActionParams params) {
        if (name.equals("copy")) {
            // Copy only acts on the clipboard target, which is the default; any other target does
            // nothing. On copy a localized confirmation is shown.
            String target = params.valueForProperty("target", "clipboard");
            if (target.equals("clipboard")) {
                UIPasteboard.setString(getText());
                showMessage(BKResources.getLocalizedString(R.string.msg_data_006, "클립보드에 복사되었습니다."));
            }
        } else if (name.equals("paste")) {
            String source = params.valueForProperty("source", "clipboard");
            if (source.equals("clipboard")) {
                String pasteboardText = UIPasteboard.getString();
                // Paste replaces the whole text, then fires the change event itself so listeners
                // see it as an edit.
                setText(pasteboardText);
                performActionWhenEditingWithEvent("change");
                performScriptWhenEditingWithEvent("change");
            }
        } else {
            // Unknown action names go to the superclass.
            super.performAction(name, params);
        }
    }

    @Override
    public void relayAction()
    {
        becomeFirstResponder();
    }

    @Override
    public boolean becomeFirstResponder()
    {
        return mTextView.becomeFirstResponder();
    }

    @Override
    public boolean resignFirstResponder()
    {
        return mTextView.resignFirstResponder();
    }

    protected boolean isValidText(String text, String format) {
        // The keyword email selects the address check; any other format is used as a pattern for
        // NSString.matchesStringWithPattern.
        if (format.equals("email")) {
            return NSString.isEmailAddress(text);
        }
        return NSString.matchesStringWithPattern(text, format);
    }

    protected void performActionWhenEditingWithEvent(String event) {
        // Event-specific settings win: for event change, action-when-editing@change is read before
        // action-when-editing, and params-when-editing@change is replaced by params-when-editing
        // when it is missing or empty.
        String action = valueForProperty(String.format("action-when-editing@%s", event), null);
        if (action == null) {
            action = valueForProperty("action-when-editing", null);
        }

        if (action != null) {
            HashMap<String, Object> params = paramsForProperty(String.format("params-when-editing@%s", event));
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-editing");
            }

            PapyrusDataActionParams dParams = new PapyrusDataActionParams(params);
            // The current text is added to the params under text, overriding any configured value
            // of that name.
            dParams.setValueForProperty("text", getText());
            getDelegate().objectViewDidFireAction(this, action, dParams);
        }
    }

    protected void performScriptWhenEditingWithEvent(String event) {
        String script = valueForProperty(String.format("script-when-editing@%s", event), null);
        if (script == null) {
            script = valueForProperty("script-when-editing", null);
        }
        if (script != null) {
            // With no form configured the script gets a map holding the current text; otherwise it
            // gets the form name instead.
            String form = valueForProperty(String.format("form-when-editing@%s", event), null);
            if (form == null) {
                form = valueForProperty("form-when-editing", null);
            }
            if (form == null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("text", getText());
                getDelegate().objectViewDidRequestToPerformScript(this, script, params);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
    }

    // UITextView.Delegate

    @Override
    public boolean textViewShouldChangeTextInRange(UITextView textView, NSRange range, String text) {
        // Every edit is accepted.
        return true;
    }

    @Override
    public void textViewDidBeginEditing(UITextView textView) {
        // Becomes the responder control and marks editing before the begin event fires.
        setResponderControl(this);
        mEditing = true;
        performActionWhenEditingWithEvent("begin");
        performScriptWhenEditingWithEvent("begin");
    }

    @Override
    public void textViewDidEndEditing(UITextView textView) {
        // Releases the responder role and clears mEditing before the end event, so a later
        // didDeactivate no longer reports a state change.
        resignResponderControl();
        mEditing = false;
        performActionWhenEditingWithEvent("end");
        performScriptWhenEditingWithEvent("end");
    }

    @Override
    public void textViewDidChange(UITextView textView) {
        performActionWhenEditingWithEvent("change");
        performScriptWhenEditingWithEvent("change");
    }

    @Override
    public void release() {
        super.release();
    }
}
