/*
 * Presents a panel for adding an audio mark: it shows the current playback time, how far through
 * the duration that time is, and a note field, and it reports Done or Cancel to a Delegate.
 * Subviews are bound by tag in onInflateView, and the two buttons are wired there to the handler
 * methods below. The time setters only store values, so callers set currentTime and duration and
 * then call updateStatus to refresh the labels. The delegate must be set before either button is
 * pressed.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UITextField;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioMarkAddView extends BKView {

    /**
     * Chooses the tablet or phone layout by device type; the cast only succeeds if the root of the
     * loaded layout is this class.
     */
    public static PapyrusAudioMarkAddView loadFromXml() {
        return BaseKit.isTablet() ?
                (PapyrusAudioMarkAddView) BaseKit.loadFromXml("audiomarkaddview_tablet") :
                (PapyrusAudioMarkAddView)BaseKit.loadFromXml("audiomarkaddview_phone");
    }

    public PapyrusAudioMarkAddView(Context context) {
        super(context);
    }

    public PapyrusAudioMarkAddView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusAudioMarkAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarkAddView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // A null attrs means the view was built in code rather than from XML, so each subview
        // field gets a fresh empty instance and stays non-null.
        if (attrs == null) {
            mContentView = new UIView(getContext());
            mTimeLabel = new UILabel(getContext());
            mPositionLabel = new UILabel(getContext());
            mNoteTextField = new UITextField(getContext());
            mCancelButton = new UIButton(getContext());
            mDoneButton = new UIButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Each field is looked up by its tag string and expected type, so the layout's tags must
        // match these literals exactly.
        mContentView = (UIView)findViewWithTag("contentView", View.class);
        mTimeLabel = (UILabel)findViewWithTag("timeLabel", UILabel.class);
        mPositionLabel = (UILabel)findViewWithTag("positionLabel", UILabel.class);
        mNoteTextField = (UITextField)findViewWithTag("noteTextField", UITextField.class);
        mCancelButton = (UIButton)findViewWithTag("cancelButton", UIButton.class);
        mDoneButton = (UIButton)findViewWithTag("doneButton", UIButton.class);

        // The action strings are the names of cancelButtonPressed and doneButtonPressed below, so
        // renaming either method means changing these strings as well.
        mCancelButton.addTargetWithAction(this, "cancelButtonPressed", UIControl.EventTouchUpInside);
        mDoneButton.addTargetWithAction(this, "doneButtonPressed", UIControl.EventTouchUpInside);
    }

    // Delegate

    public void setDelegate(Delegate newValue) {
        mDelegate = newValue;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    private Delegate mDelegate;

    // currentTime

    public void setCurrentTime(long newValue) {
        mCurrentTime = newValue;
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    private long mCurrentTime;

    // duration

    public void setDuration(long newValue) {
        mDuration = newValue;
    }

    public long getDuration() {
        return mDuration;
    }

    private long mDuration;

    public void updateStatus() {
        // For example, currentTime 30000 and duration 120000 give "0:30" and 30000/120000*100 =
        // 25, shown as "25%". With a duration of 0, the float quotient is NaN when currentTime is
        // also 0, and the int cast gives 0; otherwise the quotient is infinite and the cast gives
        // Integer.MAX_VALUE.
        mTimeLabel.setText(getStringFromTime(mCurrentTime));
        mPositionLabel.setText(String.format("%s%%", (int)(((float)mCurrentTime) / mDuration * 100)));
    }

    /**
     * Treats time as milliseconds and drops any remainder under a second. For example, 3725000
     * becomes 3725 seconds, which is "1:02:05", while 65000 has no hour part and is "1:05".
     */
    public String getStringFromTime(long time) {
        int totalSeconds = (int)(time / 1000);
        int hour = totalSeconds / 3600;
        int minute = (totalSeconds / 60) % 60;
        int second = totalSeconds % 60;

        if (hour > 0) {
            return String.format("%d:%02d:%02d", hour, minute, second);
        } else {
            return String.format("%d:%02d", minute, second);
        }
    }

    public void doneButtonPressed(View sender) {
        // Passes the note field's current text to the delegate; a null mDelegate throws
        // NullPointerException here and in cancelButtonPressed.
        mDelegate.audioMarkAddViewDidRequestToAddMarkWithNoteText(this, mNoteTextField.getText().toString());
    }

    public void cancelButtonPressed(View sender) {
        mDelegate.audioMarkAddViewDidRequestToClose(this);
    }

    protected UIView mContentView;
    protected UILabel mTimeLabel;
    protected UILabel mPositionLabel;
    protected UITextField mNoteTextField;
    protected UIButton mCancelButton;
    protected UIButton mDoneButton;

    public interface Delegate {
        void audioMarkAddViewDidRequestToAddMarkWithNoteText(PapyrusAudioMarkAddView view, String noteText);
        void audioMarkAddViewDidRequestToClose(PapyrusAudioMarkAddView view);
    }

}
