/*
 * Plays media for a showcase list whose cells are display units. It either plays one unit at a
 * time or keeps the list position in step with one continuous player through sync blocks. The
 * play, load, sync, next and prev actions each resolve a cell index, pass that unit's media name
 * and begin/end times to a video or audio player view, and store the index in mCurrentIndex, which
 * also drives focus and saved state. In sync mode, a PapyrusMediaSyncer built from the units that
 * have media is polled by a repeating timer, and updateMediaSyncBlockWithPlayerView moves the
 * index, loops, repeats or pauses as playback crosses block edges. A second repeating timer
 * refreshes the registered control views from the player state, and both timers stop on deactivate
 * or suspend and restart on resume.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAudioObjectView;
import net.jalsavo.papyrus.PapyrusAudioView;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusMediaSyncBlock;
import net.jalsavo.papyrus.PapyrusMediaSyncer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSectionView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.PapyrusVendorVideoView;
import net.jalsavo.papyrus.PapyrusVideoObjectView;
import net.jalsavo.papyrus.PapyrusVideoView;
import net.jalsavo.papyrus.PapyrusWebVideoView;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * The control lists are filled by configureControlsForObjectViews and read on each update tick.
 * Every player call goes through the protected helpers near the end, so player-type dispatch is
 * handled in one place.
 */
public class MediaObjectView extends ShowcaseObjectView {

    /**
     * Player view most recently used by play, load or sync. It is also the fallback when an action
     * gives no "player" parameter, and it is null until one of those succeeds or after reloadData.
     */
    protected PapyrusObjectView mPlayerView;
    /**
     * Built lazily by the first sync and dropped by reloadData. While it is non-null, next and
     * prev sync instead of plain play.
     */
    protected PapyrusMediaSyncer mMediaSyncer;
    /**
     * Block the sync logic last adopted, compared with the syncer's current block on every tick to
     * detect a change. Each sync action resets it to null so the next tick adopts the block
     * afresh.
     */
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;
    /**
     * Read from "sync-offset". It is subtracted from player time before comparing with block times
     * and added back when seeking to a block's begin time.
     */
    protected long mSyncOffset;
    /**
     * Set by the "repeat" action and cleared by "repeat-done". While set, the sync logic seeks
     * back into the adopted block instead of moving on.
     */
    protected boolean mRepeatsCurrent;
    /**
     * Index of the unit being played or synced, used as the focused cell and saved through
     * getStateParams.
     */
    protected int mCurrentIndex;
    /**
     * Set when the sync logic itself pauses the player at a block edge. While set, edge handling
     * is skipped until a block is adopted again or a sync action runs.
     */
    protected boolean mSyncPaused;
    /**
     * Set by a sync to a unit the syncer has no block for, so ticks do not replace the chosen
     * index with a block's index. It is cleared once an edge is handled.
     */
    protected boolean mBlocksSync;
    /**
     * Non-null only while sync polling runs. The tick handler checks this field, so a tick
     * delivered after stopMediaSyncTimer does nothing.
     */
    protected Timer mMediaSyncTimer;
    /**
     * Non-null only while control refreshing runs, with the same tick check as the sync timer.
     */
    protected Timer mUpdateTimer;
    /**
     * When false, a plain tick that crosses into a new block pauses playback instead of playing
     * on.
     */
    private boolean mAutosync;
    /**
     * Makes next and prev wrap around the list, and makes sync jump from the last block back to
     * the first.
     */
    private boolean mLoop;
    /**
     * Each control list holds views whose "type" property matched during configuration. A view
     * sits in at most one list.
     */
    protected ArrayList<PapyrusLabel> mTitleLabels;
    protected ArrayList<PapyrusLabel> mAuthorLabels;
    protected ArrayList<PapyrusButton> mPlayButtons;
    protected ArrayList<PapyrusSectionView> mPlaySections;
    protected ArrayList<PapyrusButton> mPauseButtons;
    protected ArrayList<PapyrusSectionView> mPauseSections;
    protected ArrayList<PapyrusButton> mStopButtons;
    protected ArrayList<PapyrusSectionView> mStopSections;
    protected ArrayList<PapyrusButton> mNextButtons;
    protected ArrayList<PapyrusButton> mPrevButtons;
    protected ArrayList<PapyrusCheckBox> mRepeatCheckBoxes;
    protected ArrayList<PapyrusSlider> mTimeSliders;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusLabel> mDurationLabels;

    public MediaObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Every list starts empty, so the later add, remove, clear and loop calls never meet a
        // null list.
        this.mTitleLabels = new ArrayList<>();
        this.mAuthorLabels = new ArrayList<>();
        this.mPlayButtons = new ArrayList<>();
        this.mPlaySections = new ArrayList<>();
        this.mPauseButtons = new ArrayList<>();
        this.mPauseSections = new ArrayList<>();
        this.mStopButtons = new ArrayList<>();
        this.mStopSections = new ArrayList<>();
        this.mNextButtons = new ArrayList<>();
        this.mPrevButtons = new ArrayList<>();
        this.mRepeatCheckBoxes = new ArrayList<>();
        this.mTimeSliders = new ArrayList<>();
        this.mTimeProgressViews = new ArrayList<>();
        this.mTimeLabels = new ArrayList<>();
        this.mDurationLabels = new ArrayList<>();
        // 2147483646 marks "no current index"
        this.mCurrentIndex = BaseKit.NotFound;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // Defaults apply when the property is absent: autosync on, loop off.
        this.setAutosync(this.boolValueForProperty("autosync", true));
        this.setLoop(this.boolValueForProperty("loop", false));
        // The offset is used as-is against player times in the sync comparisons.
        this.mSyncOffset = this.timeIntervalForProperty("sync-offset");
    }

    public void setAutosync(boolean autosync) {
        this.mAutosync = autosync;
    }

    public boolean isAutosync() {
        return this.mAutosync;
    }

    public void setLoop(boolean loop) {
        this.mLoop = loop;
    }

    public boolean isLoop() {
        return this.mLoop;
    }

    @Override
    public void reloadData() {
        // Unless state is kept, the index is forgotten because the reloaded cells may not match
        // it. The syncer and player are always dropped, so the next sync rebuilds blocks from the
        // new units.
        if (!this.savesState() && !this.mKeepsState) {
            this.mCurrentIndex = BaseKit.NotFound;
        }
        this.mMediaSyncer = null;
        this.mPlayerView = null;
        super.reloadData();
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        // Only "autosync" and "loop" are handled here. Each value is read as a string and turned
        // into a boolean, and other keys are left to the superclass.
        for (String identifier: properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, identifier);
            if (identifier.equals("autosync")) {
                this.setAutosync(PapyrusObject.boolForValue(value));
            } else if (identifier.equals("loop")) {
                this.setLoop(PapyrusObject.boolForValue(value));
            }
        }
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        // The update timer runs whenever the view is active, while the sync timer is started only
        // by a sync action.
        this.startUpdateTimer();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        // Both stops are guarded because the stop methods call cancel on the field without a null
        // check.
        if (this.mMediaSyncTimer != null) {
            this.stopMediaSyncTimer();
        }
        if (this.mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();
        if (this.mMediaSyncTimer != null) {
            this.stopMediaSyncTimer();
        }
        this.stopUpdateTimer();
    }

    @Override
    protected void didResume() {
        super.didResume();
        // Sync polling restarts only if a syncer exists, meaning sync was active before the
        // suspension. The timer null checks avoid starting a second timer.
        if (this.mMediaSyncer != null && this.mMediaSyncTimer == null) {
            this.startMediaSyncTimer();
        }
        if (this.mUpdateTimer == null) {
            this.startUpdateTimer();
        }
    }

    @Override
    public void setStateParams(HashMap<String, Object> stateParams) {
        super.setStateParams(stateParams);
        // A missing key leaves the current index as it is rather than resetting it.
        Number currentIndex = NSDictionary.getNumberForKey(stateParams, "currentIndex");
        if (currentIndex != null) {
            this.mCurrentIndex = currentIndex.intValue();
        }
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> stateParams = super.getStateParams();
        // NotFound is left out of the saved state, so restoring that state keeps whatever index
        // the view already has.
        if (this.mCurrentIndex != BaseKit.NotFound) {
            stateParams.put("currentIndex", new Integer(this.mCurrentIndex));
        }
        return stateParams;
    }

    @Override
    public int getIndexOfFocusedCell() {
        // The focused cell is the playing item, or NotFound when nothing plays.
        return this.mCurrentIndex;
    }

    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        // While editing or with no current item the superclass decides. Otherwise only the playing
        // cell counts as focused: mCurrentIndex 3 focuses just the cell whose getIndex() is 3.
        if (this.isEditing() || this.mCurrentIndex == BaseKit.NotFound) {
            return super.isFocusedCellForDisplayUnit(cell, displayUnit);
        }
        return (this.mCurrentIndex == cell.getIndex());
    }

    @Override
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.configureControlsForObjectViews(objectViews);
        // Each view is filed by class and by its "type" property, which defaults to empty and so
        // matches nothing. The first matching instanceof branch wins, and unmatched types are
        // ignored. Play, pause and stop exist both as buttons and as section views.
        for(PapyrusObjectView objectView: objectViews) {
            if(objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String identifier = button.valueForProperty("type", "");
                if(identifier.equals("play")) this.mPlayButtons.add(button);
                else if(identifier.equals("pause")) this.mPauseButtons.add(button);
                else if(identifier.equals("stop")) this.mStopButtons.add(button);
                else if(identifier.equals("next")) this.mNextButtons.add(button);
                else if(identifier.equals("prev")) this.mPrevButtons.add(button);
            } else if(objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)objectView;
                String identifier = checkBox.valueForProperty("type", "");
                if(identifier.equals("repeat"))
                    this.mRepeatCheckBoxes.add(checkBox);
            } else if(objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String identifier = label.valueForProperty("type", "");
                if(identifier.equals("title")) this.mTitleLabels.add(label);
                else if(identifier.equals("author")) this.mAuthorLabels.add(label);
                else if(identifier.equals("time")) this.mTimeLabels.add(label);
                else if(identifier.equals("duration")) this.mDurationLabels.add(label);
            } else if(objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objectView;
                String identifier = slider.valueForProperty("type", "");
                if(identifier.equals("time"))
                    this.mTimeSliders.add(slider);
            } else if(objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                String identifier = progressView.valueForProperty("type", "");
                if(identifier.equals("time"))
                    this.mTimeProgressViews.add(progressView);
            } else if(objectView instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView)objectView;
                String identifier = sectionView.valueForProperty("type", "");
                if(identifier.equals("play")) this.mPlaySections.add(sectionView);
                else if(identifier.equals("pause")) this.mPauseSections.add(sectionView);
                else if(identifier.equals("stop")) this.mStopSections.add(sectionView);
            }
        }
    }

    @Override
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.removeControlsForObjectViews(objectViews);
        // Mirrors configureControlsForObjectViews with the same class and type tests, so a view
        // leaves the list it joined. ArrayList.remove drops only the first equal entry.
        for(PapyrusObjectView objectView: objectViews) {
            if(objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String identifier = button.valueForProperty("type", "");
                if(identifier.equals("play")) this.mPlayButtons.remove(button);
                else if(identifier.equals("pause")) this.mPauseButtons.remove(button);
                else if(identifier.equals("stop")) this.mStopButtons.remove(button);
                else if(identifier.equals("next")) this.mNextButtons.remove(button);
                else if(identifier.equals("prev")) this.mPrevButtons.remove(button);
            } else if(objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)objectView;
                String identifier = checkBox.valueForProperty("type", "");
                if(identifier.equals("repeat"))
                    this.mRepeatCheckBoxes.remove(checkBox);
            } else if(objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String identifier = label.valueForProperty("type", "");
                if(identifier.equals("title")) this.mTitleLabels.remove(label);
                else if(identifier.equals("author")) this.mAuthorLabels.remove(label);
                else if(identifier.equals("time")) this.mTimeLabels.remove(label);
                else if(identifier.equals("duration")) this.mDurationLabels.remove(label);
            } else if(objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objectView;
                String identifier = slider.valueForProperty("type", "");
                if(identifier.equals("time"))
                    this.mTimeSliders.remove(slider);
            } else if(objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                String identifier = progressView.valueForProperty("type", "");
                if(identifier.equals("time"))
                    this.mTimeProgressViews.remove(progressView);
            } else if(objectView instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView)objectView;
                String identifier = sectionView.valueForProperty("type", "");
                if(identifier.equals("play")) this.mPlaySections.remove(sectionView);
                else if(identifier.equals("pause")) this.mPauseSections.remove(sectionView);
                else if(identifier.equals("stop")) this.mStopSections.remove(sectionView);
            }
        }
    }

    @Override
    protected void resetControls() {
        super.resetControls();
        // Empties every list so the next configure pass starts clean. The views themselves are not
        // changed.
        this.mTitleLabels.clear();
        this.mAuthorLabels.clear();
        this.mPlayButtons.clear();
        this.mPlaySections.clear();
        this.mPauseButtons.clear();
        this.mPauseSections.clear();
        this.mStopButtons.clear();
        this.mStopSections.clear();
        this.mNextButtons.clear();
        this.mPrevButtons.clear();
        this.mRepeatCheckBoxes.clear();
        this.mTimeSliders.clear();
        this.mTimeProgressViews.clear();
        this.mTimeLabels.clear();
        this.mDurationLabels.clear();
    }

    @Override
    protected void updateControls() {
        super.updateControls();
        // Runs on each update tick. When mCurrentIndex is NotFound there is no current unit, and
        // each control shows its idle or "invalid-text" state.
        DisplayUnit currentDisplayUnit = null;
        if(this.mCurrentIndex != BaseKit.NotFound) {
            currentDisplayUnit = this.getDisplayUnitAtIndex(this.mCurrentIndex);
        }
        boolean validDisplayUnit = (currentDisplayUnit != null);
        // The title comes from the unit's data dict. An empty title falls back to the label's
        // "invalid-text" property, and stays empty if that property is unset.
        for(PapyrusLabel titleLabel: this.mTitleLabels) {
            if(currentDisplayUnit != null) {
                if (!titleLabel.destroyed()) {
                    HashMap<String, Object> displayUnitDataDict = currentDisplayUnit.getDataDict();
                    String title = NSDictionary.getStringForKey(displayUnitDataDict, "title", "");
                    if (validDisplayUnit && title.length() > 0) {
                        titleLabel.setText(title);
                    } else {
                        title = titleLabel.valueForProperty("invalid-text", title);
                        titleLabel.setText(title);
                    }
                }
            } else {
                // With no current unit the label shows "invalid-text", or null text when the
                // property is unset.
                if(!titleLabel.destroyed()) {
                    String title = titleLabel.valueForProperty("invalid-text", null);
                    titleLabel.setText(title);
                }
            }
        }
        // Same rules as the title labels, using the "author" key.
        for(PapyrusLabel authorLabel: this.mAuthorLabels) {
            if(currentDisplayUnit != null) {
                if (!authorLabel.destroyed()) {
                    HashMap<String, Object> displayUnitDataDict = currentDisplayUnit.getDataDict();
                    String author = NSDictionary.getStringForKey(displayUnitDataDict, "author", "");
                    if (validDisplayUnit && author.length() > 0) {
                        authorLabel.setText(author);
                    } else {
                        author = authorLabel.valueForProperty("invalid-text", author);
                        authorLabel.setText(author);
                    }
                }
            } else {
                if(!authorLabel.destroyed()) {
                    String author = authorLabel.valueForProperty("invalid-text", null);
                    authorLabel.setText(author);
                }
            }
        }
        // Play buttons are selected only while the remembered player reports playing. With no
        // player they read as not playing.
        for(PapyrusButton playButton: this.mPlayButtons) {
            if (this.mPlayerView != null && this.isMediaPlayingForPlayerView(this.mPlayerView)) {
                if(!playButton.destroyed())
                    playButton.setSelected(true);
            } else {
                if(!playButton.destroyed())
                    playButton.setSelected(false);
            }
        }
        // Play sections are shown under the same playing test as play buttons and hidden
        // otherwise.
        for(PapyrusSectionView playSection: this.mPlaySections) {
            if (this.mPlayerView != null && this.isMediaPlayingForPlayerView(this.mPlayerView)) {
                if(!playSection.destroyed())
                    playSection.setHidden(false);
            } else {
                if(!playSection.destroyed())
                    playSection.setHidden(true);
            }
        }
        // Pause buttons are deselected when a player exists and is not playing. In every other
        // case, including no player, they are selected.
        for(PapyrusButton pauseButton: this.mPauseButtons) {
            if (this.mPlayerView != null && !this.isMediaPlayingForPlayerView(this.mPlayerView)) {
                if(!pauseButton.destroyed())
                    pauseButton.setSelected(false);
            } else {
                if(!pauseButton.destroyed())
                    pauseButton.setSelected(true);
            }
        }
        // Pause sections are shown when a player exists and is not playing, and hidden otherwise.
        for(PapyrusSectionView pauseSection: this.mPauseSections) {
            if (this.mPlayerView != null && !this.isMediaPlayingForPlayerView(this.mPlayerView)) {
                if(!pauseSection.destroyed())
                    pauseSection.setHidden(false);
            } else {
                if(!pauseSection.destroyed())
                    pauseSection.setHidden(true);
            }
        }
        // Stop controls are active while a player exists and is not stopped, so a paused player
        // also counts here.
        for(PapyrusButton stopButton: this.mStopButtons) {
            if (this.mPlayerView != null && !this.isMediaStoppedForPlayerView(this.mPlayerView)) {
                if(!stopButton.destroyed())
                    stopButton.setSelected(true);
            } else {
                if(!stopButton.destroyed())
                    stopButton.setSelected(false);
            }
        }
        for(PapyrusSectionView stopSection: this.mStopSections) {
            if (this.mPlayerView != null && !this.isMediaStoppedForPlayerView(this.mPlayerView)) {
                if(!stopSection.destroyed())
                    stopSection.setHidden(false);
            } else {
                if(!stopSection.destroyed())
                    stopSection.setHidden(true);
            }
        }
        // Repeat check boxes mirror mRepeatsCurrent.
        for(PapyrusCheckBox repeatCheckBox: this.mRepeatCheckBoxes) {
            if (this.mRepeatsCurrent) {
                if(!repeatCheckBox.destroyed())
                    repeatCheckBox.setSelected(true);
            } else {
                if(!repeatCheckBox.destroyed())
                    repeatCheckBox.setSelected(false);
            }
        }
        // The slider runs from 0 to duration/1000 and sits at time/1000: a duration of 90000 and a
        // time of 30000 give a maximum of 90.0 and progress of 30.0. With a null player both
        // helpers return 0.
        for(PapyrusSlider timeSlider: this.mTimeSliders) {
            if(currentDisplayUnit != null) {
                if (!timeSlider.destroyed()) {
                    long duration = validDisplayUnit ? this.getDurationForPlayerView(this.mPlayerView) : 0;
                    long time = validDisplayUnit ? this.getCurrentTimeForPlayerView(this.mPlayerView) : 0;
                    timeSlider.setMinValue(0.0f);
                    timeSlider.setMaxValue((float) duration / 1000.0f);
                    timeSlider.setProgress((float) time / 1000.0f);
                }
            } else {
                if(!timeSlider.destroyed()) {
                    timeSlider.setMinValue(0.0f);
                    timeSlider.setMaxValue(0.0f);
                    timeSlider.setProgress(0.0f);
                }
            }
        }
        // Same scaling as the sliders.
        for(PapyrusProgressView timeProgressView: this.mTimeProgressViews) {
            if(currentDisplayUnit != null) {
                if (!timeProgressView.destroyed()) {
                    long duration = validDisplayUnit ? this.getDurationForPlayerView(this.mPlayerView) : 0;
                    long time = validDisplayUnit ? this.getCurrentTimeForPlayerView(this.mPlayerView) : 0;
                    timeProgressView.setMinValue(0.0f);
                    timeProgressView.setMaxValue((float) duration / 1000.0f);
                    timeProgressView.setProgress((float) time / 1000.0f);
                }
            } else {
                if(!timeProgressView.destroyed()) {
                    timeProgressView.setMinValue(0.0f);
                    timeProgressView.setMaxValue(0.0f);
                    timeProgressView.setProgress(0.0f);
                }
            }
        }
        // With "inverts-value" the label shows the time remaining: duration 90000 and time 30000
        // display 60000 in the chosen format. The format defaults to "auto".
        for(PapyrusLabel timeLabel: this.mTimeLabels) {
            if(currentDisplayUnit != null) {
                if (!timeLabel.destroyed()) {
                    boolean invertsValue = timeLabel.boolValueForProperty("inverts-value", false);
                    long duration = validDisplayUnit ? this.getDurationForPlayerView(this.mPlayerView) : 0;
                    long time = validDisplayUnit ? this.getCurrentTimeForPlayerView(this.mPlayerView) : 0;
                    if (invertsValue) time = duration - time;
                    String format = timeLabel.valueForProperty("format", "auto");
                    String text = this.getStringFromTime(time, format);
                    // A zero duration, such as when the player has no media, shows "invalid-text",
                    // falling back to the formatted time.
                    if (duration > 0) {
                        timeLabel.setText(text);
                    } else {
                        text = timeLabel.valueForProperty("invalid-text", text);
                        timeLabel.setText(text);
                    }
                }
            } else {
                // Without a current unit the label shows "invalid-text", or time 0 in its format.
                if(!timeLabel.destroyed()) {
                    String format = timeLabel.valueForProperty("format", "auto");
                    String text = timeLabel.valueForProperty("invalid-text", this.getStringFromTime(0, format));
                    timeLabel.setText(text);
                }
            }
        }
        // Duration labels follow the same rules as time labels, including the duration > 0 test.
        for(PapyrusLabel durationLabel: this.mDurationLabels) {
            if(currentDisplayUnit != null) {
                if (!durationLabel.destroyed()) {
                    long duration = validDisplayUnit ? this.getDurationForPlayerView(this.mPlayerView) : 0;
                    String format = durationLabel.valueForProperty("format", "auto");
                    String text = this.getStringFromTime(duration, format);
                    if (duration > 0)
                        durationLabel.setText(text);
                    else {
                        text = durationLabel.valueForProperty("invalid-text", text);
                        durationLabel.setText(text);
                    }
                }
            } else {
                if(!durationLabel.destroyed()) {
                    String format = durationLabel.valueForProperty("format", "auto");
                    String text = durationLabel.valueForProperty("invalid-text", this.getStringFromTime(0, format));
                    durationLabel.setText(text);
                }
            }
        }
    }

    @Override
    public void performAction(final String action, final PapyrusActionParams actionParams) {
        if(action.equals("play")) {
            // The target cell is the one whose identifier matches "display-unit" if found.
            // Otherwise it is the current media: mCurrentIndex, or 0 when the list has units.
            String displayUnitID = actionParams.valueForProperty("display-unit");
            int index = BaseKit.NotFound;
            if(displayUnitID != null) index = this.getIndexOfCellForIdentifier(displayUnitID);
            if(index == BaseKit.NotFound) index = this.getIndexOfCurrentMedia();
            DisplayUnit currentDisplayUnit = null;
            if(index != BaseKit.NotFound) {
                currentDisplayUnit = this.getDisplayUnitAtIndex(index);
                // Slave cells are updated and the index is recorded after the media call, whether
                // it went to a player or to the alternate action.
                this.playMediaForDisplayUnit(currentDisplayUnit, actionParams);
                this.updateSlaveCellsWithDisplayUnitAtIndex(index);
                this.mCurrentIndex = index;
            } else if(this.mLoadingCells) {
                // No cell was found but cells are still loading, so this same action and its
                // params are stored in mLoadingHandler to run again later. The index is cleared
                // meanwhile.
                this.mLoadingHandler = new RunBlock() {
                    @Override
                    public void run(Object param) {
                        performAction(action, actionParams);
                    }
                };
                this.mCurrentIndex = BaseKit.NotFound;
            } else {
                this.mCurrentIndex = BaseKit.NotFound;
            }
            // The focus scroll and status update run on every path, even when no cell was found.
            if(this.autofocus()) this.scrollToFocusedCell();
            this.updateStatus();
        } else if(action.equals("load")) {
            // Resolves the cell like play does, but the media is only set on the player, not
            // started.
            String displayUnitID = actionParams.valueForProperty("display-unit");
            int index = BaseKit.NotFound;
            if(displayUnitID != null) index = this.getIndexOfCellForIdentifier(displayUnitID);
            if(index == BaseKit.NotFound) index = this.getIndexOfCurrentMedia();
            DisplayUnit currentDisplayUnit = null;
            if(index != BaseKit.NotFound) {
                currentDisplayUnit = this.getDisplayUnitAtIndex(index);
                this.loadMediaForDisplayUnit(currentDisplayUnit, actionParams);
                this.updateSlaveCellsWithDisplayUnitAtIndex(index);
                this.mCurrentIndex = index;
            } else if(this.mLoadingCells) {
                this.mLoadingHandler = new RunBlock() {
                    @Override
                    public void run(Object param) {
                        performAction(action, actionParams);
                    }
                };
                this.mCurrentIndex = BaseKit.NotFound;
            } else {
                this.mCurrentIndex = BaseKit.NotFound;
            }
            if(this.autofocus()) this.scrollToFocusedCell();
            this.updateStatus();
        } else if(action.equals("sync")) {
            // Without an identifier this falls back to the syncer's current block before falling
            // back to the current media.
            String displayUnitID = actionParams.valueForProperty("display-unit");
            int index = BaseKit.NotFound;
            if(displayUnitID != null) index = this.getIndexOfCellForIdentifier(displayUnitID);
            if(index == BaseKit.NotFound) index = this.getIndexOfCurrentMediaSyncBlock();
            DisplayUnit currentDisplayUnit = null;
            if(index != BaseKit.NotFound) {
                currentDisplayUnit = this.getDisplayUnitAtIndex(index);
                // The "skips-playing" param is passed as keepsPlaying. When true the player is
                // left where it is and only the block bookkeeping is updated.
                boolean keepsPlaying = actionParams.boolValueForProperty("skips-playing", false);
                this.syncMediaForDisplayUnit(currentDisplayUnit, actionParams, keepsPlaying);
                this.updateSlaveCellsWithDisplayUnitAtIndex(index);
                // Syncing to a unit that has no block sets mBlocksSync, so later ticks keep this
                // index instead of jumping to the block's index.
                if(this.mMediaSyncer != null && !this.hasMediaSyncBlockForDisplayUnit(currentDisplayUnit))
                    this.mBlocksSync = true;
                this.mCurrentIndex = index;
            } else if(this.mLoadingCells) {
                this.mLoadingHandler = new RunBlock() {
                    @Override
                    public void run(Object param) {
                        performAction(action, actionParams);
                    }
                };
                this.mCurrentIndex = BaseKit.NotFound;
            } else {
                this.mCurrentIndex = BaseKit.NotFound;
            }
            if(this.autofocus()) this.scrollToFocusedCell();
            this.updateStatus();
        } else if(action.equals("next")) {
            // Example with 5 units: index 2 moves to 3. Index 4 moves to 0 with loop on, or ends
            // the list with loop off. Sync is used when a syncer exists, plain play otherwise.
            int index = this.getIndexOfNextMedia();
            if(index != BaseKit.NotFound) {
                DisplayUnit currentDisplayUnit = this.getDisplayUnitAtIndex(index);
                if(this.mMediaSyncer != null) {
                    this.syncMediaForDisplayUnit(currentDisplayUnit, actionParams, false);
                } else {
                    this.playMediaForDisplayUnit(currentDisplayUnit, actionParams);
                }
                this.updateSlaveCellsWithDisplayUnitAtIndex(index);
                this.mCurrentIndex = index;
            } else {
                // The "last" reach handlers fire only when moving off a real item, not when
                // nothing was playing. The index is cleared either way.
                if(this.mCurrentIndex != BaseKit.NotFound) {
                    this.performActionWhenReachWithPosition("last");
                    this.performScriptWhenReachWithPosition("last");
                }
                this.mCurrentIndex = BaseKit.NotFound;
            }
            if(this.autofocus()) this.scrollToFocusedCell();
            this.updateStatus();
        } else if(action.equals("prev")) {
            // Mirror of next: with loop on, index 0 wraps to the last unit, and reaching the start
            // fires the "first" reach handlers.
            int index = this.getIndexOfPrevMedia();
            if(index != BaseKit.NotFound) {
                DisplayUnit currentDisplayUnit = this.getDisplayUnitAtIndex(index);
                if(this.mMediaSyncer != null) {
                    this.syncMediaForDisplayUnit(currentDisplayUnit, actionParams, false);
                } else {
                    this.playMediaForDisplayUnit(currentDisplayUnit, actionParams);
                }
                this.updateSlaveCellsWithDisplayUnitAtIndex(index);
                this.mCurrentIndex = index;
            } else {
                if(this.mCurrentIndex != BaseKit.NotFound) {
                    this.performActionWhenReachWithPosition("first");
                    this.performScriptWhenReachWithPosition("first");
                }
                this.mCurrentIndex = BaseKit.NotFound;
            }
            if(this.autofocus()) this.scrollToFocusedCell();
            this.updateStatus();
        } else if(action.equals("repeat")) {
            // A paused player is resumed first.
            if (this.mPlayerView != null && this.isMediaPausedForPlayerView(this.mPlayerView)) {
                this.playMediaForPlayerView(this.mPlayerView);
            }
            // With "toggle" true an active repeat is turned off. Every other call turns repeat on.
            boolean toggle = actionParams.boolValueForProperty("toggle", false);
            if(toggle && this.mRepeatsCurrent) {
                this.mRepeatsCurrent = false;
            } else {
                this.mRepeatsCurrent = true;
            }
        } else if(action.equals("repeat-done")) {
            // Resumes a paused player and ends repeat, so the sync logic can move past the adopted
            // block.
            if (this.mPlayerView != null && this.isMediaPausedForPlayerView(this.mPlayerView)) {
                this.playMediaForPlayerView(this.mPlayerView);
            }
            this.mRepeatsCurrent = false;
        } else
            super.performAction(action, actionParams);
    }

    protected void playMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams actionParams) {
        // When "alternate-play-action" is set, no local player is used. The action fires with
        // params built from "alternate-play-params" and the unit's data, and mPlayerView stays
        // unchanged.
        String alternatePlayAction = this.valueForProperty("alternate-play-action", null);
        if(alternatePlayAction != null) {
            HashMap<String, Object> actionParamsDict = this.paramsForProperty("alternate-play-params");
            actionParamsDict = this.getDataDictForActionParams(actionParamsDict, displayUnit);
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(actionParamsDict);
            dataActionParams.setDisplayUnit(displayUnit);
            this.didFireAction(alternatePlayAction, dataActionParams);
        } else {
            PapyrusObjectView playerView = this.getPlayerViewForParams(actionParams);
            if(playerView != null) {
                // With "toggle" set and the player already playing, the call pauses instead. The
                // player becomes mPlayerView only when it is told to play.
                if(!actionParams.boolValueForProperty("toggle", false) || !this.isMediaPlayingForPlayerView(playerView)) {
                    this.playMediaForDisplayUnit(displayUnit, playerView);
                    this.mPlayerView = playerView;
                } else {
                    this.pauseMediaForPlayerView(playerView);
                }
            }
        }
    }

    protected void playMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusObjectView playerView) {
        // A unit with no media name for this player is skipped. Begin and end times from the unit
        // limit playback to that range.
        String mediaName = this.getMediaNameForDisplayUnit(displayUnit, playerView);
        if(mediaName != null) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(this.getTimeIntervalForDisplayUnit(displayUnit, "begin-time"));
            mediaTime.setEndTime(this.getTimeIntervalForDisplayUnit(displayUnit, "end-time"));
            this.setMediaNameForPlayerView(mediaName, mediaTime, playerView);
            this.playMediaForPlayerView(playerView);
        }
    }

    protected void loadMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams actionParams) {
        // Load counterpart of the play path. It uses "alternate-load-action" and
        // "alternate-load-params" the same way; otherwise it sets the media and adopts the player
        // without starting it.
        String alternateLoadAction = this.valueForProperty("alternate-load-action", null);
        if(alternateLoadAction != null) {
            HashMap<String, Object> actionParamsDict = this.paramsForProperty("alternate-load-params");
            actionParamsDict = this.getDataDictForActionParams(actionParamsDict, displayUnit);
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(actionParamsDict);
            dataActionParams.setDisplayUnit(displayUnit);
            this.didFireAction(alternateLoadAction, dataActionParams);
        } else {
            PapyrusObjectView playerView = this.getPlayerViewForParams(actionParams);
            if(playerView != null) {
                this.loadMediaForDisplayUnit(displayUnit, playerView);
                this.mPlayerView = playerView;
            }
        }
    }

    protected void loadMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusObjectView playerView) {
        // Same media name and range setup as the play variant, but playback state is left alone.
        String mediaName = this.getMediaNameForDisplayUnit(displayUnit, playerView);
        if(mediaName != null) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(this.getTimeIntervalForDisplayUnit(displayUnit, "begin-time"));
            mediaTime.setEndTime(this.getTimeIntervalForDisplayUnit(displayUnit, "end-time"));
            this.setMediaNameForPlayerView(mediaName, mediaTime, playerView);
        }
    }

    protected void syncMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams actionParams, boolean keepsPlaying) {
        // The syncer is built once, from all units using this player. Later syncs reuse it even
        // when a different player is passed.
        PapyrusObjectView playerView = this.getPlayerViewForParams(actionParams);
        if(playerView != null) {
            if(this.mMediaSyncer == null) {
                ArrayList<PapyrusMediaSyncBlock> syncBlocks = this.buildMediaSyncBlocksWithPlayerView(playerView);
                this.mMediaSyncer = new PapyrusMediaSyncer(syncBlocks);
            }
            if(!keepsPlaying) {
                this.syncMediaForDisplayUnit(displayUnit, playerView);
            } else {
                this.updateMediaSyncBlockWithPlayerView(playerView, true);
            }
            // The null check keeps a repeated sync from starting a second polling timer.
            if(this.mMediaSyncTimer == null)
                this.startMediaSyncTimer();
            this.mPlayerView = playerView;
            // Clearing the adopted block after the update makes the next tick adopt the syncer's
            // block anew. Clearing mSyncPaused undoes any earlier sync pause.
            this.mCurrentSyncBlock = null;
            this.mSyncPaused = false;
        }
    }

    protected void syncMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusObjectView playerView) {
        // The syncer is positioned at the unit's begin time within that unit's media.
        String mediaName = this.getMediaNameForDisplayUnit(displayUnit, playerView);
        if(mediaName != null) {
            long time = this.getTimeIntervalForDisplayUnit(displayUnit, "begin-time");
            this.mMediaSyncer.setTimeForMediaName(time, mediaName);
            String currentMediaName = this.getMediaNameForPlayerView(playerView);
            // The whole media is loaded with full time, not just the unit's range, so the player
            // can move across every block of that media. It is reloaded only when the name differs
            // from what the player holds.
            if(currentMediaName == null || !currentMediaName.equals(mediaName)) {
                this.setMediaNameForPlayerView(mediaName, BKMediaTime.getFullTime(), playerView);
                this.playMediaForPlayerView(playerView);
            }
            // The seek runs after any reload and the player is started if idle. The block update
            // then runs with syncAction true, so the autosync pause branch is skipped.
            this.seekToMediaForPlayerView(time, playerView);
            if(!this.isMediaPlayingForPlayerView(playerView))
                this.playMediaForPlayerView(playerView);
            this.updateMediaSyncBlockWithPlayerView(playerView, true);
        }
    }

    protected void updateMediaSyncBlockWithPlayerView(PapyrusObjectView playerView, boolean syncAction) {
        // Called with syncAction false from each sync tick and true straight after a sync. The
        // first part handles playback leaving the adopted block; the second adopts the block the
        // player is now in and moves mCurrentIndex to it.
        PapyrusMediaSyncBlock playerSyncBlock = this.mMediaSyncer.getCurrentBlock();
        long playerTime = this.getCurrentTimeForPlayerView(playerView);
        // Edge work is needed when the syncer's block differs from the adopted one, is null, or no
        // longer contains player time minus offset. Otherwise the tick goes straight to the
        // adoption check below.
        if(playerSyncBlock != this.mCurrentSyncBlock || playerSyncBlock == null || !playerSyncBlock.containsTime(playerTime - this.mSyncOffset)) {
            // Edge handling needs an adopted block and no pause made by this logic. After such a
            // pause it waits until a block is adopted again.
            if(this.mCurrentSyncBlock != null && !this.mSyncPaused) {
                DisplayUnit playerDisplayUnit = null;
                if(this.mCurrentIndex != BaseKit.NotFound)
                    playerDisplayUnit = this.getDisplayUnitAtIndex(this.mCurrentIndex);
                // How far playback has run past the block's end: with offset 500, end 10000 and
                // player time 10650 this is 150. A negative value means the end has not been
                // reached.
                long playerEndTimeOffset = 0;
                if(playerSyncBlock != null)
                    playerEndTimeOffset = playerTime - this.mSyncOffset - playerSyncBlock.getEndTime();
                boolean repeats = false;
                if(playerDisplayUnit != null)
                    repeats = NSDictionary.getBoolForKey(playerDisplayUnit.getDataDict(), "repeats", false);
                boolean pausesWhenFinished = false;
                if(playerDisplayUnit != null)
                    pausesWhenFinished = NSDictionary.getBoolForKey(playerDisplayUnit.getDataDict(), "pauses-when-finished", false);
                // Moves on unless repeat is active, or the unit's "repeats" flag is set and
                // playback is within 300 of the end. With "repeats", an end offset of 150 seeks
                // back but 400 moves on.
                if(!this.mRepeatsCurrent && (!repeats || Math.abs(playerEndTimeOffset) > 300)) {
                    // With loop on, running past the end of the last block jumps to the first
                    // block. The media is swapped only when the names differ, then the player
                    // seeks to the first block's begin plus offset.
                    if(this.mLoop && playerSyncBlock == this.mMediaSyncer.getLastBlock() && playerEndTimeOffset > 0) {
                        PapyrusMediaSyncBlock firstSyncBlock = this.mMediaSyncer.moveToFirstBlock();
                        if(firstSyncBlock != null) {
                            playerTime = firstSyncBlock.getBeginTime() + this.mSyncOffset;
                            if(playerSyncBlock == null || !playerSyncBlock.getMediaName().equals(firstSyncBlock.getMediaName())) {
                                this.setMediaNameForPlayerView(firstSyncBlock.getMediaName(), BKMediaTime.getFullTime(), playerView);
                                this.playMediaForPlayerView(playerView);
                            }
                            this.seekToMediaForPlayerView(playerTime, playerView);
                        }
                        playerSyncBlock = firstSyncBlock;
                    } else if(playerSyncBlock == this.mCurrentSyncBlock) {
                        PapyrusMediaSyncBlock nextSyncBlock = this.mMediaSyncer.moveToNextBlockForTime(playerTime - this.mSyncOffset);
                        if(nextSyncBlock != null && !nextSyncBlock.containsTime(playerTime - this.mSyncOffset)) {
                            playerTime = nextSyncBlock.getBeginTime() + this.mSyncOffset;
                            if(playerSyncBlock == null || !playerSyncBlock.getMediaName().equals(nextSyncBlock.getMediaName())) {
                                this.setMediaNameForPlayerView(nextSyncBlock.getMediaName(), BKMediaTime.getFullTime(), playerView);
                                this.playMediaForPlayerView(playerView);
                            }
                            this.seekToMediaForPlayerView(playerTime, playerView);
                        }
                        playerSyncBlock = nextSyncBlock;
                    }
                    // On a plain tick with autosync off, reaching a new block pauses playback and
                    // fires the unit's paused action and script. Setting mSyncPaused keeps this
                    // from repeating on later ticks.
                    if(!this.mAutosync && !syncAction) {
                        this.pauseMediaForPlayerView(playerView);
                        this.performActionWhenPausedForDisplayUnit(playerDisplayUnit);
                        this.performScriptWhenPausedForDisplayUnit(playerDisplayUnit);
                        this.mSyncPaused = true;
                    } else if(pausesWhenFinished && Math.abs(playerEndTimeOffset) < 300) {
                        this.pauseMediaForPlayerView(playerView);
                        this.performActionWhenPausedForDisplayUnit(playerDisplayUnit);
                        this.performScriptWhenPausedForDisplayUnit(playerDisplayUnit);
                        this.mSyncPaused = true;
                    }
                } else {
                    // Repeat mode: if the time has left the adopted block, the player seeks back
                    // to its begin plus offset, so begin 4000 with offset 500 seeks to 4500.
                    if(playerSyncBlock == null || !playerSyncBlock.containsTime(playerTime - this.mSyncOffset)) {
                        this.seekToMediaForPlayerView(this.mCurrentSyncBlock.getBeginTime() + this.mSyncOffset, playerView);
                    }
                }
                // Any handled edge lifts the hold that a sync to a blockless unit set.
                this.mBlocksSync = false;
            }
        }
        // Adoption is skipped while repeating an adopted block, and runs only while the player is
        // actually playing.
        if(this.mCurrentSyncBlock == null || !this.mRepeatsCurrent) {
            if(this.isMediaPlayingForPlayerView(playerView)) {
                // If the time still lies outside the block, the syncer is repositioned by time
                // within the previous block's media to find the block that holds it.
                if(playerSyncBlock == null || !playerSyncBlock.containsTime(playerTime - this.mSyncOffset)) {
                    PapyrusMediaSyncBlock previousBlock = this.mMediaSyncer.getPreviousBlock();
                    String mediaName = previousBlock.getMediaName();
                    this.mMediaSyncer.setTimeForMediaName(playerTime - this.mSyncOffset, mediaName);
                    playerSyncBlock = this.mMediaSyncer.getCurrentBlock();
                }
                // A new block moves mCurrentIndex to the cell with that block's identifier. A null
                // block, or one with no matching cell, stops the player and fires the "last" reach
                // handlers.
                if(playerSyncBlock != this.mCurrentSyncBlock && !this.mBlocksSync) {
                    int index = BaseKit.NotFound;
                    if(playerSyncBlock != null) index = this.getIndexOfCellForIdentifier(playerSyncBlock.getIdentifier());
                    this.mCurrentIndex = index;
                    if(this.mCurrentIndex != BaseKit.NotFound) {
                        this.updateSlaveCellsWithDisplayUnitAtIndex(this.mCurrentIndex);
                        if (this.autofocus()) this.scrollToFocusedCell();
                        this.updateStatus();
                    } else {
                        this.stopMediaForPlayerView(this.mPlayerView);
                        this.performActionWhenReachWithPosition("last");
                        this.performScriptWhenReachWithPosition("last");
                    }
                    this.mSyncPaused = false;
                }
                // Recorded even when unchanged, so the next tick compares against the block just
                // seen.
                this.mCurrentSyncBlock = playerSyncBlock;
            }
        }
    }

    protected ArrayList<PapyrusMediaSyncBlock> buildMediaSyncBlocksWithPlayerView(PapyrusObjectView playerView) {
        // Builds one block per unit with media for this player, in display order. Units without
        // media are left out, and every fetched unit is cached at its index.
        ArrayList<PapyrusMediaSyncBlock> syncBlocks = new ArrayList<>();
        for(int index=0; index<this.getNumberOfDisplayUnits(); index++) {
            DisplayUnit displayUnit = this.getDisplayUnitAtIndex(index);
            PapyrusMediaSyncBlock syncBlock = this.getMediaSyncBlockForDisplayUnit(displayUnit, playerView);
            if(syncBlock != null) syncBlocks.add(syncBlock);
            this.cacheDisplayUnitAtIndex(displayUnit, index);
        }
        return syncBlocks;
    }

    protected PapyrusMediaSyncBlock getMediaSyncBlockForDisplayUnit(DisplayUnit displayUnit, PapyrusObjectView playerView) {
        // Block bounds come from the unit's begin-time and end-time, and its identifier links the
        // block back to the cell. Returns null when the player has no media name for the unit.
        String mediaName = this.getMediaNameForDisplayUnit(displayUnit, playerView);
        if(mediaName != null) {
            PapyrusMediaSyncBlock syncBlock = new PapyrusMediaSyncBlock();
            syncBlock.setIdentifier(displayUnit.getIdentifier());
            syncBlock.setMediaName(mediaName);
            syncBlock.setBeginTime(this.getTimeIntervalForDisplayUnit(displayUnit, "begin-time"));
            syncBlock.setEndTime(this.getTimeIntervalForDisplayUnit(displayUnit, "end-time"));
            return syncBlock;
        }
        return null;
    }

    protected boolean hasMediaSyncBlockForDisplayUnit(DisplayUnit displayUnit) {
        // Needs the syncer to exist, which the sync action checks before calling.
        return this.mMediaSyncer.hasBlockForIdentifier(displayUnit.getIdentifier());
    }

    protected PapyrusObjectView getPlayerViewForParams(PapyrusActionParams actionParams) {
        // The "player" param names a view that is looked up through the delegate. Without it, the
        // last used player is reused.
        String playerID = actionParams.valueForProperty("player", null);
        if(playerID != null) {
            PapyrusObjectView playerView = this.getDelegate().objectViewGetObjectViewForIdentifier(this, playerID);
            return playerView;
        }
        return this.mPlayerView;
    }

    protected String getMediaNameForDisplayUnit(DisplayUnit displayUnit, PapyrusObjectView playerView) {
        // Dispatches on the player's type, and the first matching type wins. Any other view,
        // including null, gives a null name.
        String mediaName = null;
        if(playerView instanceof PapyrusVendorVideoView)
            mediaName = ((PapyrusVendorVideoView)playerView).getMediaNameForDisplayUnit(displayUnit);
        else if(playerView instanceof PapyrusWebVideoView)
            mediaName = ((PapyrusWebVideoView)playerView).getMediaNameForDisplayUnit(displayUnit);
        else if(playerView instanceof PapyrusVideoView)
            mediaName = ((PapyrusVideoView)playerView).getMediaNameForDisplayUnit(displayUnit);
        else if(playerView instanceof PapyrusAudioView)
            mediaName = ((PapyrusAudioView)playerView).getMediaNameForDisplayUnit(displayUnit);
        return mediaName;
    }

    protected void setMediaNameForPlayerView(String mediaName, BKMediaTime mediaTime, PapyrusObjectView playerView) {
        // Views of other types, and null, ignore the call.
        if(playerView instanceof PapyrusVendorVideoView)
            ((PapyrusVendorVideoView)playerView).setMediaName(mediaName, mediaTime);
        else if(playerView instanceof PapyrusWebVideoView)
            ((PapyrusWebVideoView)playerView).setMediaName(mediaName, mediaTime);
        else if(playerView instanceof PapyrusVideoView)
            ((PapyrusVideoView)playerView).setMediaName(mediaName, mediaTime);
        else if(playerView instanceof PapyrusAudioView)
            ((PapyrusAudioView)playerView).setMediaName(mediaName, mediaTime);
    }

    protected String getMediaNameForPlayerView(PapyrusObjectView playerView) {
        // Asks the player for its loaded media name, with the same type order. Any other view
        // gives null.
        String mediaName = null;
        if(playerView instanceof PapyrusVendorVideoView)
            mediaName = ((PapyrusVendorVideoView)playerView).getMediaName();
        else if(playerView instanceof PapyrusWebVideoView)
            mediaName = ((PapyrusWebVideoView)playerView).getMediaName();
        else if(playerView instanceof PapyrusVideoView)
            mediaName = ((PapyrusVideoView)playerView).getMediaName();
        else if(playerView instanceof PapyrusAudioView)
            mediaName = ((PapyrusAudioView)playerView).getMediaName();
        return mediaName;
    }

    protected void playMediaForPlayerView(PapyrusObjectView playerView) {
        // The playback helpers accept only video or audio object views. Anything else, including
        // null, is ignored.
        if(playerView instanceof PapyrusVideoObjectView)
            ((PapyrusVideoObjectView)playerView).play();
        else if(playerView instanceof PapyrusAudioObjectView)
            ((PapyrusAudioObjectView)playerView).play();
    }

    protected void pauseMediaForPlayerView(PapyrusObjectView playerView) {
        if(playerView instanceof PapyrusVideoObjectView)
            ((PapyrusVideoObjectView)playerView).pause();
        else if(playerView instanceof PapyrusAudioObjectView)
            ((PapyrusAudioObjectView)playerView).pause();
    }

    protected void stopMediaForPlayerView(PapyrusObjectView playerView) {
        if(playerView instanceof PapyrusVideoObjectView)
            ((PapyrusVideoObjectView)playerView).stop();
        else if(playerView instanceof PapyrusAudioObjectView)
            ((PapyrusAudioObjectView)playerView).stop();
    }

    protected void seekToMediaForPlayerView(long mediaTime, PapyrusObjectView playerView) {
        if(playerView instanceof PapyrusVideoObjectView)
            ((PapyrusVideoObjectView)playerView).seekTo(mediaTime);
        else if(playerView instanceof PapyrusAudioObjectView)
            ((PapyrusAudioObjectView)playerView).seekTo(mediaTime);
    }

    protected boolean isMediaPlayingForPlayerView(PapyrusObjectView playerView) {
        // Other view types and null report false, which updateControls reads as not playing.
        if(playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView)playerView).isPlaying();
        else if(playerView instanceof PapyrusAudioObjectView)
            return ((PapyrusAudioObjectView)playerView).isPlaying();
        return false;
    }

    protected boolean isMediaPausedForPlayerView(PapyrusObjectView playerView) {
        // Other view types and null report not paused, so "repeat" and "repeat-done" then skip the
        // resume.
        if(playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView)playerView).isPaused();
        else if(playerView instanceof PapyrusAudioObjectView)
            return ((PapyrusAudioObjectView)playerView).isPaused();
        return false;
    }

    protected boolean isMediaStoppedForPlayerView(PapyrusObjectView playerView) {
        // Other view types and null report not stopped.
        if(playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView)playerView).isStopped();
        else if(playerView instanceof PapyrusAudioObjectView)
            return ((PapyrusAudioObjectView)playerView).isStopped();
        return false;
    }

    protected long getCurrentTimeForPlayerView(PapyrusObjectView playerView) {
        // Returns 0 for null or other views, which is how updateControls gets zero times when
        // there is no player.
        if(playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView)playerView).getCurrentTime();
        else if(playerView instanceof PapyrusAudioObjectView)
            return ((PapyrusAudioObjectView)playerView).getCurrentTime();
        return 0;
    }

    protected long getDurationForPlayerView(PapyrusObjectView playerView) {
        // Returns 0 for null or other views, which sends the labels to their "invalid-text"
        // branch.
        if(playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView)playerView).getDuration();
        else if(playerView instanceof PapyrusAudioObjectView)
            return ((PapyrusAudioObjectView)playerView).getDuration();
        return 0;
    }

    protected void startMediaSyncTimer() {
        // Repeating timer with period 100 that posts to a main-looper handler, so sync work runs
        // on the UI thread. The field check drops ticks that arrive after stop.
        this.mMediaSyncTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(mMediaSyncTimer != null)
                    handleMediaSyncTimer();
            }
        });
    }

    protected void stopMediaSyncTimer() {
        // Callers must make sure the timer is non-null. Nulling the field turns any pending tick
        // into a no-op.
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    protected void handleMediaSyncTimer() {
        // Ticks do nothing until a player has been adopted.
        if(this.mPlayerView != null) {
            this.updateMediaSyncBlockWithPlayerView(this.mPlayerView, false);
        }
    }

    protected void startUpdateTimer() {
        // Same scheduling as the sync timer, and each tick refreshes the controls.
        this.mUpdateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(mUpdateTimer != null)
                    handleUpdateTimer();
            }
        });
    }

    protected void stopUpdateTimer() {
        // Nulling the field lets didResume start a fresh timer and makes any pending tick a no-op.
        this.mUpdateTimer.cancel();
        this.mUpdateTimer = null;
    }

    protected void handleUpdateTimer() {
        this.updateControls();
    }

    protected int getIndexOfCurrentMedia() {
        // Returns the current index if there is one. Otherwise it returns 0 for a non-empty list,
        // else NotFound.
        if(this.mCurrentIndex != BaseKit.NotFound)
            return this.mCurrentIndex;
        else if(this.getNumberOfDisplayUnits() > 0)
            return 0;
        return BaseKit.NotFound;
    }

    protected int getIndexOfNextMedia() {
        // With no current item the result is NotFound, and the last index wraps only when loop is
        // on.
        int index = this.mCurrentIndex;
        if(index == this.getIndexOfLastMedia())
            return this.mLoop ? 0 : BaseKit.NotFound;
        else if(this.mCurrentIndex != BaseKit.NotFound)
            return this.mCurrentIndex + 1;
        return BaseKit.NotFound;
    }

    protected int getIndexOfPrevMedia() {
        // With loop on, index 0 wraps to the last unit; 5 units give 4.
        if(this.mCurrentIndex == 0)
            return this.mLoop ? this.getIndexOfLastMedia() : BaseKit.NotFound;
        else if(this.mCurrentIndex != BaseKit.NotFound)
            return this.mCurrentIndex - 1;
        return BaseKit.NotFound;
    }

    protected int getIndexOfLastMedia() {
        int count = this.getNumberOfDisplayUnits();
        // An empty list reports 0, the same as a one-unit list.
        if(count == 0) return 0;
        return count - 1;
    }

    protected int getIndexOfCurrentMediaSyncBlock() {
        // Prefers the cell of the syncer's current block. Without a syncer or block it falls back
        // to the current media.
        PapyrusMediaSyncBlock syncBlock = null;
        if(this.mMediaSyncer != null) syncBlock = this.mMediaSyncer.getCurrentBlock();
        if(syncBlock != null) {
            return this.getIndexOfCellForIdentifier(syncBlock.getIdentifier());
        } else {
            return this.getIndexOfCurrentMedia();
        }
    }

    protected void performActionWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        // Fires nothing when no paused action is configured. The params are merged with the unit's
        // data, and the action runs on this view when the params target the owner; otherwise it is
        // passed up through didFireAction.
        String action = this.getActionWhenPausedForDisplayUnit(displayUnit);
        if(action.length() > 0) {
            HashMap<String, Object> actionParamsDict = this.getParamsWhenPausedForDisplayUnit(displayUnit);
            actionParamsDict = this.getDataDictForActionParams(actionParamsDict, displayUnit);
            PapyrusActionParams actionParams = new PapyrusDataActionParams(actionParamsDict);
            actionParams.setDisplayUnit(displayUnit);
            if(this.isOwnerTargetedForParams(actionParams))
                this.performAction(action, actionParams);
            else
                this.didFireAction(action, actionParams);
        }
    }

    protected String getActionWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        // Lookup order: the unit's own "action-when-paused", then "action-when-paused@" plus the
        // unit's template, then the plain property.
        String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action-when-paused", "");
        if(action.length() == 0) {
            String displayUnitTemplate = this.getTemplateForDisplayUnit(displayUnit);
            if(displayUnitTemplate.length() > 0)
                action = this.valueForProperty(String.format("action-when-paused@%s", displayUnitTemplate));
            if(action.length() == 0)
                action = this.valueForProperty("action-when-paused");
        }
        return action;
    }

    protected HashMap<String, Object> getParamsWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        // Same three-step fallback as the action, each step tried only when the one before gave an
        // empty map.
        HashMap<String, Object> params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params-when-paused");
        if(params.size() == 0) {
            String displayUnitTemplate = this.getTemplateForDisplayUnit(displayUnit);
            if (displayUnitTemplate.length() > 0)
                params = this.paramsForProperty(String.format("params-when-paused@%s", displayUnitTemplate));
            if (params.size() == 0)
                params = this.paramsForProperty("params-when-paused");
        }
        return params;
    }

    protected void performScriptWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        // When a form identifier is configured, the form must validate before the script runs. The
        // script receives the form data for the resolved identifier.
        String script = this.getScriptWhenPausedForDisplayUnit(displayUnit);
        if(script.length() > 0) {
            String dataFormIdentifier = this.getFormWhenPausedForDisplayUnit(displayUnit);
            boolean valid = true;
            if (dataFormIdentifier.length() > 0) {
                valid = this.validateFormDataForIdentifier(dataFormIdentifier);
            }
            if (valid) {
                this.performScriptForDisplayUnit(script, displayUnit, this.getFormDataForIdentifier(dataFormIdentifier));
            }
        }
    }

    protected String getScriptWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        // Same three-step fallback as the paused action, using the "script-when-paused" keys.
        String script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script-when-paused", "");
        if(script.length() == 0) {
            String displayUnitTemplate = this.getTemplateForDisplayUnit(displayUnit);
            if (displayUnitTemplate.length() > 0)
                script = this.valueForProperty(String.format("script-when-paused@%s", displayUnitTemplate));
            if (script.length() == 0)
                script = this.valueForProperty("script-when-paused");
        }
        return script;
    }

    protected String getFormWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        // Same three-step fallback, using the "form-when-paused" keys.
        String dataFormIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form-when-paused", "");
        if(dataFormIdentifier.length() == 0) {
            String displayUnitTemplate = this.getTemplateForDisplayUnit(displayUnit);
            if (displayUnitTemplate.length() > 0)
                dataFormIdentifier = this.valueForProperty(String.format("form-when-paused@%s", displayUnitTemplate));
            if (dataFormIdentifier.length() == 0)
                dataFormIdentifier = this.valueForProperty("form-when-paused");
        }
        return dataFormIdentifier;
    }

    private void performActionWhenReachWithPosition(String position) {
        // The position is "first" or "last", coming from prev, next or the sync logic. The
        // position-specific key, such as "action-when-reach@last", wins over the general one.
        String action = this.valueForProperty(String.format("action-when-reach@%s", position), null);
        if(action == null) action = this.valueForProperty("action-when-reach", null);
        if(action != null) {
            HashMap<String, Object> params = this.paramsForProperty(String.format("params-when-reach@%s", position));
            // Params follow the same order, falling back to the general key when the specific one
            // is null or empty.
            if(params == null || params.size() == 0) params = this.paramsForProperty("params-when-reach");
            this.didFireAction(action, new PapyrusDataActionParams(params));
        }
    }

    private void performScriptWhenReachWithPosition(String position) {
        // Script and form use the same specific-then-general key order.
        String script = this.valueForProperty(String.format("script-when-reach@%s", position), null);
        if(script == null) script = this.valueForProperty("script-when-reach", null);
        if(script != null) {
            String formIdentifier = this.valueForProperty(String.format("form-when-reach@%s", position), null);
            if(formIdentifier == null) formIdentifier = this.valueForProperty("form-when-reach", null);
            boolean valid = true;
            if (formIdentifier != null) {
                valid = this.validateFormDataForIdentifier(formIdentifier);
            }
            if (valid) {
                // With no form the script runs with null form data; otherwise it runs only after
                // the form validates.
                this.performScript(script, (formIdentifier != null ? this.getFormDataForIdentifier(formIdentifier) : null));
            }
        }
    }
}
