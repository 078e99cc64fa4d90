/*
 * Runs a countdown of mTime milliseconds that fires the configured expiry action and script, can
 * repeat, and keeps linked time labels and progress views in step with it. Three Timer objects
 * share the state. The expire timer counts a full interval, the pause timer counts only the
 * remainder left when a paused countdown resumes, and the update timer redraws the linked controls
 * every 100 ms. mStartDate marks when the current interval began and mElapsedTime holds progress
 * while paused, so the resume interval and the displayed time both derive from them. Activation
 * starts the update timer and, unless autostart is off, the countdown; deactivation stops
 * everything, while suspension stops only the redraw.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSTimeZone;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTimer extends PapyrusInputControl {

    public PapyrusTimer(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Attributes
        mTimeProgressViews = new ArrayList<PapyrusProgressView>();
        mTimeLabels = new ArrayList<PapyrusLabel>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Update properties
        mTime = timeIntervalForProperty("time");
        mRepeatCount = intValueForProperty("repeat-count", 0);
        mRepeats = boolValueForProperty("repeats", false);
    }

    @Override
    public void replaceObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.replaceObject(object, helper);

        // Dropping the collected controls and clearing mControlsConfigured lets didResume gather
        // them again for the new object.
        resetControls();
    }

    /**
     * A zero size means the timer itself takes no layout space; it shows time only through the
     * linked controls.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    public void setTime(long time) {
        mTime = time;
    }

    public long getTime() {
        return mTime;
    }

    public void setRepeatCount(int repeatCount) {
        mRepeatCount = repeatCount;
    }

    public int getRepeatCount() {
        return mRepeatCount;
    }

    public void setRepeats(boolean repeats) {
        mRepeats = repeats;
    }

    public boolean repeats() {
        return mRepeats;
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Refreshes the linked controls at once instead of waiting for the next 100 ms tick.
        updateControls();
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        if (boolValueForProperty("autostart", true)) {
            startExpireTimer();
        }

        // Controls are collected before the update timer starts, so its first tick has views to
        // refresh.
        configureControls();
        startUpdateTimer();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        if (mExpireTimer != null) {
            stopExpireTimer();
        }

        if (mPauseTimer != null) {
            stopPauseTimer();
        }

        // Clears the linked views and marks them unconfigured, so the next didResume or
        // didActivate collects them again.
        resetControls();

        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();

        // Only the redraw stops; a running countdown keeps firing while suspended.
        stopUpdateTimer();
    }

    @Override
    protected void didResume() {
        super.didResume();

        if (!mControlsConfigured) {
            configureControls();
        }

        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
    }

    @Override
    protected boolean shouldSuspendWhenReuse() {
        return false;
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        Set<String> keys = properties.keySet();
        for (String key : keys) {
            // Each value arrives as a string and is parsed here, so these keys override what
            // setObject read; other keys are left to the superclass.
            String value = NSDictionary.getStringForKey(properties, key);

            if (key.equals("time")) {
                mTime = NSString.timeInterval(value);
                continue;
            }

            if (key.equals("repeats")) {
                mRepeats = PapyrusObject.boolForValue(value);
                continue;
            }

            if (key.equals("repeat-count")) {
                mRepeatCount = NSString.integerValue(value);
                continue;
            }
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // Handle.
        if (action.equals("start")) {
            // Handle start
            if (mElapsedTime == 0) {
                // Start new timer
                if (mExpireTimer == null && mPauseTimer == null) {
                    // A fresh interval is scheduled only when no timer runs, so repeated start
                    // actions don't stack timers; the else branch instead resumes the progress
                    // that pause left in mElapsedTime.
                    startExpireTimer();
                }
            } else {
                // Resume previous timer
                startPauseTimer();
            }
            return;
        } else if (action.equals("pause")) {
            // Handle pause
            mElapsedTime = (mStartDate != null) ? (new Date().getTime() - mStartDate.getTime()) : mElapsedTime;
            // Elapsed time is captured before stopping because stopping clears mStartDate. Pausing
            // a second time keeps the first value, since mStartDate is then null; e.g. a pause 4 s
            // after start stores 4000.
            if (mExpireTimer != null) {
                stopExpireTimer();
            }
            if (mPauseTimer != null) {
                stopPauseTimer();
            }
            return;
        } else if (action.equals("restart")) {
            // Handle restart
            if (mExpireTimer != null) {
                stopExpireTimer();
            }
            if (mPauseTimer != null) {
                stopPauseTimer();
            }
            // Stopping first leaves at most one countdown timer before a full interval begins with
            // the expire count reset.
            startExpireTimer();
            return;
        } else if (action.equals("expire")) {
            // Handle expire
            if (mExpireTimer != null) {
                stopExpireTimer();
            }
            if (mPauseTimer != null) {
                stopPauseTimer();
            }
            // Fires the expiry action and script at once without counting the firing, and leaves
            // no countdown running.
            performActionWhenExpired();
            performScriptWhenExpired();
            return;
        } else if (action.equals("cancel")) {
            // Stops the countdown without firing anything.
            if (mExpireTimer != null) {
                stopExpireTimer();
            }
            if (mPauseTimer != null) {
                stopPauseTimer();
            }
            return;
        } else if (action.equals("time")) {
            // A running countdown keeps its scheduled timer, but the count and the displayed start
            // point restart from now. A stopped one forgets paused progress, so the next start
            // begins a fresh interval.
            mTime = params.timeIntervalForProperty("time");

            // Restart the count if the timer is running.
            if (mExpireTimer != null || mPauseTimer != null) {
                mExpireCount = 0;
                mStartDate = new Date();
            } else {
                mElapsedTime = 0;
            }

            return;
        }
        super.performAction(action, params);
    }

    ///////////////////
    // Expire timer

    protected void startExpireTimer() {
        long interval = mTime;
        // A repeat count above 1 or the repeats flag makes the scheduled timer repeating; e.g.
        // repeat-count 3 gives a repeating timer that handleExpireTimer ends after the third
        // firing.
        boolean repeats = (1 < mRepeatCount) || mRepeats;

        // Callbacks run on the main looper, and the null check drops a message that arrives after
        // stopExpireTimer cleared the field.
        mExpireTimer = TimerUtils.createScheduledTimer(interval, repeats, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mExpireTimer != null) {
                    handleExpireTimer();
                }
            }
        });
        // Remembered so that expiry calls cancel() only on a timer that was scheduled as
        // repeating.
        mRepeatsExpiring = repeats;

        // Count and start date restart with every new interval; updateControls and pause read the
        // start date.
        mExpireCount = 0;
        mStartDate = new Date();
    }

    protected void stopExpireTimer() {
        // cancel() is called without a guard, so callers check mExpireTimer for null first.
        mExpireTimer.cancel();

        mExpireTimer = null;
        mStartDate = null;
    }

    /**
     * Runs on each expire firing. It fires the expiry action and script unless the view is
     * destroyed, then counts the firing. With repeats off, the countdown ends once mExpireCount
     * reaches mRepeatCount; otherwise mStartDate moves to now so the display restarts the
     * interval.
     */
    protected void handleExpireTimer() {
        if (!destroyed()) {
            performActionWhenExpired();
            performScriptWhenExpired();
        }

        mExpireCount++;
        if (!mRepeats && (mRepeatCount <= mExpireCount)) {
            if (mRepeatsExpiring) {
                mExpireTimer.cancel();
            }
            mExpireTimer = null;
        } else {
            mStartDate = new Date();
        }
    }

    ///////////////////
    // Pause timer

    protected void startPauseTimer() {
        // The resume interval is what pause left of the full time, clamped at zero; e.g. mTime
        // 10000 and mElapsedTime 4000 schedule a one-shot of 6000 ms.
        long interval = Math.max(mTime - mElapsedTime, 0);

        mPauseTimer = TimerUtils.createScheduledTimer(interval, false, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mPauseTimer != null) {
                    handlePauseTimer();
                }
            }
        });

        // Backdating the start by the elapsed 4000 ms makes updateControls show the countdown
        // continuing from where it paused. Clearing mElapsedTime afterwards keeps it from being
        // counted twice.
        mStartDate = new Date(new Date().getTime() - mElapsedTime);
        mElapsedTime = 0;
    }

    protected void stopPauseTimer() {
        mPauseTimer.cancel();
        mPauseTimer = null;
        mStartDate = null;
    }

    /**
     * Ends the resumed remainder like a normal expiry. Then, when more firings are owed (repeats
     * set or mExpireCount still below mRepeatCount), it continues with a repeating expire timer of
     * the full interval.
     */
    protected void handlePauseTimer() {
        if (!destroyed()) {
            performActionWhenExpired();
            performScriptWhenExpired();
        }
        mExpireCount++;
        if (mRepeats || (mExpireCount < mRepeatCount)) {
            mExpireTimer = TimerUtils.createScheduledTimer(mTime, true, false, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (mExpireTimer != null) {
                        handleExpireTimer();
                    }
                }
            });
            mStartDate = new Date();
        }
        mPauseTimer = null;
    }

    ///////////////////
    // Controls management

    protected void configureControls() {
        // Collect related controls and configure them here.
        String identifier = getIdentifier();
        // With an empty identifier there is nothing to look up, yet the controls still count as
        // configured.
        if (0 < identifier.length()) {
            // The delegate supplies the views owned by this timer's identifier.
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
            if (0 < objectViews.size()) {
                configureControlsForObjectViews(objectViews);
            }
        }
        mControlsConfigured = true;
    }

    /**
     * Keeps only labels and progress views whose type property is "time" and skips all other
     * views. The lists are appended to, so resetControls has to run before the controls are
     * collected again.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView ov : objectViews) {
            if (ov instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) ov;
                String type =  label.valueForProperty("type", "");
                if (type.equals("time")) {
                    mTimeLabels.add(label);
                }
                continue;
            }
            if (ov instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView) ov;
                String type =  progressView.valueForProperty("type", "");
                if (type.equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
                continue;
            }
        }
    }

    protected void resetControls() {
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mControlsConfigured = false;
    }

    protected void updateControls() {
        // Elapsed time comes from mStartDate while an interval runs, and from mElapsedTime while
        // paused or stopped; remaining time is clamped at zero.
        long timeInterval =  (mStartDate != null) ? (new Date().getTime() - mStartDate.getTime()): mElapsedTime;
        long timeRemaining = Math.max(mTime - timeInterval, 0);

        // Progress views
        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (!progressView.destroyed()) {
                if ((timeRemaining == 0) && (progressView.boolValueForProperty("hides-when-expired", false))) {
                    progressView.setHidden(true);
                }
                progressView.setMinValue(0);
                // Values are in seconds; e.g. mTime 60000 with 15500 ms elapsed gives max 60 and
                // progress 44.5, so the bar shrinks as time runs out.
                progressView.setMaxValue(mTime / 1000.f);
                progressView.setProgress(timeRemaining / 1000.f);
            }
        }

        // Labels
        for (PapyrusLabel label : mTimeLabels) {
            if (!label.destroyed()) {
                // inverts-value makes the label show elapsed time instead of remaining time.
                long time = label.boolValueForProperty("inverts-value", false) ? timeInterval : timeRemaining;
                String format = label.valueForProperty("format", "auto");
                if ((timeRemaining == 0) && (label.boolValueForProperty("hides-when-expired", false))) {
                    label.setHidden(true);
                }
                // Round up to whole seconds unless the format shows fractions
                if (!format.contains(".")) {
                    // E.g. 44500 becomes (44500 + 999) / 1000 * 1000 = 45000, so 0:00 appears only
                    // when no time is left; an exact 44000 stays 44000.
                    time = ((time + 999) / 1000) * 1000;
                }
                label.setText(getStringFromTime(time, format));
            }
        }
    }

    ///////////////////
    // Update timer

    protected void startUpdateTimer() {
        long interval = 100;
        boolean repeats = true;

        mUpdateTimer = TimerUtils.createScheduledTimer(interval, repeats, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    protected void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    protected void handleUpdateTimer() {
        updateControls();
    }

    ///////////////////
    // Actions & script

    public void performActionWhenExpired() {
        // Nothing fires unless action-when-expired is set; params-when-expired supplies its
        // parameters.
        String name = valueForProperty("action-when-expired", null);
        if (name != null) {
            HashMap<String, Object> paramValues = paramsForProperty("params-when-expired");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramValues);
            getDelegate().objectViewDidFireAction(this, name, params);
        }
    }

    public void performScriptWhenExpired() {
        String script = valueForProperty("script-when-expired", null);
        if (script != null) {
            // form-when-expired may be absent, and then null is passed on.
            String name = valueForProperty("form-when-expired", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, name);
        }
    }

    ///////////////////
    // Utils

    @Override
    protected String getStringFromTime(long time, String format) {
        String result;
        // A custom format renders the duration as a GMT date counted from the epoch, so fields
        // such as hours, minutes and seconds show the parts of the duration.
        if (!format.equals("auto")) {
            NSDateFormatter dateFormatter = new NSDateFormatter();
            Date date = new Date(time);
            dateFormatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            dateFormatter.setDateFormat(format);
            result = dateFormatter.getStringFromDate(date);
        } else {
            result = getStringFromTime(time);
        }
        return result;
    }

    /**
     * E.g. 3725000 ms gives 3725 s, hence 1 hour, 2 minutes and 5 seconds, so "1:02:05". 125000 ms
     * gives "2:05" because the hour field is dropped at zero hours. Fractions of a second are
     * truncated.
     */
    protected String getStringFromTime(long time) {
        long secs = time / 1000;
        int totalSeconds = (int) secs;
        int seconds = totalSeconds % 60;
        int minutes = (int) (secs / 60) % 60;
        int hours = totalSeconds / (60 * 60);

        String text;
        if (0 < hours) {
            text = String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            text = String.format("%d:%02d", minutes, seconds);
        }
        return text;
    }

    ///////////////////
    // Members

    protected Timer mExpireTimer;
    /**
     * Non-null only while the remainder of a paused countdown is being counted.
     */
    protected Timer mPauseTimer;
    /**
     * Repeats every 100 ms while the view is active and not suspended.
     */
    protected Timer mUpdateTimer;

    /**
     * Views found by configureControls, refreshed by updateControls and emptied by resetControls.
     */
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;

    // Properties

    private long mTime;
    /**
     * Number of firings before a non-repeating countdown stops; values of 1 or less still fire
     * once.
     */
    private int mRepeatCount;
    /**
     * When true, the countdown keeps firing whatever mRepeatCount is.
     */
    private boolean mRepeats;

    // Run Time

    protected long mElapsedTime;
    /**
     * Firings since the current countdown started.
     */
    protected int mExpireCount;
    protected boolean mRepeatsExpiring;
    /**
     * False after resetControls; didResume then collects the controls again.
     */
    protected boolean mControlsConfigured;
    /**
     * Start of the current interval. It is null when no countdown runs, and updateControls and
     * pause then fall back on mElapsedTime.
     */
    protected Date mStartDate;
}
