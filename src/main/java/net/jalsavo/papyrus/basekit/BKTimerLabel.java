/*
 * Shows an elapsed time as m:ss or h:mm:ss and can swap a background image each time the second
 * changes. While running, a repeating timer on the main looper adds the time since the previous
 * tick to mTimeInterval and refreshes the label; stopping adds the last partial slice and
 * restarting resets the reference time, so paused time is not counted. A DataSource, when set,
 * supplies the displayed time instead and picks the image for each second. The time label must be
 * set before start, stop, pause or resume, since updateStatus writes to it.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;
import java.util.Timer;

import net.jalsavo.papyrus.sbml.Rect;

public class BKTimerLabel extends BKView {
    protected UIImageView mBackgroundView;
    protected UILabel mTimeLabel;
    protected long mLastSeconds;
    protected Timer mUpdateTimer;
    protected Date mLastTime;
    /**
     * Accumulated running time, treated as milliseconds by getStringFromTime; only start clears
     * it.
     */
    protected long mTimeInterval;
    private DataSource mDataSource;

    public BKTimerLabel(Context context)
    {
        super(context);
    }

    public BKTimerLabel(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTimerLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTimerLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The image callback gets the second within the minute, 0 to 59 for a non-negative time.
     */
    public interface DataSource {
        long getTimeIntervalInTimerLabel(BKTimerLabel timerLabel);
        UIImage getBackgroundImageInTimerLabel(BKTimerLabel timerLabel, int second);
    }

    //----------------------------------------------------------------------------------------------
    // Overridden Methods
    //----------------------------------------------------------------------------------------------

    public void initAttributes()
    {
        super.initAttributes();
        // A non-negative time never yields this second value, so the first updateStatus always
        // loads a background image.
        mLastSeconds = Integer.MAX_VALUE - 1;
    }

    //----------------------------------------------------------------------------------------------
    // Controlling Attributes
    //----------------------------------------------------------------------------------------------

    public void setDataSource(DataSource dataSource)
    {
        mDataSource = dataSource;
    }

    public void setBackgroundView(UIImageView backgroundView)
    {
        mBackgroundView = backgroundView;
    }

    public View getBackgroundView()
    {
        return mBackgroundView;
    }

    public void setTimeLabel(UILabel timeLabel)
    {
        mTimeLabel = timeLabel;
    }

    public UILabel getTimeLabel()
    {
        return mTimeLabel;
    }

    //----------------------------------------------------------------------------------------------
    // Managing Timer Updates
    //----------------------------------------------------------------------------------------------

    public void updateStatus()
    {
        long timeInterval = getTimeInterval();
        // Second within the current minute, e.g. 125300 gives 125 seconds and second 5.
        int second = (int)(timeInterval / 1000 % 60);

        String text = getStringFromTime(timeInterval);
        mTimeLabel.setText(text);

        // Text is written on every call, but the background is fetched only when that second
        // changes, not on every tick.
        if (second != mLastSeconds) {
            if (mDataSource != null && mBackgroundView != null) {
                UIImage backgroundImage = mDataSource.getBackgroundImageInTimerLabel(this, second);
                mBackgroundView.setImage(backgroundImage);
            }
            mLastSeconds = second;
        }
    }

    public void setTextColor(int color)
    {
        mTimeLabel.setTextColor(color);
    }

    public int getTextColor()
    {
        return mTimeLabel.getTextColor();
    }

    public void setFont(UIFont font)
    {
        mTimeLabel.setFont(font);
    }

    public UIFont getFont()
    {
        return mTimeLabel.getFont();
    }

    //----------------------------------------------------------------------------------------------
    // Controlling the Timer
    //----------------------------------------------------------------------------------------------

    public void start()
    {
        mTimeInterval = 0;
        // A running timer is kept rather than restarted, so start then only clears the count.
        if (mUpdateTimer == null)
            startUpdateTimer();
        updateStatus();
    }

    /**
     * stop and pause take the same steps; the count is kept until start clears it.
     */
    public void stop()
    {
        if (mUpdateTimer != null)
            stopUpdateTimer();
        updateStatus();
    }

    public void pause()
    {
        if (mUpdateTimer != null)
            stopUpdateTimer();
        updateStatus();
    }

    public void resume()
    {
        if (mUpdateTimer == null)
            startUpdateTimer();
        updateStatus();
    }

    //----------------------------------------------------------------------------------------------
    // Implementing Methods
    //----------------------------------------------------------------------------------------------

    private void startUpdateTimer()
    {
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Ignores a tick that arrives after stopUpdateTimer has cleared the field.
                        if (mUpdateTimer != null)
                            handleUpdateTimer();
                    }
                });
        // Sets the reference time so the first tick measures from now, which leaves out any time
        // spent paused.
        recordLastDate();
    }

    private void stopUpdateTimer()
    {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
        // Adds the slice since the last tick so a stop between ticks loses no time.
        recalcTimeInterval();
    }

    private void handleUpdateTimer()
    {
        // The slice is added before the reference time moves forward; the other order would
        // measure it from the new time and lose it.
        recalcTimeInterval();
        recordLastDate();
        updateStatus();
    }

    private void recalcTimeInterval()
    {
        Date now = new Date();
        long timeInterval = NSDate.getTimeIntervalSinceDate(now, mLastTime);
        mTimeInterval += timeInterval;
    }

    private void recordLastDate()
    {
        mLastTime = new Date();
    }

    private long getTimeInterval()
    {
        // With a data source the internal count is ignored for display, though it still
        // accumulates.
        if (mDataSource != null)
            return mDataSource.getTimeIntervalInTimerLabel(this);
        else
            return mTimeInterval;
    }

    //----------------------------------------------------------------------------------------------
    // Implementing Methods
    //----------------------------------------------------------------------------------------------

    private String getStringFromTime(long timeInterval)
    {
        long elapsedSeconds = timeInterval / 1000;
        int totalSeconds = (int)elapsedSeconds;
        int hours = totalSeconds / 3600;
        // Minutes wrap at 60 because hours take the rest; e.g. 3725000 gives 3725 seconds, 1 hour,
        // 2 minutes, 5 seconds and text 1:02:05, while 125300 gives 2:05.
        int minutes = (int)(elapsedSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        else
            return String.format("%d:%02d", minutes, seconds);
    }

    //----------------------------------------------------------------------------------------------
    // Releasing Resources
    //----------------------------------------------------------------------------------------------

    public void release()
    {
        super.release();

        // Cancels a running timer so it stops posting updates to the released view.
        if (mUpdateTimer != null)
            stopUpdateTimer();
    }

}
