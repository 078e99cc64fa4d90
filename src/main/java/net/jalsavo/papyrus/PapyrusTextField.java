/*
 * Hosts a UITextField inside a Papyrus object view: setObject reads the object's properties into
 * text, font, colours, keyboard flags and an editor type, and the field's delegate callbacks turn
 * editing into "begin", "change" and "end" actions and scripts. Sibling views owned by this
 * control's identifier are collected on activation; placeholder views show and clear buttons hide
 * while the field is empty. Keyboard type, capitalisation and secure mode share the field's single
 * input-type bit set, so their setters merge into it rather than replace it. Validation and answer
 * checks compare the trimmed text with the "valid-format" and "answer" properties.
 */
package net.jalsavo.papyrus;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.NSCalendar;
import net.jalsavo.papyrus.basekit.NSDateComponents;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIPasteboard;
import net.jalsavo.papyrus.basekit.UITextField;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTextField extends PapyrusInputControl implements UITextField.Delegate {

    private static int INPUT_TYPE_MASK_ALL = 0x00FFFFFF;
    private static int INPUT_TYPE_MASK_TEXT_CAP = 0x00007000;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    protected UITextField mTextField;
    protected boolean mControlsConfigured;
    protected ArrayList<PapyrusObjectView> mPlaceholderViews;
    protected ArrayList<PapyrusButton> mClearButtons;

    private int mTextColor;
    private int mDisabledTextColor;
    private int mPlaceholderColor;
    private int mCursorColor;
    private boolean mSecure;
    private int mKeyboardType;
    private int mReturnKeyType;
    private int mAutoCapitalizationType;
    private boolean mPreventsInvalidText;
    protected boolean mEditing;
    protected String mLastText;

    public PapyrusTextField(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Placeholder views and clear buttons found by configureControls go here; updateControls
        // toggles them and resetControls empties them.
        mPlaceholderViews = new ArrayList<>();
        mClearButtons = new ArrayList<>();

        // Default colours are black text and grey placeholder; initSubviews applies mTextColor and
        // mPlaceholderColor, so they must be set before it runs.
        mTextColor = Color.argb(255, 0, 0, 0);
        mDisabledTextColor = Color.argb(255, 0, 0, 0);
        mPlaceholderColor = Color.argb(255, 102, 102, 102);
        mCursorColor = Color.argb(255, 0, 0, 0);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mTextField = new UITextField(getContext(), getBounds());
        // flexible width | flexible height
        mTextField.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        // Transparent so the object's own background shows behind the text.
        mTextField.setBackgroundColor(Color.TRANSPARENT);
        mTextField.setTextColor(mTextColor);
        mTextField.setHintTextColor(mPlaceholderColor);
        mTextField.setTextAlignment(NSText.NSTextAlignment.Left);
        // The delegate receives begin, end, should-change and should-return callbacks;
        // didDeactivate detaches it and didActivate or didResume attaches it again.
        mTextField.setDelegate(this);
        // editing changed
        mTextField.addTargetWithAction(this, "textFieldDidChange", UIControl.EventEditingChanged);
        addView(mTextField);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Secure mode is applied before keyboard type and capitalisation, so while secure the
        // later two setters only record their values and setSecure(false) rebuilds the input type
        // from them.
        setText(valueForProperty("text"));
        setPlaceholder(valueForProperty("placeholder"));

        setFont(helper.resolveFontForProperty("font", "1"));
        setTextAlignment(textAlignmentForProperty("text-align", mTextField.getTextAlignment2()));

        setTextColor(colorForProperty("text-color", mTextColor));
        setDisabledTextColor(colorForProperty("disable-text-color", mDisabledTextColor));
        setPlaceholderColor(colorForProperty("placeholder-color", mPlaceholderColor));
        setCursorColor(colorForProperty("cursor-color", mCursorColor));

        setEditable(boolValueForProperty("editable", true));
        setSecure(boolValueForProperty("secure", false));
        setPreventsInvalidText(boolValueForProperty("prevents-invalid-text", false));

        setKeyboardType(keyboardTypeForProperty("keyboard-type"));
        setReturnKeyType(returnKeyTypeForProperty("return-key-type"));
        setAutoCapitalizationType(autoCapitalizationTypeForProperty("auto-capitalization-type"));

        String type = valueForProperty("type", "normal");
        // Runs last so a date, time or datetime type can install its click handler and turn off
        // focus after the other settings.
        configureEditorForType(type);
    }

    public void setText(String text) {
        mTextField.setText(text);
        // Moves the cursor to the end of the new text.
        mTextField.setSelection(mTextField.length());
    }

    public String getText() {
        return mTextField.getText().toString();
    }

    public void setPlaceholder(String placeholder) {
        mTextField.setHint(placeholder);
    }

    public String getPlaceholder() {
        return mTextField.getHint().toString();
    }

    public void setFont(UIFont font) {
        mTextField.setFont(font);
    }

    public UIFont getFont() {
        return mTextField.getFont();
    }

    public void setTextAlignment(NSText.NSTextAlignment textAlignment) {
        mTextField.setTextAlignment(textAlignment);
    }

    public NSText.NSTextAlignment getTextAlignment2() {
        return mTextField.getTextAlignment2();
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        mTextField.setTextColor(textColor);
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setDisabledTextColor(int textColor) {
        mDisabledTextColor = textColor;
        mTextField.setDisabledTextColor(textColor);
    }

    public int getDisabledTextColor() {
        return mDisabledTextColor;
    }

    public void setPlaceholderColor(int placeholderColor) {
        mPlaceholderColor = placeholderColor;
        mTextField.setHintTextColor(placeholderColor);
    }

    public int getPlaceholderColor() {
        return mPlaceholderColor;
    }

    public void setCursorColor(int cursorColor) {
        // Only stored here; nothing in this class passes the cursor colour on to mTextField.
        mCursorColor = cursorColor;
    }

    public int getCursorColor() {
        return mCursorColor;
    }

    public void setEditable(boolean editable) {
        // "Editable" maps onto the field's enabled state, so disabled-text colour shows when not
        // editable.
        mTextField.setEnabled(editable);
    }

    public boolean isEditable() {
        return mTextField.isEnabled();
    }

    public void setSecure(boolean secure) {
        // Secure mode replaces the whole input type with text plus password variation; turning it
        // off rebuilds the type from the stored keyboard and capitalisation values.
        int inputType = secure ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) :
                (mKeyboardType | mAutoCapitalizationType);
        mTextField.setInputType(inputType);
        mSecure = secure;
    }

    public boolean isSecure() {
        return mSecure;
    }

    public void setKeyboardType(int keyboardType) {
        int inputType = mTextField.getInputType();
        if (!mSecure) {
            // Keeps only the capitalisation bits of the current type and ORs the new keyboard type
            // onto them, so the keyboard class and variation are replaced while the capitalisation
            // choice survives. While secure the field is left alone and the value is only
            // remembered.
            inputType &= INPUT_TYPE_MASK_TEXT_CAP;
            inputType |= keyboardType;
        }
        mTextField.setInputType(inputType);
        mKeyboardType = keyboardType;
    }

    public int getKeyboardType() {
        return mKeyboardType;
    }

    public void setReturnKeyType(int returnKeyType) {
        mTextField.setReturnKeyType(returnKeyType);
        mReturnKeyType = returnKeyType;
    }

    public int getReturnKeyType() {
        return mReturnKeyType;
    }

    public void setAutoCapitalizationType(int autoCapitalizationType) {
        int inputType = mTextField.getInputType();
        if (!mSecure) {
            // The reverse of setKeyboardType: clears only the capitalisation bits and ORs in the
            // new choice, leaving the keyboard class untouched; 0 (from "none") leaves no
            // capitalisation flag.
            inputType &= ~INPUT_TYPE_MASK_TEXT_CAP;
            inputType |= autoCapitalizationType;
        }
        mTextField.setInputType(inputType);
        mAutoCapitalizationType = autoCapitalizationType;
    }

    public int getAutoCapitalizationType() {
        return mAutoCapitalizationType;
    }

    public void setPreventsInvalidText(boolean preventsInvalidText) {
        mPreventsInvalidText = preventsInvalidText;
    }

    public boolean preventsInvalidText() {
        return mPreventsInvalidText;
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        updateControls();
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Reattaches the delegate dropped by didDeactivate, then rebuilds the placeholder and
        // clear-button lists and sets their visibility.
        mTextField.setDelegate(this);
        configureControls();
        updateControls();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Clears the collected views and the configured flag, so the next activation or resume
        // looks them up again.
        resetControls();

        mTextField.setDelegate(null);
    }

    @Override
    protected void didResume() {
        super.didResume();

        // Configures controls only when activation has not already done it since the last
        // deactivation, so the lists are not filled twice.
        if (!mControlsConfigured) {
            mTextField.setDelegate(this);
            configureControls();
            updateControls();
        }
    }

    // PapyrusInputControl

    @Override
    public String getValue() {
        return mTextField.getText().toString();
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // Only "text" is handled here; other keys are left to the superclass call above.
        for (String propertyName : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, propertyName);

            // text
            if (propertyName.equals("text")) {
                setText(value);
                // Re-evaluated after each text change so placeholders and clear buttons match the
                // new emptiness.
                updateControls();
            }
        }
    }

    @Override
    public void setStateParams(HashMap<String, Object> stateParams) {
        // Restores the text saved by getStateParams under the same "text" key.
        mTextField.setText(NSDictionary.getStringForKey(stateParams, "text"));
    }

    @Override
    public void resetStateParams() {
        mTextField.setText(valueForProperty("text", null));
        // Restores from "enabled", whereas setObject and setAnswerVisible use "editable".
        mTextField.setEnabled(boolValueForProperty("enabled", true));
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // Returns null only when the field reports no text; otherwise a one-entry map with the
        // current text.
        if (mTextField.getText() != null) {
            return new HashMap<String, Object>() {{
                put("text", mTextField.getText().toString());
            }};
        }
        return null;
    }

    @Override
    public void clear() {
        mTextField.setText("");
        // Text is emptied and controls updated before focus and the clear hooks run, so those
        // hooks see an empty field with placeholders shown.
        updateControls();

        becomeFirstResponder();

        performActionWhenClear();
        performScriptWhenClear();
    }

    @Override
    public void setAnswerVisible(boolean answerVisible) {
        if (answerVisible) {
            // Showing the answer replaces the text and locks the field; hiding it restores
            // mLastText, the text saved when editing last ended, which is null if editing has not
            // ended since it last began.
            mTextField.setText(valueForProperty("answer", null));
        } else {
            mTextField.setText(mLastText);
        }

        setEditable(answerVisible ? false : boolValueForProperty("editable", true));
    }

    @Override
    public boolean isRightAnswer() {
        String trimmedText = NSString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        String answer = valueForProperty("answer", null);
        // With no "answer" property this is false while isWrongAnswer is true, so an answerless
        // field always counts as wrong.
        return (answer != null) ? answer.equals(trimmedText) : false;
    }

    @Override
    public boolean isWrongAnswer() {
        String trimmedText = NSString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        String answer = valueForProperty("answer", null);
        // Leading and trailing whitespace is trimmed before the exact comparison, so "  cat "
        // matches an answer of "cat".
        return (answer != null) ? !answer.equals(trimmedText) : true;
    }

    @Override
    public boolean validate() {
        String trimmedText = NSString.getStringByTrimmingWhitespaces(mTextField.getText().toString());

        // Emptiness is checked first: with "invalid-when-empty" set, whitespace-only text trims to
        // "" and fails with reason "empty" before any format check.
        if (trimmedText.length() == 0 && boolValueForProperty("invalid-when-empty", false)) {
            String message = valueForProperty("message-when-empty", null);
            performActionWhenInvalidForReason("empty", message);
            performScriptWhenInvalidForReason("empty", message);
            return false;
        }

        String format = valueForProperty("valid-format", null);

        // A format check runs only when "valid-format" is present; failure reports reason
        // "invalid" with "message-when-invalid".
        if (format != null && !isValidText(trimmedText, format)) {
            String message = valueForProperty("message-when-invalid", null);
            performActionWhenInvalidForReason("invalid", message);
            performScriptWhenInvalidForReason("invalid", message);
            return false;
        }

        return true;
    }

    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
        if (action.equals("copy")) {
            // Copy and paste act only when the target or source is "clipboard" (the default); any
            // other value does nothing and does not reach the superclass.
            String target = actionParams.valueForProperty("target", "clipboard");
            if (target.equals("clipboard")) {
                UIPasteboard.setString(getText());
                showMessage(
                        BKResources.getLocalizedString(R.string.msg_data_006, "클립보드에 복사되었습니다."));
            }
        } else if (action.equals("paste")) {
            String source = actionParams.valueForProperty("source", "clipboard");
            if (source.equals("clipboard")) {
                // Pasting replaces the whole text and reports it as a "change" edit event.
                setText(UIPasteboard.getString());
                performActionWhenEditingWithEvent("change");
                performScriptWhenEditingWithEvent("change");
            }
        } else {
            super.performAction(action, actionParams);
        }
    }

    @Override
    public void relayAction() {
        // Date, time and datetime fields are made non-focusable, so relaying to them simulates a
        // click that opens their picker; other fields take keyboard focus.
        if (!mTextField.isFocusable()) {
            mTextField.performClick();
        } else {
            becomeFirstResponder();
        }
    }

    @Override
    public boolean becomeFirstResponder() {
        return mTextField.becomeFirstResponder();
    }

    @Override
    public boolean resignFirstResponder() {
        return mTextField.resignFirstResponder();
    }

    protected void configureEditorForType(String type) {
        // For datetime and time the click handler is empty, so tapping such a field does nothing;
        // all three picker types turn off focus so the soft keyboard never opens.
        if (type.equals("datetime")) {
            mTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TODO: implement it.
                }
            });
            mTextField.setFocusable(false);
        } else if (type.equals("date")) {
            mTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the date parsed from the current text, or today when the
                    // text is empty.
                    NSDateComponents component = getDateComponentsForText();
                    DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            Date date = NSCalendar.getDate(NSCalendar.getCurrentCalendar(), year, month, dayOfMonth);
                            setTextForDate(date);
                            performActionWhenEditingWithEvent("change");
                            performScriptWhenEditingWithEvent("change");
                            updateControls();
                        }
                    }, component.year, component.month - 1, component.day);

                    // Releases the current responder control before the dialog appears, so no
                    // other field keeps editing behind it.
                    resignResponderControl();

                    // Caps the picker at the current moment, so future dates cannot be chosen.
                    dialog.getDatePicker().setMaxDate(new Date().getTime());
                    dialog.show();

                    // The "begin" event fires when the dialog is shown; "change" fires only if a
                    // date is set, and there is no "end" event on this path.
                    performActionWhenEditingWithEvent("begin");
                    performScriptWhenEditingWithEvent("begin");
                }
            });
            mTextField.setFocusable(false);
        } else if (type.equals("time")) {
            mTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TODO: implement it.
                }
            });
            mTextField.setFocusable(false);
        }
    }

    protected NSDateComponents getDateComponentsForText() {
        Calendar calendar = NSCalendar.getCurrentCalendar();
        int calendarUnit = NSCalendar.CalendarUnitYear |
                NSCalendar.CalendarUnitMonth |
                NSCalendar.CalendarUnitDay;

        String dateFormat = "yyyy.MM.dd";
        String inputDate = mTextField.getText().toString();
        // Text is parsed with "source-format" (default "yyyy.MM.dd") and "source-timezone", while
        // setTextForDate writes with "format"; if those two formats differ, text written there is
        // read back here with the other one.
        Date date = (inputDate.length() > 0)
                ? getDateFromString(inputDate, valueForProperty("source-format", dateFormat), timeZoneForProperty("source-timezone"))
                : new Date();
        return NSCalendar.getComponentsFromDate(calendar, calendarUnit, date);
    }

    protected void setTextForDate(Date date) {
        String dateFormat = "yyyy.MM.dd";
        String format = valueForProperty("format", dateFormat);
        String text = getStringFromDate(date, format, localeForProperty("locale"));
        setText(text);
    }

    protected void configureControls() {
        String id = getIdentifier();
        // An empty identifier skips the lookup, but the flag is still set so didResume does not
        // retry.
        if (id.length() > 0) {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, id);
            if (objectViews.size() > 0) {
                configureControlsForObjectViews(objectViews);
            }
        }
        mControlsConfigured = true;
    }

    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton buttonView = (PapyrusButton)objectView;
                // Buttons typed "clear" are collected; any other view typed "placeholder" is
                // collected as a placeholder.
                String type = objectView.valueForProperty("type", "");
                if (type.equals("clear")) {
                    mClearButtons.add(buttonView);
                }
            } else if (objectView instanceof PapyrusObjectView) {
                String type = objectView.valueForProperty("type", "");
                if (type.equals("placeholder")) {
                    mPlaceholderViews.add(objectView);
                }
            }
        }
    }

    protected void resetControls() {
        mPlaceholderViews.clear();
        mClearButtons.clear();
        mControlsConfigured = false;
    }

    protected void updateControls() {
        for (PapyrusObjectView objectView : mPlaceholderViews) {
            // Placeholders and clear buttons take opposite visibility: empty text shows
            // placeholders and hides clear buttons, any text does the reverse.
            if (mTextField.getText().length() == 0) {
                objectView.setHidden(false);
            } else {
                objectView.setHidden(true);
            }
        }
        for (PapyrusButton buttonView : mClearButtons) {
            if (mTextField.getText().length() == 0) {
                buttonView.setHidden(true);
            } else {
                buttonView.setHidden(false);
            }
        }
    }

    private int keyboardTypeForProperty(String propertyName) {
        String value = valueForProperty(propertyName, null);
        // Each value sets both the input class and its variation; "alphabet" yields the same flags
        // as "email", and unknown or missing values give plain text.
        if (value != null && value.equals("email")) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if (value != null && value.equals("url")) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        } else if (value != null && value.equals("number")) {
            return InputType.TYPE_CLASS_NUMBER;
        } else if (value != null && value.equals("decimal")) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else if (value != null && value.equals("phone")) {
            return InputType.TYPE_CLASS_PHONE;
        } else if (value != null && value.equals("alphabet")) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else {
            return InputType.TYPE_CLASS_TEXT;
        }
    }

    private int returnKeyTypeForProperty(String propertyName) {
        String value = valueForProperty(propertyName);
        if (value.equals("next")) {
            return EditorInfo.IME_ACTION_NEXT;
        } else if (value.equals("done")) {
            return EditorInfo.IME_ACTION_DONE;
        } else if (value.equals("join")) {
            // "join" and any unlisted value both fall back to IME_ACTION_UNSPECIFIED.
            return EditorInfo.IME_ACTION_UNSPECIFIED;
        } else if (value.equals("go")) {
            return EditorInfo.IME_ACTION_GO;
        } else if (value.equals("search")) {
            return EditorInfo.IME_ACTION_SEARCH;
        } else if (value.equals("send")) {
            return EditorInfo.IME_ACTION_SEND;
        }
        return EditorInfo.IME_ACTION_UNSPECIFIED;
    }

    private int autoCapitalizationTypeForProperty(String propertyName) {
        String value = valueForProperty(propertyName);
        // "none" gives no capitalisation flag, "all" capitalises every character, and anything
        // else capitalises words.
        if (value.equals("none")) {
            return 0;
        } else if (value.equals("all")) {
            return InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        } else {
            return InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }
    }

    protected boolean isValidText(String text, String validFormat) {
        // "email" is a keyword for the address check; any other format string is used as a
        // pattern.
        if (validFormat.equals("email")) {
            return NSString.isEmailAddress(text);
        }
        return NSString.matchesStringWithPattern(text, validFormat);
    }

    protected void performActionWhenEditingWithEvent(String event) {
        // Looks for an event-specific key first, e.g. "action-when-editing@end", and falls back to
        // the plain "action-when-editing".
        String action = valueForProperty(String.format("action-when-editing@%s", event), null);
        if (action == null) {
            action = valueForProperty("action-when-editing", null);
        }
        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty(String.format("params-when-editing@%s", event));
            // Event-specific params are used only when present and non-empty; otherwise the
            // generic "params-when-editing" apply.
            if (properties == null || properties.size() == 0) {
                properties = paramsForProperty("params-when-editing");
            }

            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(properties);
            // The current text is always added to the params under "text", overriding any
            // configured value of that name.
            actionParams.setValueForProperty("text", getText());

            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenEditingWithEvent(String event) {
        String functionName = valueForProperty(String.format("script-when-editing@%s", event), null);
        if (functionName == null) {
            functionName = valueForProperty("script-when-editing", null);
        }
        if (functionName != null) {
            String formName = valueForProperty(String.format("form-when-editing@%s", event), null);
            if (formName == null) {
                formName = valueForProperty("form-when-editing", null);
            }
            // Without a form name the script gets a map of the text and event name; with one, only
            // the form name is passed.
            if (formName == null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("text", getText());
                params.put("event", event);
                getDelegate().objectViewDidRequestToPerformScript(this, functionName, params);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, functionName, formName);
            }
        }
    }

    // UITextField.Delegate

    @Override
    public void textFieldDidBeginEditing(UITextField textField) {
        // Marks this control as the current responder and clears mLastText, so
        // setAnswerVisible(false) during editing restores null.
        PapyrusInputControl.setResponderControl(this);
        mLastText = null;
        mEditing = true;
        performActionWhenEditingWithEvent("begin");
        performScriptWhenEditingWithEvent("begin");
    }

    @Override
    public void textFieldDidEndEditing(UITextField textField) {
        PapyrusInputControl.resignResponderControl();
        handleInput();
        // The final text is saved after handleInput runs and before the "end" hooks fire.
        mLastText = mTextField.getText().toString();
        mEditing = false;
        performActionWhenEditingWithEvent("end");
        performScriptWhenEditingWithEvent("end");
    }

    @Override
    public boolean textFieldShouldChangeCharactersInRange(UITextField textField, NSRange range, String string) {
        // Only with "prevents-invalid-text" set: the text the edit would produce is built and the
        // edit is refused if it fails "valid-format". Every intermediate state must then match, so
        // a pattern that rejects partial input blocks typing entirely.
        if (mPreventsInvalidText) {
            String text = textField.getText().toString();
            text = NSString.getStringByReplacingCharactersInRange(text, range, string);

            String format = valueForProperty("valid-format", null);
            if (format != null && !isValidText(text, format)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean textFieldShouldReturn(UITextField textField) {
        String nextControl = valueForProperty("next-control", null);

        // With "next-control" set, focus passes to that control only if it is an input control;
        // otherwise nothing happens and this field keeps focus. Without it, the field resigns and
        // fires its own action.
        if (nextControl != null) {
            PapyrusObjectView objectView = getDelegate().objectViewGetObjectViewForIdentifier(this, nextControl);
            if (objectView instanceof PapyrusInputControl) {
                PapyrusInputControl relayControl = (PapyrusInputControl)objectView;
                resignFirstResponder();
                relayControl.relayAction();
            }
        } else {
            resignFirstResponder();
            invokeAction();
        }

        return true;
    }

    public void textFieldDidChange(View sender) {
        // Called through the EventEditingChanged target registered in initSubviews.
        performActionWhenEditingWithEvent("change");
        performScriptWhenEditingWithEvent("change");
        updateControls();
    }

    @Override
    public void release() {
        super.release();
    }
}
