/*
 * Shows a list of audio items and drives the one shared BKJukebox with it, acting as that
 * jukebox's data source and delegate. setObject reads the view's properties and loads an album
 * image. configureControlsForObjectViews sorts child controls into lists by their "type" property,
 * and a repeating timer on the main thread calls updateControls to repaint them from the jukebox's
 * state. performAction turns play, pause, next, prev, seek and repeat actions into jukebox calls,
 * first taking over the jukebox when another view holds it. Ownership is decided by comparing the
 * identifier built in getIdentifierForJukebox with the one stored in the jukebox; mCurrentIndex
 * follows the jukebox's index through jukeboxDidStateChanged and survives in the state params.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSectionView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.basekit.BKAudioTrack;
import net.jalsavo.papyrus.basekit.BKJukebox;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * Many views of this class can exist at once, but they all share one jukebox object. Each view
 * checks isOwnerForJukebox before it changes playback or shows live times.
 */
public class JukeboxObjectView extends ShowcaseObjectView implements BKJukebox.DataSource, BKJukebox.Delegate {
    /**
     * Set from BKJukebox.getSharedInstance in initAttributes, so any identifier, data source or
     * delegate set here stays in place for every other view as well.
     */
    protected BKJukebox mJukebox;
    /**
     * A local flag set by the repeat and repeat-done actions. It reaches the jukebox only when
     * this view owns it, or later through configureJukebox. The repeat check boxes show this flag,
     * not the jukebox's setting.
     */
    protected boolean mRepeatsCurrent;
    /**
     * Index of the track this view treats as current. It stays BaseKit.NotFound until it is
     * restored from state or copied from the jukebox, and it is the cell reported as focused.
     */
    protected int mCurrentIndex;
    private String mTitle;
    private String mArtist;
    private UIImage mImage;
    /**
     * Defaults to true; when set, reloadData and loadMoreCells build mDefaultTrack in advance.
     */
    private boolean mPrepareWhenLoaded;
    private boolean mDuckOthersWhenPlay;
    private boolean mPausesWhenDuck;
    /**
     * The track shown by title, artist and time controls while another view owns the jukebox; it
     * is null when there are no display units.
     */
    protected BKAudioTrack mDefaultTrack;
    /**
     * Each control list is filled by configureControlsForObjectViews, trimmed by
     * removeControlsForObjectViews, emptied by resetControls and read on every timer tick by
     * updateControls.
     */
    protected ArrayList<PapyrusLabel> mTitleLabels;
    protected ArrayList<PapyrusLabel> mArtistLabels;
    protected ArrayList<PapyrusButton> mPlayButtons;
    protected ArrayList<PapyrusButton> mPauseButtons;
    protected ArrayList<PapyrusButton> mStopButtons;
    protected ArrayList<PapyrusSectionView> mPlaySections;
    protected ArrayList<PapyrusSectionView> mPauseSections;
    protected ArrayList<PapyrusSectionView> mStopSections;
    protected ArrayList<PapyrusButton> mNextButtons;
    protected ArrayList<PapyrusButton> mPrevButtons;
    protected ArrayList<PapyrusCheckBox> mRepeatCheckBoxes;
    protected ArrayList<PapyrusSlider> mTimeSliders;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusLabel> mDurationLabels;
    /**
     * Non-null only while the update timer runs; the timer's handler and the lifecycle methods use
     * null to mean stopped.
     */
    protected Timer mUpdateTimer;

    public JukeboxObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        mJukebox = BKJukebox.getSharedInstance();
        mTitleLabels = new ArrayList<>();
        mArtistLabels = new ArrayList<>();
        mPlayButtons = new ArrayList<>();
        mPlaySections = new ArrayList<>();
        mPauseButtons = new ArrayList<>();
        mPauseSections = new ArrayList<>();
        mStopButtons = new ArrayList<>();
        mStopSections = new ArrayList<>();
        mNextButtons = new ArrayList<>();
        mPrevButtons = new ArrayList<>();
        mRepeatCheckBoxes = new ArrayList<>();
        mTimeSliders = new ArrayList<>();
        mTimeProgressViews = new ArrayList<>();
        mTimeLabels = new ArrayList<>();
        mDurationLabels = new ArrayList<>();
        // NotFound marks that no track has been chosen yet; getStateParams leaves it out and the
        // play, next and prev actions then start from index 0.
        mCurrentIndex = BaseKit.NotFound;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        mTitle = valueForProperty("title", null);
        mArtist = valueForProperty("artist", null);
        // Only "prepare-when-loaded" defaults to true; both ducking options default to false and
        // are handed to the jukebox through the delegate methods below.
        mPrepareWhenLoaded = boolValueForProperty("prepare-when-loaded", true);
        mDuckOthersWhenPlay = boolValueForProperty("duck-others-when-play", false);
        mPausesWhenDuck = boolValueForProperty("pauses-when-duck", false);

        // The image arrives asynchronously. The handler releases the old image before retaining
        // the new one so that only one is held. Tracks built before it arrives carry whatever
        // mImage held when getAudioTrackAtIndex ran.
        loadImageWithHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                UIImage image = (UIImage) param;
                releaseImage(mImage);
                mImage = retainImage(image);
            }
        });
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public UIImage getImage() {
        return mImage;
    }

    public boolean isPrepareWhenLoaded() {
        return mPrepareWhenLoaded;
    }

    @Override
    public void reloadData() {
        super.reloadData();

        // Builds the fallback track again after the data changes, so updateControls can show a
        // title even when this view is not the owner.
        if (mPrepareWhenLoaded) {
            mDefaultTrack = getDefaultTrack();
        }
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Takes the jukebox back only when this view owns it by identifier but is no longer its
        // delegate, for example after didDeactivate cleared the delegate. A view with a null
        // identifier always counts as owner.
        if (isOwnerForJukebox() && mJukebox.getDelegate() != JukeboxObjectView.this) {
            configureJukebox();

            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                // If playback is still going on, the view adopts the jukebox's index so the
                // focused cell matches the track that is playing.
                mCurrentIndex = mJukebox.getCurrentIndex();

                if (this.autofocus()) {
                    this.scrollToFocusedCell();
                }
            }
        }

        // The timer starts on every activation, so controls refresh even when this view does not
        // own the jukebox.
        this.startUpdateTimer();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Clears the delegate only if it is this view, so a view that has since taken the jukebox
        // keeps its callbacks. The data source and identifier are left set, so ownership remains.
        if (mJukebox.getDelegate() == this) {
            detachJukebox();
        }

        // stopUpdateTimer dereferences mUpdateTimer, so it is called only when a timer exists.
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();

        // Suspending stops only the repaint timer; the delegate stays set, so
        // jukeboxDidStateChanged still updates mCurrentIndex while the view is suspended.
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    @Override
    protected void didResume() {
        super.didResume();

        // Same take-back logic as didActivate, so a view that resumes after another view held the
        // jukebox's delegate becomes the delegate again.
        if (isOwnerForJukebox() && mJukebox.getDelegate() != JukeboxObjectView.this) {
            configureJukebox();

            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                mCurrentIndex = mJukebox.getCurrentIndex();

                if (this.autofocus()) {
                    this.scrollToFocusedCell();
                }
            }
        }

        // Starts the timer only when none is running, so resuming does not create a second timer.
        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
    }

    @Override
    public void setStateParams(HashMap<String,Object> stateParams) {
        super.setStateParams(stateParams);

        // An absent or non-numeric key leaves mCurrentIndex unchanged, for example NotFound from
        // initAttributes.
        Number currentIndex = NSDictionary.getNumberForKey(stateParams, "currentIndex");

        if (currentIndex != null) {
            mCurrentIndex = currentIndex.intValue();
        }
    }

    @Override
    public HashMap<String,Object> getStateParams() {
        HashMap<String,Object> stateParams = super.getStateParams();

        // The key is written only for a real index, so restoring state never sets the NotFound
        // marker explicitly.
        if (mCurrentIndex != BaseKit.NotFound) {
            stateParams.put("currentIndex", new Integer(mCurrentIndex));
        }

        return stateParams;
    }

    @Override
    protected void loadMoreCells() {
        super.loadMoreCells();

        // New cells can bring the saved index into range, so the default track is rebuilt;
        // getDefaultTrack falls back to index 0 while it is out of range.
        if (mPrepareWhenLoaded) {
            mDefaultTrack = getDefaultTrack();
        }
    }

    @Override
    public int getIndexOfFocusedCell() {
        return mCurrentIndex;
    }

    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        // Outside editing, and only while this view owns the jukebox, the focused cell is the one
        // at the playing index; otherwise the base class decides.
        if (!this.isEditing() && isOwnerForJukebox()) {
            return mCurrentIndex == cell.getIndex();
        } else {
            return super.isFocusedCellForDisplayUnit(cell, displayUnit);
        }
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        // A view named "__DEFAULT__" lists the jukebox's own tracks instead of its own data, and
        // getIdentifierForJukebox returns null for it, so it always counts as owner.
        if (getName().equals("__DEFAULT__")) {
            return mJukebox.getNumberOfTracks();
        } else {
            return super.getNumberOfDisplayUnits();
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (getName().equals("__DEFAULT__")) {
            // Each jukebox track is wrapped in a cached display unit keyed by its URL; see
            // getDisplayUnitForAudioTrack.
            BKAudioTrack track = mJukebox.getTrackAtIndex(index);
            return getDisplayUnitForAudioTrack(track);
        } else {
            return super.getDisplayUnitAtIndex(index);
        }
    }

    @Override
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.configureControlsForObjectViews(objectViews);

        // Each child is put in a list according to its class and its "type" value. The type value
        // is dereferenced directly, so each such control is expected to have one, and a type not
        // listed here leaves the control unregistered.
        for (PapyrusObjectView objectView: objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String type = button.valueForProperty("type");

                if (type.equals("play")) {
                    mPlayButtons.add(button);
                } else if (type.equals("pause")) {
                    mPauseButtons.add(button);
                } else if (type.equals("stop")) {
                    mStopButtons.add(button);
                } else if (type.equals("next")) {
                    mNextButtons.add(button);
                } else if (type.equals("prev")) {
                    mPrevButtons.add(button);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)objectView;

                if (checkBox.valueForProperty("type").equals("repeat")) {
                    mRepeatCheckBoxes.add(checkBox);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String type = label.valueForProperty("type");

                if (type.equals("title")) {
                    mTitleLabels.add(label);
                } else if (type.equals("artist")) {
                    mArtistLabels.add(label);
                } else if (type.equals("time")) {
                    mTimeLabels.add(label);
                } else if (type.equals("duration")) {
                    mDurationLabels.add(label);
                }
            } else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objectView;

                if (slider.valueForProperty("type").equals("time")) {
                    mTimeSliders.add(slider);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;

                if (progressView.valueForProperty("type").equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            } else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView)objectView;
                String type = sectionView.valueForProperty("type");

                if (type.equals("play")) {
                    mPlaySections.add(sectionView);
                } else if (type.equals("pause")) {
                    mPauseSections.add(sectionView);
                } else if (type.equals("stop")) {
                    mStopSections.add(sectionView);
                }
            }
        }
    }

    @Override
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.removeControlsForObjectViews(objectViews);

        // Removes each control from the list chosen by its current "type" value, which mirrors the
        // configure pass. A control whose type no longer matches stays in its list.
        for (PapyrusObjectView objectView: objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String type = button.valueForProperty("type");

                if (type.equals("play")) {
                    mPlayButtons.remove(button);
                } else if (type.equals("pause")) {
                    mPauseButtons.remove(button);
                } else if (type.equals("stop")) {
                    mStopButtons.remove(button);
                } else if (type.equals("next")) {
                    mNextButtons.remove(button);
                } else if (type.equals("prev")) {
                    mPrevButtons.remove(button);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;

                if (checkBox.valueForProperty("type").equals("repeat")) {
                    mRepeatCheckBoxes.remove(checkBox);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String type = label.valueForProperty("type");

                if (type.equals("title")) {
                    mTitleLabels.remove(label);
                } else if (type.equals("artist")) {
                    mArtistLabels.remove(label);
                } else if (type.equals("time")) {
                    mTimeLabels.remove(label);
                } else if (type.equals("duration")) {
                    mDurationLabels.remove(label);
                }
            } else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objectView;

                if (slider.valueForProperty("type").equals("time")) {
                    mTimeSliders.remove(slider);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;

                if (progressView.valueForProperty("type").equals("time")) {
                    mTimeProgressViews.remove(progressView);
                }
            } else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView)objectView;
                String type = sectionView.valueForProperty("type");

                if (type.equals("play")) {
                    mPlaySections.remove(sectionView);
                } else if (type.equals("pause")) {
                    mPauseSections.remove(sectionView);
                } else if (type.equals("stop")) {
                    mStopSections.remove(sectionView);
                }
            }
        }
    }

    @Override
    protected void resetControls() {
        super.resetControls();

        // All lists are emptied so that the next configure pass starts fresh and no control is
        // listed twice.
        mTitleLabels.clear();
        mArtistLabels.clear();
        mPlayButtons.clear();
        mPlaySections.clear();
        mPauseButtons.clear();
        mPauseSections.clear();
        mStopButtons.clear();
        mStopSections.clear();
        mNextButtons.clear();
        mPrevButtons.clear();
        mRepeatCheckBoxes.clear();
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mDurationLabels.clear();
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        // An owner shows the jukebox's live track; any other view shows mDefaultTrack.
        // trackEnabled is true only when that track is the jukebox's current track object,
        // compared by reference, and the jukebox reports a positive duration.
        BKAudioTrack currentTrack = isOwnerForJukebox() ? mJukebox.getCurrentTrack() : mDefaultTrack;
        // For example, a view that does not own the jukebox holds its own BKAudioTrack in
        // mDefaultTrack. That object is not the jukebox's current track, so trackEnabled is false
        // and its labels fall back to "invalid-text".
        boolean trackEnabled = (currentTrack == mJukebox.getCurrentTrack() && mJukebox.getDuration() > 0);

        for (PapyrusLabel label : mTitleLabels) {
            if (currentTrack != null) {
                if (!label.destroyed()) {
                    if (trackEnabled) {
                        label.setText(currentTrack.getTitle());
                    } else {
                        // With no live playback, the label's "invalid-text" property wins if set;
                        // otherwise it falls back to the track's title.
                        label.setText(label.valueForProperty("invalid-text", currentTrack.getTitle()));
                    }
                }
            } else {
                if (!label.destroyed()) {
                    // With no track at all, the label shows "invalid-text", or null if that
                    // property is missing.
                    label.setText(label.valueForProperty("invalid-text", (String) null));
                }
            }
        }

        for (PapyrusLabel label : mArtistLabels) {
            if (currentTrack != null) {
                if (!label.destroyed()) {
                    if (trackEnabled) {
                        label.setText(currentTrack.getArtist());
                    } else {
                        label.setText(label.valueForProperty("invalid-text", currentTrack.getArtist()));
                    }
                }
            } else {
                if (!label.destroyed()) {
                    label.setText(label.valueForProperty("invalid-text", (String) null));
                }
            }
        }

        // Play buttons are selected only while this view owns the jukebox and it is playing. Pause
        // buttons below are the exact opposite, so they are selected when the jukebox is paused,
        // stopped or held by another view.
        for (PapyrusButton button : mPlayButtons) {
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            } else {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
        }

        for (PapyrusSectionView sectionView : mPlaySections) {
            // Play sections are shown in both the Playing and Paused states of an owned jukebox
            // and hidden when it is stopped or owned by another view. Pause sections are hidden
            // only while an owned jukebox plays.
            if (isOwnerForJukebox() && mJukebox.getStatus() != BKJukebox.BKJukeboxStatus.Stopped) {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(false);
                }
            } else {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(true);
                }
            }
        }

        for (PapyrusButton button : mPauseButtons) {
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            } else {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            }
        }

        for (PapyrusSectionView sectionView : mPauseSections) {
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(true);
                }
            } else {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(false);
                }
            }
        }

        for (PapyrusButton button : mStopButtons) {
            // Stop buttons and stop sections check only the jukebox's status and ignore ownership,
            // so they also reflect playback started from another view.
            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Stopped) {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            } else {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
        }

        for (PapyrusSectionView sectionView : mStopSections) {
            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Stopped) {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(false);
                }
            } else {
                if (!sectionView.destroyed()) {
                    sectionView.setHidden(true);
                }
            }
        }

        for (PapyrusCheckBox checkBox : mRepeatCheckBoxes) {
            // Mirrors the local repeat flag rather than asking the jukebox.
            if (mRepeatsCurrent) {
                if (!checkBox.destroyed()) {
                    checkBox.setSelected(true);
                }
            } else {
                if (!checkBox.destroyed()) {
                    checkBox.setSelected(false);
                }
            }
        }

        for (PapyrusSlider slider : mTimeSliders) {
            if (currentTrack != null) {
                if (!slider.destroyed()) {
                    // Jukebox times are in milliseconds and the slider works in seconds. For
                    // example, a duration of 185000 and a current time of 42500 give a maximum of
                    // 185.0 and a progress of 42.5. Without live playback both are 0.
                    long duration = (trackEnabled ? mJukebox.getDuration() : 0);
                    long currentTime = (trackEnabled ? mJukebox.getCurrentTime() : 0);

                    slider.setMinValue(0f);
                    slider.setMaxValue(duration / 1000f);
                    slider.setProgress(currentTime / 1000f);
                }
            } else {
                if (!slider.destroyed()) {
                    slider.setMinValue(0f);
                    // With no track, the range collapses to 0 to 0, which leaves the slider empty.
                    slider.setMaxValue(0f);
                    slider.setProgress(0f);
                }
            }
        }

        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (currentTrack != null) {
                if (!progressView.destroyed()) {
                    long duration = (trackEnabled ? mJukebox.getDuration() : 0);
                    long currentTime = (trackEnabled ? mJukebox.getCurrentTime() : 0);

                    progressView.setMinValue(0f);
                    // Uses the same millisecond-to-second conversion as the sliders above.
                    progressView.setMaxValue(duration / 1000f);
                    progressView.setProgress(currentTime / 1000f);
                }

            } else {
                if (!progressView.destroyed()) {
                    progressView.setMinValue(0f);
                    progressView.setMaxValue(0f);
                    progressView.setProgress(0f);
                }
            }
        }

        for (PapyrusLabel label : mTimeLabels) {
            if (currentTrack != null) {
                if (!label.destroyed()) {
                    boolean invertsTime = label.boolValueForProperty("inverts-value", false);
                    long duration = (trackEnabled ? mJukebox.getDuration() : 0);
                    long currentTime = (trackEnabled ? mJukebox.getCurrentTime() : 0);
                    // With "inverts-value" the label shows remaining time. For example, a duration
                    // of 185000 and a current time of 42500 show 142500, formatted by the label's
                    // "format" property, which defaults to "auto".
                    currentTime = (invertsTime ? duration - currentTime : currentTime);

                    String format = label.valueForProperty("format", "auto");
                    String timeString = getStringFromTime(currentTime, format);

                    // A zero duration, which includes every case where trackEnabled is false,
                    // shows "invalid-text" if set; otherwise it shows the formatted zero time.
                    if (duration > 0) {
                        label.setText(timeString);
                    } else {
                        label.setText(label.valueForProperty("invalid-text", timeString));
                    }
                }
            } else {
                if (!label.destroyed()) {
                    long currentTime = 0;
                    String format = label.valueForProperty("format", "auto");
                    String timeString = getStringFromTime(currentTime, format);
                    // Without a track, the label shows "invalid-text", falling back to the
                    // formatted zero time.
                    label.setText(label.valueForProperty("invalid-text", timeString));
                }
            }
        }

        for (PapyrusLabel label : mDurationLabels) {
            if (currentTrack != null) {
                if (!label.destroyed()) {
                    long duration = (trackEnabled ? mJukebox.getDuration() : 0);
                    String format = label.valueForProperty("format", "auto");
                    String durationString = getStringFromTime(duration, format);

                    // Same rule as the time labels: only a positive live duration is shown
                    // directly.
                    if (duration > 0) {
                        label.setText(durationString);
                    } else {
                        label.setText(label.valueForProperty("invalid-text", durationString));
                    }
                }
            } else {
                if (!label.destroyed()) {
                    long duration = 0;
                    String format = label.valueForProperty("format", "auto");
                    String durationString = getStringFromTime(duration, format);
                    label.setText(label.valueForProperty("invalid-text", durationString));
                }
            }
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
        if (action.equals("play")) {
            // The target is the cell named by the "display-unit" parameter. When it is missing or
            // unknown, the target is this view's current index.
            String identifier = actionParams.valueForProperty("display-unit");
            int focusedIndex = BaseKit.NotFound;

            if (identifier != null) {
                focusedIndex = getIndexOfCellForIdentifier(identifier);
            }

            if (focusedIndex == BaseKit.NotFound) {
                focusedIndex = mCurrentIndex;
            }

            int currentIndex = mJukebox.getCurrentIndex();

            // When this view did not hold the jukebox, it takes it over and treats the jukebox's
            // index as unknown, so the target track starts from the beginning instead of resuming
            // another view's position.
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();
                currentIndex = BaseKit.NotFound;
            }

            // No target starts the first track. A target equal to the playing index resumes it, or
            // with "toggle" pauses it while it plays. Any other target starts that track. For
            // example, with a target of 3, the jukebox at 3, toggle set and playback running, the
            // result is a pause.
            if (focusedIndex == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            } else if (focusedIndex == currentIndex) {
                if (actionParams.boolValueForProperty("toggle", false)) {
                    if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                        mJukebox.pause();
                    } else {
                        mJukebox.resume();
                    }
                } else {
                    mJukebox.resume();
                }
            } else {
                mJukebox.playAtIndex(focusedIndex);
            }
        } else if (action.equals("pause")) {
            // Pause is ignored unless this view owns a jukebox that is playing.
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                mJukebox.pause();
            }
        } else if (action.equals("next")) {
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();

                // After taking over, the jukebox is positioned at this view's own index, so the
                // following next() moves on from there rather than from the previous owner's
                // track.
                if (mCurrentIndex != BaseKit.NotFound) {
                    mJukebox.prepareAtIndex(mCurrentIndex);
                }
            }

            // With no index yet, "next" starts the first track.
            if (mCurrentIndex == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            } else {
                mJukebox.next();
            }
        } else if (action.equals("prev")) {
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();

                if (mCurrentIndex != BaseKit.NotFound) {
                    mJukebox.prepareAtIndex(mCurrentIndex);
                }
            }

            // Also falls back to the first track when the jukebox itself has no current track, so
            // prev() is never called without a position.
            if (mJukebox.getCurrentIndex() == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            } else if (mCurrentIndex == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            } else {
                mJukebox.prev();
            }
        } else if (action.equals("seek")) {
            // The "time" parameter is in seconds and is converted to milliseconds; for example,
            // 12.5 becomes 12500. The result is capped at the track's duration and applied only by
            // the owner.
            long currentTime = (long) (actionParams.floatValueForProperty("time", 0.0f) * 1000);

            if (isOwnerForJukebox()) {
                mJukebox.setCurrentTime(Math.min(currentTime, mJukebox.getDuration()));
            }
        } else if (action.equals("forward")) {
            // The skip defaults to 10 seconds, which is 10000 milliseconds. A non-positive value
            // is ignored, and the new time is capped at the duration.
            long seconds = (long) (actionParams.floatValueForProperty("seconds", 10) * 1000);

            if (seconds > 0) {
                if (isOwnerForJukebox()) {
                    mJukebox.setCurrentTime(Math.min(mJukebox.getCurrentTime() + seconds, mJukebox.getDuration()));
                }
            }
        } else if (action.equals("rewind")) {
            long seconds = (long) (actionParams.floatValueForProperty("seconds", 10) * 1000);

            if (seconds > 0) {
                if (isOwnerForJukebox()) {
                    // Rewinding is floored at 0, so it never seeks before the start of the track.
                    mJukebox.setCurrentTime(Math.max(mJukebox.getCurrentTime() - seconds, 0));
                }
            }
        } else if (action.equals("repeat")) {
            // The flag changes even when this view is not the owner; configureJukebox passes it to
            // the jukebox later.
            mRepeatsCurrent = true;

            if (isOwnerForJukebox()) {
                mJukebox.setRepeats(mRepeatsCurrent);
            }
        } else if (action.equals("repeat-done")) {
            mRepeatsCurrent = false;

            if (isOwnerForJukebox()) {
                mJukebox.setRepeats(mRepeatsCurrent);
            }
        } else {
            super.performAction(action, actionParams);
        }
    }

    protected void configureJukebox() {
        // When something is loaded or playing, the data source is detached first so the jukebox
        // stops reading the previous owner's tracks. If that playback belongs to another
        // identifier, it is paused as well.
        if (mJukebox.getStatus() != BKJukebox.BKJukeboxStatus.Stopped) {
            mJukebox.setDataSource(null);

            if (!isOwnerForJukebox()) {
                mJukebox.pause();
            }
        }

        // Storing this view's identifier is what makes isOwnerForJukebox true for it from now on.
        // The "loop" property is read again on each takeover.
        mJukebox.setIdentifier(getIdentifierForJukebox());
        mJukebox.setDataSource(this);
        mJukebox.setDelegate(this);
        mJukebox.setLoop(boolValueForProperty("loop", false));
        mJukebox.setRepeats(mRepeatsCurrent);
    }

    protected void detachJukebox() {
        // Only the delegate is cleared. The identifier and data source stay, so this view remains
        // owner until another view calls configureJukebox.
        mJukebox.setDelegate(null);
    }

    protected boolean isOwnerForJukebox() {
        String identifier = this.getIdentifierForJukebox();
        // A null identifier, which only a "__DEFAULT__" view produces, counts as owning the
        // jukebox whatever the jukebox holds.
        return (identifier == null || identifier.equals(mJukebox.getIdentifier()));
    }

    /**
     * Builds "app:name:category", "app:name", "name:category" or "name", depending on which parts
     * are present. For example, an app ID "A", name "player" and category "c1" give "A:player:c1".
     * Views with the same name but different categories therefore do not share ownership.
     */
    protected String getIdentifierForJukebox() {
        String identifier = null;

        if (getName().equals("__DEFAULT__")) {
            return null;
        } else {
            if (getCategory() != null) {
                identifier = getCategory().getIdentifier();
            }

            if (getAppID() != null) {
                if (identifier != null) {
                    return String.format("%s:%s:%s", getAppID(), getName(), identifier);
                } else {
                    return String.format("%s:%s", getAppID(), getName());
                }
            } else {
                if (identifier != null) {
                    return String.format("%s:%s", getName(), identifier);
                } else {
                    return getName();
                }
            }
        }
    }

    protected BKAudioTrack getDefaultTrack() {
        int numberOfAudios = getNumberOfDisplayUnits();

        if (numberOfAudios > 0) {
            // Uses the saved index when it is set and in range, otherwise 0. For example, with 5
            // units and a saved index of 7, track 0 is used; with no units the result is null.
            int index = (mCurrentIndex != BaseKit.NotFound ? mCurrentIndex : 0);
            return getAudioTrackAtIndex(index < numberOfAudios ? index : 0);
        } else {
            return null;
        }
    }

    protected void loadImageWithHandler(final RunBlock handler) {
        Uri imageURL;

        imageURL = URLForProperty("image-url");

        // An "image-url" property takes precedence over an "image" resource; both paths pass the
        // loaded image, possibly null, to the handler.
        if (imageURL != null) {
            loadImageAtURL(imageURL, null, new RunBlock() {
                @Override
                public void run(Object param) {
                    UIImage image = (UIImage)param;
                    handler.run(image);
                }
            });
        } else {
            loadImageForProperty("image", new RunBlock() {
                @Override
                public void run(Object param) {
                    UIImage image = (UIImage)param;
                    handler.run(image);
                }
            });
        }
    }

    protected void startUpdateTimer() {
        // The Handler is bound to the main Looper, so updateControls runs on the UI thread. The
        // null check drops ticks delivered after stopUpdateTimer has cleared the field.
        mUpdateTimer = TimerUtils.createScheduledTimer(100L,true,false,new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    protected void stopUpdateTimer() {
        // Requires a running timer; callers check for null first.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    protected void handleUpdateTimer() {
        updateControls();
    }

    protected int getNumberOfAudioTracks() {
        // Each display unit maps to exactly one audio track.
        return getNumberOfDisplayUnits();
    }

    /**
     * A new BKAudioTrack is built on every call. A view-level "artist" overrides each unit's own
     * artist. The view's title and image become the album title and album image. Begin and end
     * times come from the unit's "begin-time" and "end-time".
     */
    protected BKAudioTrack getAudioTrackAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
        BKAudioTrack track = new BKAudioTrack();
        track.setTitle(NSDictionary.getStringForKey(displayUnit.getDataDict(), "title"));

        if (mArtist == null) {
            track.setArtist(NSDictionary.getStringForKey(displayUnit.getDataDict(), "artist"));
        } else {
            track.setArtist(mArtist);
        }

        track.setAlbumTitle(mTitle);
        track.setAlbumImage(mImage);
        track.setURL(getURLForDisplayUnit(displayUnit));
        track.setBeginTime(getTimeIntervalForDisplayUnit(displayUnit, "begin-time"));
        track.setEndTime(getTimeIntervalForDisplayUnit(displayUnit, "end-time"));

        return track;
    }

    protected DisplayUnit getDisplayUnitForAudioTrack(BKAudioTrack track) {
        // The identifier is the MD5 of the track's absolute URL, so tracks with the same URL share
        // one cached display unit, which is created with an empty data dictionary.
        String identifier = NSString.md5String(NSURL.getAbsoluteString(track.getURL()));
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit != null) {
            return displayUnit;
        } else {
            displayUnit = new DisplayUnit(identifier, "showcase", "jukebox", new HashMap<String,Object>());
            cacheDisplayUnit(displayUnit);
            return displayUnit;
        }
    }

    private void performActionWhenReachWithPosition(String position) {
        String action;

        // A position-specific "action-when-reach@<position>" overrides the plain
        // "action-when-reach".
        action = valueForProperty(String.format("action-when-reach@%s", position), null);

        if (action == null) {
            action = valueForProperty("action-when-reach", null);
        }

        if (action != null) {
            HashMap<String,Object> actionParams;

            actionParams = paramsForProperty(String.format("params-when-reach@%s", position));

            // Parameters fall back to the generic property both when the specific one is missing
            // and when it is empty.
            if (actionParams == null || actionParams.size() == 0) {
                actionParams = paramsForProperty("params-when-reach");
            }

            didFireAction(action, new PapyrusDataActionParams(actionParams));
        }
    }

    private void performScriptWhenReachWithPosition(String position) {
        String script;

        // Script and form each prefer the "@<position>" form of the property over the plain one.
        script = valueForProperty(String.format("script-when-reach@%s", position), null);

        if (script == null) {
            script = valueForProperty("script-when-reach", null);
        }

        if (script != null) {
            String formIdentifier;

            formIdentifier = valueForProperty(String.format("form-when-reach@%s", position), null);

            if (formIdentifier == null) {
                formIdentifier = valueForProperty("form-when-reach", null);
            }

            // Without a form the script runs with null form data; with a form, it runs only if
            // that form's data validates.
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                performScript(script, formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null);
            }
        }
    }

    /* BKJukebox.DataSource */

    @Override
    public int getNumberOfTracksInJukebox(BKJukebox jukebox) {
        // The jukebox's track count is this view's display unit count.
        return getNumberOfAudioTracks();
    }

    @Override
    public BKAudioTrack jukeboxTrackAtIndex(BKJukebox jukebox, int index) {
        // Each call hands the jukebox a newly built track, not a cached one.
        return getAudioTrackAtIndex(index);
    }

    /* BKJukebox.Delegate */

    @Override
    public boolean shouldDuckOthersWhenPlayForJukebox(BKJukebox jukebox) {
        // Passes the "duck-others-when-play" property straight through.
        return mDuckOthersWhenPlay;
    }

    @Override
    public boolean shouldPauseWhenDuckForJukebox(BKJukebox jukebox) {
        // Passes the "pauses-when-duck" property straight through.
        return mPausesWhenDuck;
    }

    @Override
    public void jukeboxDidStateChanged(BKJukebox jukebox) {
        // Reacts only to a change of index: it refreshes the slave cells for the new track unless
        // the index is NotFound, then scrolls to it if autofocus is on.
        if (jukebox.getCurrentIndex() != mCurrentIndex) {
            mCurrentIndex = jukebox.getCurrentIndex();

            if (mCurrentIndex != BaseKit.NotFound) {
                updateSlaveCellsWithDisplayUnitAtIndex(mCurrentIndex);
            }

            if (this.autofocus()) {
                this.scrollToFocusedCell();
            }
        }

        // Runs on every state change, including play, pause and stop on the same track.
        updateStatus();
    }

    @Override
    public void release() {
        super.release();
    }

    /* Resource */

    @Override
    protected String getDefaultDirPath() {
        // Resource directory the base class uses for this view.
        return "Audios";
    }
}
