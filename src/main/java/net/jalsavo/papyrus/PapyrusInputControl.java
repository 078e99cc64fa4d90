/*
 * Base input control view that keeps enabled, paired and value state, passes its input to a
 * handler the delegate supplies, and turns property-configured reactions into delegate calls. A
 * single static responder slot is shared by all instances, and invokeAction and the "unfocus"
 * action resign whatever control last claimed it. Reactions come from property names built from a
 * reason or outcome: "action-when-X" with "params-when-X" become fired actions, and
 * "script-when-X" with "form-when-X" become script requests. performAction maps "toggle", "clear"
 * and "answer" onto the hooks toggleState, clear and setAnswerVisible, which do nothing here.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusInputControl extends PapyrusObjectView {
    protected Object mActionTarget;
    protected String mAction;

    private boolean mPaired;

    protected String mValue;

    private boolean mEnabled = true;

    /**
     * One slot shared by every instance. resignResponderControl asks the held control to resign
     * and then drops it, so a second call does nothing.
     */
    private static PapyrusInputControl sResponderControl;
    public static void setResponderControl(PapyrusInputControl inputControl) {
        sResponderControl = inputControl;
    }
    public static void resignResponderControl() {
        if (sResponderControl != null) {
            sResponderControl.resignFirstResponder();
        }
        sResponderControl = null;
    }

    /**
     * Returns a 0 by 0 size; neither argument is read.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentClientRect) {
        float width = 0, height = 0;
        return new Size(width, height);
    }

    public PapyrusInputControl(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The flag is stored before the hiding check so setHidden uses the new state. Without
        // "hides-when-disabled", visibility is left alone.
        mEnabled = enabled;
        setUserInteractionEnabled(enabled);

        if (boolValueForProperty("hides-when-disabled", false)) {
            setHidden(!mEnabled);
        }
    }
    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isActionable() {
        return true;
    }

    public void setPaired(boolean paired) {
        // A paired control is disabled, and an unpaired one is re-enabled.
        mPaired = paired;
        setEnabled(!paired);
        // Unhides first, which also undoes any hiding that setEnabled just did through
        // "hides-when-disabled". After this only "hides-when-paired" can hide the control, and
        // only while paired.
        setHidden(false);

        if (boolValueForProperty("hides-when-paired", false)) {
            setHidden(mPaired);
        }

        // paired false selects the "failed" properties, so the same two calls report both success
        // and failure.
        performActionWhenPaired(paired);
        performScriptWhenPaired(paired);
    }
    public boolean isPaired() {
        return mPaired;
    }

    public void addTargetWithAction(Object target, String action) {
        mActionTarget = target;
        mAction = action;
    }

    /**
     * Resigns the responder first, so a focused control loses focus before the target runs.
     * getMethod finds only a public method with exactly one PapyrusInputControl parameter. For
     * example, action "onTap" needs public onTap(PapyrusInputControl) on the target. A missing
     * method, or any exception the target throws, is printed and swallowed.
     */
    public void invokeAction() {
        resignResponderControl();

        if (mActionTarget != null && mAction != null) {
            try {
                Method method = mActionTarget.getClass().getMethod(mAction, PapyrusInputControl.class);
                method.invoke(mActionTarget, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean validate() {
        return true;
    }

    public void toggleState() {
    }

    public void clear() {
    }

    public void setAnswerVisible(boolean visible) {
    }

    public void handleInput() {
        // If the delegate returns no handler for this view, the input is ignored.
        PapyrusInputHandler handler = getDelegate().getInputHandlerForObjectView(this);
        if (handler != null) {
            handler.handleInputForControl(this);
        }
    }

    public void relayAction() {
        invokeAction();
    }

    /**
     * Never returns null: an absent property gives a new empty list.
     */
    public ArrayList<String> getRelatedSections() {
        ArrayList<String> sections = valuesForProperty("related-sections");
        return (sections != null) ? sections : new ArrayList<String>();
    }

    public ArrayList<String> getRelatedObjects() {
        ArrayList<String> objects = valuesForProperty("related-objects");
        return (objects != null) ? objects : new ArrayList<String>();
    }

    @Override
    public void updateStatus() {
        // State is found in two steps: the delegate's input mark for this object, then that mark's
        // entry under this view's identifier. Nothing changes unless both exist.
        PapyrusInputMark mark = getDelegate().objectViewGetInputMarkForObject(this, getObject());
        if (mark != null) {
            HashMap<String, Object> dict = mark.getStateParamsForIdentifier(getIdentifier());
            if (dict != null) {
                setStateParams(dict);
            }
        }
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        updateStatus();
    }

    @Override
    public String getValue() {
        // An empty string counts as unset, so "" falls back to the inherited value, just as null
        // does.
        return (mValue != null && mValue.length() > 0) ? mValue : super.getValue();
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // Each entry is read as a string. "enabled" turns on only for exactly "yes"; any other
        // string disables. "value" replaces mValue.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties,key);
            if (key.equals("enabled")) {
                setEnabled(value.equals("yes"));
            } else if (key.equals("value")) {
                mValue = value;
            }
        }
    }

    public void didChangeState() {
        if (getDelegate() != null) {
            getDelegate().objectViewDidChangeStateForControl(this, this, getObject());
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams arguments) {
        // Actions not listed here go to the superclass.
        if (action.equals("toggle")) {
            toggleState();
        } else if (action.equals("clear")) {
            clear();
        } else if (action.equals("answer")) {
            // The answer is revealed before any alert. A right or wrong message is shown only if
            // the arguments carry one.
            setAnswerVisible(true);

            if (!isWrongAnswer()) {
                String message = arguments.valueForProperty("message-when-right");
                if (message != null) {
                    alertMessage(message);
                }
            } else {
                String message = arguments.valueForProperty("message-when-wrong");
                if (message != null) {
                    alertMessage(message);
                }
            }
        } else if (action.equals("focus")) {
            becomeFirstResponder();
        } else if (action.equals("unfocus")) {
            resignResponderControl();
        } else {
            super.performAction(action, arguments);
        }
    }

    /**
     * Worked case: reason "empty" with no "action-when-empty" falls back to "action-when-invalid".
     * If that is also absent and a message exists, the default is "alert". When reason is already
     * "invalid" and there is no message, the fallback is skipped, because it would repeat the same
     * lookup with a null default.
     */
    protected void performActionWhenInvalidForReason(String reason, String message) {
        String propertyName = String.format("action-when-%s", reason);
        String action = valueForProperty(propertyName, null);

        if (action == null && (!reason.equals("invalid") || message != null)) {
            action = valueForProperty("action-when-invalid",
                    (message != null) ? "alert" : null);
            if (action != null) {
                // Rewriting the reason makes the params below come from "params-when-invalid",
                // matching the action that was found.
                reason = "invalid";
            }
        }

        if (action != null) {
            propertyName = String.format("params-when-%s", reason);
            HashMap<String, Object> paramsDict = paramsForProperty(propertyName);

            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            if (message != null) {
                // A non-null message is added to the params under "message" so the fired action
                // can show it.
                params.setValueForProperty("message", message);
            }

            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenInvalidForReason(String reason, String message) {
        String propertyName = String.format("script-when-%s", reason);
        String script = valueForProperty(propertyName, null);

        // Unlike the action path, the script fallback has no default value, and it is never tried
        // when the reason is already "invalid".
        if (script == null && !reason.equals("invalid")) {
            script = valueForProperty("script-when-invalid", null);
            if (script != null) {
                reason = "invalid";
            }
        }

        if (script != null) {
            propertyName = String.format("form-when-%s", reason);
            String formName = valueForProperty(propertyName, null);

            // With no form, the message travels in a params map. With a form name, the form is
            // passed instead and the message is not sent.
            if (formName == null) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                if (message != null) {
                    params.put("message", message);
                }
                getDelegate().objectViewDidRequestToPerformScript(this, script, params);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, formName);
            }
        }
    }

    protected void performActionWhenPaired(boolean paired) {
        // Reads with the one-argument overload, unlike the other lookups here, which pass a null
        // default.
        String action = valueForProperty(paired ? "action-when-paired" : "action-when-failed");
        if (action != null) {
            HashMap<String, Object> paramsDict =
                    paramsForProperty(paired ? "params-when-paired" : "params-when-failed");

            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenPaired(boolean paired) {
        String script = valueForProperty(paired ? "script-when-paired" : "script-when-failed", null);
        if (script != null) {
            // A missing form name is passed on as null.
            String formName = valueForProperty(paired ? "form-when-paired" : "form-when-failed", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, formName);
        }
    }

    /**
     * Same pattern as the paired case, with fixed "clear" property names.
     */
    protected void performActionWhenClear() {
        String action = valueForProperty("action-when-clear", null);
        if (action != null) {
            HashMap<String, Object> paramsDict = paramsForProperty("params-when-clear");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }
    public void performScriptWhenClear() {
        String script = valueForProperty("script-when-clear", null);
        if (script != null) {
            String formName = valueForProperty("form-when-clear", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, formName);
        }
    }

    @Override
    public void release() {
        super.release();
    }
}
