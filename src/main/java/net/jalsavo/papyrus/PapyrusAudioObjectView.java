/*
 * Shows an audio object as an Android view: an optional audio subview fills the top, and a caption
 * view sits under it or, with an inner caption, over its lower edge. Playback settings come from
 * the object's properties in setObject, and named actions such as play, seek, rate or mute go
 * through performAction. On activation it gathers the buttons, section views, sliders, progress
 * views and labels that the delegate reports for this view's identifier, sorts them by their
 * "type" property, and refreshes them from a TimerUtils timer until deactivation. Suspend pauses
 * playback and resume restarts it. Playback methods here do nothing or return fixed values
 * (stopped, zero time), and a subclass supplies them.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.NSTimeZone;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAudioObjectView extends PapyrusObjectView
{
    /**
     * When true, didActivate starts playback before the controls are configured.
     */
    private boolean mAutoplay;
    /**
     * Playback speed, 1.0 by default. This class only stores it; setObject and the "rate" action
     * set it.
     */
    private float mRate;
    private float mVolume;
    /**
     * Only stored here; the "repeat" and "repeat-done" actions change it.
     */
    private boolean mRepeats;
    /**
     * Set from the inverse of the "lazy-loading" property, so it is false unless that property is
     * false.
     */
    private boolean mLoadsImmediately;

    /**
     * A fixed caption height; 0 means layoutSubviews uses the caption view's own height instead.
     */
    private float mCaptionHeight;
    /**
     * When true the caption overlays the bottom of the audio view instead of taking space below
     * it.
     */
    private boolean mInnerCaption;
    private int mCaptionColor;
    private int mSubcaptionColor;
    /**
     * Starts fully transparent (value 0); setInnerCaption reads 0 as "no colour chosen".
     */
    private int mCaptionBackgroundColor;

    /**
     * Non-null only while the refresh timer runs; didResume and the timer handler both read null
     * as "stopped".
     */
    protected Timer mUpdateTimer;
    /**
     * Set by configureControls and cleared by resetControls; didResume reconfigures only when it
     * is false.
     */
    protected boolean mControlsConfigured;
    /**
     * Decided when the view is suspended, before pause() changes the playing state, and read on
     * resume.
     */
    protected boolean mShouldPlayWhenResume;
    /**
     * The control lists below are filled by configureControlsForObjectViews according to each
     * view's "type" and emptied together by resetControls.
     */
    protected ArrayList<PapyrusButton> mPlayButtons;
    protected ArrayList<PapyrusSectionView> mPlaySections;
    protected ArrayList<PapyrusButton> mPauseButtons;
    protected ArrayList<PapyrusSectionView> mPauseSections;
    protected ArrayList<PapyrusButton> mStopButtons;
    protected ArrayList<PapyrusSectionView> mStopSections;
    protected ArrayList<PapyrusSlider> mTimeSliders;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusLabel> mDurationLabels;

    protected PapyrusCaptionView mCaptionView;

    /**
     * Computes the size of the whole view before layout. It starts from "content-size" and, for an
     * outside caption, adds the caption height plus a DisplayUtils.DP2PX(8) gap. A zero
     * "caption-height" falls back to a height measured for the content width. For example, a
     * 300x200 content size with a 40 caption and gap g gives a height of 240 + g. That is the
     * space layoutSubviews gives back to the caption.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect layoutFrame)
    {
        Size size = helper.resolveSizeForProperty("content-size");
        boolean innerCaption = helper.boolValueForProperty("inner-caption", false);

        if (!innerCaption)
        {
            float captionHeight = helper.resolveLengthForProperty("caption-height");

            if (captionHeight == 0)
                captionHeight = PapyrusObjectView.getCaptionHeightInWidth(size.width, helper);

            if (captionHeight > 0)
                size.height += (DisplayUtils.DP2PX(8) + captionHeight);
        }

        return size;
    }

    public PapyrusAudioObjectView(Context context, Rect frame)
    {
        super(context, frame);
    }

    /**
     * Allocates every control list so that configureControls, resetControls and updateControls
     * never meet a null list. mVolume stays 0 until setObject reads "volume".
     */
    @Override
    public void initAttributes()
    {
        super.initAttributes();

        mPlayButtons = new ArrayList<>();
        mPlaySections = new ArrayList<>();
        mPauseButtons = new ArrayList<>();
        mPauseSections = new ArrayList<>();
        mStopButtons = new ArrayList<>();
        mStopSections = new ArrayList<>();
        mTimeSliders = new ArrayList<>();
        mTimeProgressViews = new ArrayList<>();
        mTimeLabels = new ArrayList<>();
        mDurationLabels = new ArrayList<>();

        mRate = 1.0f;
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 179, 179, 179);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);
    }

    @Override
    public void initSubviews()
    {
        // The subclass's audio view is added before the caption view, so the caption is the later
        // child and is drawn on top of it.
        super.initSubviews();

        // Let subclasses create their audio view.
        loadAudioView();

        // Create the caption view.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        // Autoresizing is off because layoutSubviews sets the caption frame itself on every pass.
        mCaptionView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);

        addView(mCaptionView);
    }

    @Override
    protected void layoutSubviews()
    {
        super.layoutSubviews();

        UIView audioView = getAudioView();

        // A caption view with no size yet and no fixed height is fitted inside the full bounds
        // once, so that its natural height can be read below.
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0)
        {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        float captionHeight = mCaptionHeight;

        if (captionHeight == 0)
            captionHeight = mCaptionView.getHeight();

        // The caption takes vertical space only when it has a positive height and is not inner.
        boolean hasCaption = (captionHeight > 0 && !mInnerCaption);
        float width = getBounds().width;
        // With bounds height 300, a caption height of 40 and gap g, the audio view gets a height
        // of 260 - g; with an inner caption it gets all 300.
        float height = getBounds().height - (hasCaption? DisplayUtils.DP2PX(8) + captionHeight: 0);

        // The audio frame is reset only when its size changes, which avoids extra layout work on
        // every pass.
        if (audioView != null && !audioView.getBounds().size().equals(new Size(width, height)))
        {
            audioView.setFrame(new Rect(0, 0, width, height));
        }

        // The caption is pinned to the bottom edge; with an inner caption this puts it over the
        // lower part of the audio view.
        float captionY = getBounds().height - captionHeight;
        float captionWidth = getBounds().width;

        // The caption frame is reset when its origin or its size differs.
        if (!mCaptionView.getOrigin().equals(new Point(0, captionY))
                || !mCaptionView.getBounds().size().equals(new Size(captionWidth, captionHeight)))
        {
            mCaptionView.setFrame(new Rect(0, captionY, captionWidth, captionHeight));
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        // Missing properties give these defaults: no autoplay, rate 1, volume 1, no repeat.
        setAutoplay(boolValueForProperty("autoplay", false));
        setRate(floatValueForProperty("rate", 1));
        setVolume(floatValueForProperty("volume", 1));
        setRepeats(boolValueForProperty("repeats", false));

        // Muting is applied only when "muted" is true; a false value does not call unmute.
        if (boolValueForProperty("muted", false))
            mute();

        // Audio loads lazily unless lazy loading is turned off.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
    }

    @Override
    public void replaceObject(PapyrusObject newObject, PapyrusObjectHelper newHelper)
    {
        // Emptying the control lists drops the controls found for the old object. They are
        // gathered again on the next activation, or on resume while mControlsConfigured is false.
        super.replaceObject(newObject, newHelper);

        resetControls();
    }

    public void setAutoplay(boolean autoplay)
    {
        mAutoplay = autoplay;
    }

    public boolean isAutoplay()
    {
        return mAutoplay;
    }

    public void setRate(float rate)
    {
        mRate = rate;
    }

    public float getRate()
    {
        return mRate;
    }

    public void setVolume(float volume)
    {
        mVolume = volume;
    }

    public float getVolume()
    {
        return mVolume;
    }

    public void setRepeats(boolean repeats)
    {
        mRepeats = repeats;
    }

    public boolean repeats()
    {
        return mRepeats;
    }

    public void setLoadsImmediately(boolean loadsImmediately)
    {
        mLoadsImmediately = loadsImmediately;
    }

    public boolean loadsImmediately()
    {
        return mLoadsImmediately;
    }

    public void setCaption(String caption)
    {
        mCaptionView.setCaption(caption);
    }

    public String getCaption()
    {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subcaption)
    {
        mCaptionView.setSubcaption(subcaption);
    }

    public String getSubcaption()
    {
        return mCaptionView.getSubcaption();
    }

    public void setCaptionAlignment(NSText.NSTextAlignment captionAlignment)
    {
        mCaptionView.setTextAlignment(captionAlignment);
    }

    public NSText.NSTextAlignment getCaptionAlignment()
    {
        return mCaptionView.getTextAlignment2();
    }

    /**
     * Setting 0 goes back to the caption view's measured height; requestLayout makes
     * layoutSubviews apply the change.
     */
    public void setCaptionHeight(float captionHeight)
    {
        mCaptionHeight = captionHeight;

        requestLayout();
    }

    public float getCaptionHeight()
    {
        // Returns the fixed height when positive, otherwise the height the caption view reports as
        // fitting.
        return (mCaptionHeight > 0? mCaptionHeight: mCaptionView.getHeightThatFits());
    }

    /**
     * Switching the inner caption on gives a translucent white background only while no caption
     * background colour has been chosen (value 0). Switching it off does not undo that background.
     */
    public void setInnerCaption(boolean innerCaption)
    {
        mInnerCaption = innerCaption;

        if (innerCaption == true)
        {
            if (mCaptionBackgroundColor == 0)
                mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
        }

        requestLayout();
    }

    public boolean isInnerCaption()
    {
        return mInnerCaption;
    }

    public void setCaptionFont(UIFont captionFont)
    {
        mCaptionView.setCaptionFont(captionFont);
    }

    public UIFont getCaptionFont()
    {
        return mCaptionView.getCaptionFont();
    }

    public void setSubcaptionFont(UIFont subcaptionFont)
    {
        mCaptionView.setSubcaptionFont(subcaptionFont);
    }

    public UIFont getSubcaptionFont()
    {
        return mCaptionView.getSubcaptionFont();
    }

    /**
     * The colour is kept here and also forwarded to the caption view, so the getter does not
     * depend on the caption view.
     */
    public void setCaptionColor(int captionColor)
    {
        mCaptionColor = captionColor;

        mCaptionView.setCaptionColor(captionColor);
    }

    public int getCaptionColor()
    {
        return mCaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor)
    {
        mSubcaptionColor = subcaptionColor;

        mCaptionView.setSubcaptionColor(subcaptionColor);
    }

    public int getSubcaptionColor()
    {
        return mSubcaptionColor;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor)
    {
        mCaptionBackgroundColor = captionBackgroundColor;

        mCaptionView.setBackgroundColor(captionBackgroundColor);
    }

    public int getCaptionBackgroundColor()
    {
        return mCaptionBackgroundColor;
    }

    /**
     * Each status update also refreshes the linked controls, besides the timer ticks.
     */
    @Override
    public void updateStatus()
    {
        super.updateStatus();

        updateControls();
    }

    /**
     * Playback starts before the controls are gathered; the timer then keeps them showing the
     * current state.
     */
    @Override
    protected void didActivate()
    {
        super.didActivate();

        if (mAutoplay)
            play();

        configureControls();

        startUpdateTimer();
    }

    /**
     * Stopping and clearing the controls here means the next didActivate gathers a fresh set
     * instead of adding to the old one.
     */
    @Override
    protected void didDeactivate()
    {
        super.didDeactivate();

        stop();
        resetControls();

        // The null check matters because stopUpdateTimer dereferences the field, and didSuspend
        // may already have stopped the timer.
        if (mUpdateTimer != null)
            stopUpdateTimer();
    }

    @Override
    protected void didSuspend()
    {
        super.didSuspend();

        // The resume decision is taken before pause(), because pausing changes isPlaying(), which
        // is the default for "plays-when-resume".
        if (shouldPauseWhenSuspend())
        {
            mShouldPlayWhenResume = shouldPlayWhenResume();

            pause();
            // stopUpdateTimer needs mUpdateTimer to be non-null.
            stopUpdateTimer();
        }
    }

    @Override
    protected void didResume()
    {
        super.didResume();

        if (mShouldPlayWhenResume)
            play();

        // Controls are gathered again only when cleared since the last configuration, for example
        // by replaceObject.
        if (!mControlsConfigured)
            configureControls();

        // A null timer means it was stopped, so it is started again; a running one is kept.
        if (mUpdateTimer == null)
            startUpdateTimer();
    }

    protected boolean shouldPauseWhenSuspend()
    {
        // Pausing on suspend is on unless the object sets "pauses-when-suspend" to false.
        return (boolValueForProperty("pauses-when-suspend", true) == true);
    }

    protected boolean shouldPlayWhenResume()
    {
        // Without the property, playback resumes only if it was playing at the time of suspension.
        return (boolValueForProperty("plays-when-resume", isPlaying()));
    }

    /**
     * When "action-when-ready" is set, its params come from "params-when-ready" and the delegate
     * fires the action. The other perform-action methods follow the same pattern, each with its
     * own property pair.
     */
    protected void performActionWhenReady()
    {
        String action = valueForProperty("action-when-ready", null);

        if (action != null)
        {
            HashMap<String, Object> dict = paramsForProperty("params-when-ready");
            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * "form-when-ready" is optional and is passed to the delegate as null when missing.
     */
    protected void performScriptWhenReady()
    {
        String script = valueForProperty("script-when-ready", null);

        if (script != null)
        {
            String formID = valueForProperty("form-when-ready", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, formID);
        }
    }

    /**
     * Fires "action-when-playing" with "params-when-playing" when the action is set.
     */
    protected void performActionWhenPlaying()
    {
        String action = valueForProperty("action-when-playing", null);

        if (action != null)
        {
            HashMap<String, Object> dict = paramsForProperty("params-when-playing");
            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * Requests "script-when-playing" with its optional form.
     */
    protected void performScriptWhenPlaying()
    {
        String script = valueForProperty("script-when-playing", null);

        if (script != null)
        {
            String formID = valueForProperty("form-when-playing", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, formID);
        }
    }

    /**
     * Fires "action-when-paused" with "params-when-paused" when the action is set.
     */
    protected void performActionWhenPaused()
    {
        String action = valueForProperty("action-when-paused", null);

        if (action != null)
        {
            HashMap<String, Object> dict = paramsForProperty("params-when-paused");
            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * Requests "script-when-paused" with its optional form.
     */
    protected void performScriptWhenPaused()
    {
        String script = valueForProperty("script-when-paused", null);

        if (script != null)
        {
            String formID = valueForProperty("form-when-paused", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, formID);
        }
    }

    /**
     * Fires "action-when-finished" with "params-when-finished" when the action is set.
     */
    protected void performActionWhenFinished()
    {
        String action = valueForProperty("action-when-finished", null);

        if (action != null)
        {
            HashMap<String, Object> dict = paramsForProperty("params-when-finished");
            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * Requests "script-when-finished" with its optional form.
     */
    protected void performScriptWhenFinished()
    {
        String script = valueForProperty("script-when-finished", null);

        if (script != null)
        {
            String formID = valueForProperty("form-when-finished", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, formID);
        }
    }

    /**
     * Fires "action-when-stopped" with "params-when-stopped" when the action is set.
     */
    protected void performActionWhenStopped()
    {
        String action = valueForProperty("action-when-stopped", null);

        if (action != null)
        {
            HashMap<String, Object> dict = paramsForProperty("params-when-stopped");
            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * Requests "script-when-stopped" with its optional form.
     */
    protected void performScriptWhenStopped()
    {
        String script = valueForProperty("script-when-stopped", null);

        if (script != null)
        {
            String formID = valueForProperty("form-when-stopped", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, formID);
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams params)
    {
        // A toggling "play" only flips between play and pause. When stopped it does nothing and
        // returns without loading. A plain "play" loads from the params first and then plays.
        if (action.equals("play"))
        {
            boolean toggle = params.boolValueForProperty("toggle", false);

            if (toggle)
            {
                if (isStopped() == false)
                {
                    if (isPlaying())
                        pause();
                    else
                        play();
                }

                return;
            }

            loadAudioWithParams(params);
            play();
        }

        else if (action.equals("load"))
        {
            loadAudioWithParams(params);
        }

        else if (action.equals("pause"))
        {
            pause();
        }

        else if (action.equals("stop"))
        {
            stop();
        }

        else if (action.equals("seek"))
        {
            // The time goes straight to seekTo, which takes milliseconds.
            long time = params.timeIntervalForProperty("time");
            seekTo(time);
        }

        else if (action.equals("forward"))
        {
            // The local holds milliseconds: the default 10 gives 10000 and 2.5 gives 2500. A
            // target past the end is clamped, so at 55000 of 60000 it seeks to 60000. Zero or
            // negative amounts do nothing.
            long seconds = (long)(params.floatValueForProperty("seconds", 10) * 1000);

            if (seconds > 0)
                seekTo(Math.min(getCurrentTime() + seconds, getDuration()));
        }

        else if (action.equals("rewind"))
        {
            long seconds = (long)(params.floatValueForProperty("seconds", 10) * 1000);

            // The target is clamped at zero, so rewinding 10000 from 4000 seeks to 0.
            if (seconds > 0)
                seekTo(Math.max(getCurrentTime() - seconds, 0));
        }

        else if (action.equals("rate"))
        {
            // The default -1 marks a missing value; only values of 0 or more are applied, so a
            // rate of 0 is accepted.
            float rate = params.floatValueForProperty("rate", -1);

            if (rate >= 0)
                setRate(rate);
        }

        else if (action.equals("volume"))
        {
            float volume = params.floatValueForProperty("volume", -1);

            if (volume >= 0)
                setVolume(volume);
        }

        else if (action.equals("repeat"))
        {
            // Repeat turns off only when toggling while already on; every other case, including no
            // toggle, turns it on.
            boolean toggle = params.boolValueForProperty("toggle", false);

            if (toggle && repeats())
                setRepeats(false);
            else
                setRepeats(true);
        }

        else if (action.equals("repeat-done"))
        {
            setRepeats(false);
        }

        else if (action.equals("mute"))
        {
            boolean toggle = params.boolValueForProperty("toggle", false);

            // Unmutes only when toggling while muted; otherwise it mutes.
            if (toggle && isMuted())
                unmute();
            else
                mute();
        }

        else if (action.equals("unmute"))
        {
            unmute();
        }

        else
        {
            // Names not handled here go to the superclass.
            super.performAction(action, params);
        }
    }

    protected void configureControls()
    {
        String identifier = getIdentifier();

        // With an empty identifier no views are looked up, but the controls still count as
        // configured, so didResume will not retry.
        if (identifier.length() > 0)
        {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);

            if (objectViews.size() > 0)
                configureControlsForObjectViews(objectViews);
        }

        mControlsConfigured = true;
    }

    /**
     * Each view is sorted by its class and then by its "type" property; other classes and unknown
     * types are ignored. Views are appended without clearing the lists first.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews)
    {
        for (PapyrusObjectView objectView: objectViews)
        {
            if (objectView instanceof PapyrusButton)
            {
                PapyrusButton button = (PapyrusButton)objectView;

                String type = button.valueForProperty("type", "");

                if (type.equals("play"))
                    mPlayButtons.add(button);
                else if (type.equals("pause"))
                    mPauseButtons.add(button);
                else if (type.equals("stop"))
                    mStopButtons.add(button);
            }

            else if (objectView instanceof PapyrusLabel)
            {
                PapyrusLabel label = (PapyrusLabel)objectView;

                String type = label.valueForProperty("type", "");

                if (type.equals("time"))
                    mTimeLabels.add(label);
                else if (type.equals("duration"))
                    mDurationLabels.add(label);
            }

            else if (objectView instanceof PapyrusSlider)
            {
                PapyrusSlider slider = (PapyrusSlider)objectView;

                String type = slider.valueForProperty("type", "");

                if (type.equals("time"))
                    mTimeSliders.add(slider);
            }

            else if (objectView instanceof PapyrusProgressView)
            {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;

                String type = progressView.valueForProperty("type", "");

                if (type.equals("time"))
                    mTimeProgressViews.add(progressView);
            }

            else if (objectView instanceof PapyrusSectionView)
            {
                PapyrusSectionView sectionView = (PapyrusSectionView)objectView;

                String type = sectionView.valueForProperty("type", "");

                if (type.equals("play"))
                    mPlaySections.add(sectionView);
                else if (type.equals("pause"))
                    mPauseSections.add(sectionView);
                else if (type.equals("stop"))
                    mStopSections.add(sectionView);
            }
        }
    }

    protected void resetControls()
    {
        mPlayButtons.clear();
        mPlaySections.clear();
        mPauseButtons.clear();
        mPauseSections.clear();
        mStopButtons.clear();
        mStopSections.clear();
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mDurationLabels.clear();

        mControlsConfigured = false;
    }

    protected void updateControls()
    {
        // Time and duration are read once, so every control in one pass shows the same values.
        long currentTime = getCurrentTime();
        long duration = getDuration();

        for (PapyrusButton button: mPlayButtons)
        {
            // Play buttons are selected only while playing, and play sections are shown whenever
            // the state is not stopped, paused included.
            if (isPlaying())
            {
                if (!button.destroyed())
                    button.setSelected(true);
            }
            else
            {
                if (!button.destroyed())
                    button.setSelected(false);
            }
        }

        for (PapyrusSectionView sectionView: mPlaySections)
        {
            if (isStopped() == false)
            {
                if (!sectionView.destroyed())
                    sectionView.setHidden(false);
            }
            else
            {
                if (!sectionView.destroyed())
                    sectionView.setHidden(true);
            }
        }

        // Pause buttons are selected and pause sections shown whenever not playing, which includes
        // the stopped state.
        for (PapyrusButton button: mPauseButtons)
        {
            if (isPlaying() == false)
            {
                if (!button.destroyed())
                    button.setSelected(true);
            }
            else
            {
                if (!button.destroyed())
                    button.setSelected(false);
            }
        }

        for (PapyrusSectionView sectionView: mPauseSections)
        {
            if (isPlaying() == false)
            {
                if (!sectionView.destroyed())
                    sectionView.setHidden(false);
            }
            else
            {
                if (!sectionView.destroyed())
                    sectionView.setHidden(true);
            }
        }

        // Stop buttons are selected and stop sections shown only while stopped.
        for (PapyrusButton button: mStopButtons)
        {
            if (isStopped())
            {
                if (!button.destroyed())
                    button.setSelected(true);
            }
            else
            {
                if (!button.destroyed())
                    button.setSelected(false);
            }
        }

        for (PapyrusSectionView sectionView: mStopSections)
        {
            if (isStopped())
            {
                if (!sectionView.destroyed())
                    sectionView.setHidden(false);
            }
            else
            {
                if (!sectionView.destroyed())
                    sectionView.setHidden(true);
            }
        }

        // Destroyed controls are skipped but remain in their lists until resetControls runs.
        for (PapyrusSlider slider: mTimeSliders)
        {
            if (!slider.destroyed())
            {
                slider.setMinValue(0);
                // The maximum and the progress are both fractional seconds; for example, 12750 ms
                // gives 12.75.
                slider.setMaxValue(duration / 1000.0f);
                slider.setProgress(currentTime / 1000.0f);
            }
        }

        for (PapyrusProgressView progressView: mTimeProgressViews)
        {
            if (!progressView.destroyed())
            {
                // Progress views get the same 0-to-duration range in seconds as the sliders.
                progressView.setMinValue(0);
                progressView.setMaxValue(duration / 1000.0f);
                progressView.setProgress(currentTime / 1000.0f);
            }
        }

        for (PapyrusLabel label: mTimeLabels)
        {
            if (!label.destroyed())
            {
                long time;

                // With "inverts-value" the label shows the time left: a duration of 60000 at 15000
                // gives 45000, shown as "0:45".
                if (label.boolValueForProperty("inverts-value", false))
                    time = duration - currentTime;
                else
                    time = currentTime;

                String format = label.valueForProperty("format", "auto");

                // "auto" is also the default when no format is given, and it uses the built-in
                // m:ss or h:mm:ss text.
                if (format.equals("auto"))
                    label.setText(getStringFromTime(time));
                else
                    label.setText(getStringFromTime(time, format));
            }
        }

        for (PapyrusLabel label: mDurationLabels)
        {
            if (!label.destroyed())
            {
                // Duration labels always use the automatic format and ignore any "format"
                // property.
                label.setText(getStringFromTime(duration));
            }
        }
    }

    protected void startUpdateTimer()
    {
        // The handler is bound to the main looper, so handleUpdateTimer and the control updates
        // run on the UI thread.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                // Messages that arrive after stopUpdateTimer cleared the field are dropped.
                if (mUpdateTimer != null)
                    handleUpdateTimer();
            }
        });
    }

    protected void stopUpdateTimer()
    {
        // The field is cleared after cancelling so that callers and the handler can tell that the
        // timer is stopped.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    /**
     * Each tick refreshes all linked controls.
     */
    protected void handleUpdateTimer()
    {
        updateControls();
    }

    @Override
    protected String getStringFromTime(long milliSeconds, String format)
    {
        // A custom format treats the milliseconds as a date counted from the epoch in GMT, so for
        // spans under a day the date's hour, minute and second fields match the elapsed time.
        if (!format.equals("auto"))
        {
            NSDateFormatter formatter = new NSDateFormatter();
            Date date = new Date(milliSeconds);
            formatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            formatter.setDateFormat(format);

            return formatter.getStringFromDate(date);
        }

        // The format "auto" falls through to the built-in formatting.
        return getStringFromTime(milliSeconds);
    }

    protected String getStringFromTime(long milliSeconds)
    {
        // Milliseconds are truncated to whole seconds. For example, 3725000 gives 3725 s, which is
        // hr 1, min 2, sec 5 and "1:02:05"; 75000 gives "1:15" because the hour part is left out
        // when it is zero.
        long seconds = milliSeconds / 1000;

        int hr = (int)seconds / 3600;
        int min = ((int)(seconds /60)) % 60;
        int sec = ((int)seconds) % 60;

        return (hr > 0? String.format("%d:%02d:%02d", hr, min, sec): String.format("%d:%02d", min, sec));
    }

    @Override
    public void release()
    {
        super.release();
    }

    /////////////////////////////////////////////////////////////
    // Methods for audio view
    /////////////////////////////////////////////////////////////

    protected void loadAudioView()
    {
        // Subclasses create their audio view here.
    }

    /**
     * Returning null makes layoutSubviews skip sizing an audio view, so only the caption is laid
     * out.
     */
    protected UIView getAudioView()
    {
        return null;
    }

    /**
     * Called by didActivate for autoplay, by didResume and by the "play" action; here it does
     * nothing unless a subclass overrides it.
     */
    public void play()
    {
        // Your implementation.
    }

    public void stop()
    {
        // Your implementation.
    }

    public void pause()
    {
        // Your implementation.
    }

    /**
     * Receives milliseconds from the seek, forward and rewind actions.
     */
    public void seekTo(long millisecond)
    {
        // Your implementation.
    }

    @Override
    protected boolean shouldSuspendWhenReuse()
    {
        // Your implementation if needed.
        return false;
    }

    /**
     * Called before playing by a plain "play" action and on its own by "load".
     */
    protected void loadAudioWithParams(PapyrusActionParams params)
    {
        // Your implementation.
    }

    /**
     * These defaults report a stopped state, so play sections stay hidden, stop controls show as
     * selected and a toggling "play" does nothing.
     */
    public boolean isStopped() { return true; }
    public boolean isPaused() { return false; }
    public boolean isPlaying() { return false; }

    /**
     * Both values are in milliseconds; at zero, sliders and progress views get the range 0 to 0
     * and labels show "0:00".
     */
    public long getCurrentTime() { return 0; }
    public long getDuration() { return 0; }

    /**
     * Called by setObject when "muted" is true and by the "mute" action.
     */
    public void mute()
    {
        // Your implementation.
    }

    public void unmute()
    {
        // Your implementation.
    }

    /**
     * With this default a toggling "mute" always calls mute().
     */
    public boolean isMuted() { return false; } // Your implementation.
}
