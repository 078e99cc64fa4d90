/*
 * Runs the reading screen for a PapyrusBook, either the whole book or one episode section of it,
 * by acting as data source and delegate for the page view and for the overlay panels. It reports
 * reading events to an outside Delegate. Page moves arrive in bookViewDidMoveToPageAtIndex, which
 * records the location and manages the interactive objects on the shown spread. The same callback
 * also advances reading steps and keeps media sync, search highlights and toolbar state in step.
 * Reading time, time points, media sync and a running exam are each driven by a periodic timer
 * whose ticks are handled on the main looper. Each of these clocks adds the milliseconds elapsed
 * since a Date stamp. Content actions go through performAction, and numbered yes/no prompts are
 * answered later in didClickButtonAtIndex.
 */
package net.jalsavo.papyrus;

import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.PapyrusBook.Orientation;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookView.BKPageTurnEffect;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIApplication.UIInterfaceOrientation;
import net.jalsavo.papyrus.basekit.UIApplication.UIStatusBarStyle;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.RunBlock;
import android.net.Uri;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.TimerTask;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.NSArray;
import java.util.Locale;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKImageLoader;
import net.jalsavo.papyrus.basekit.UIImage;
import android.view.MotionEvent;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIPasteboard;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.UISwipeGestureRecognizer;
import net.jalsavo.papyrus.payment.GoogleIabHelper;

/**
 * Implementing the listener interfaces directly means every panel's callback lands in this one
 * object and can read and change the shared fields below. Several overrides near the end have
 * empty bodies.
 */
public class PapyrusBookViewController extends BKViewController implements
	PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate,
	PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate,
	PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate,
	PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource,
	PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource,
	PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate,
	PapyrusTextToSpeech.Delegate, PapyrusBlindControlView.Delegate, PapyrusBookSettingsView.Delegate,
	BKAudioSession.Observer
{
	/**
	 * The book being read. setBook replaces it, and rotateToInterfaceOrientation and setBook keep
	 * its orientation in line with the interface orientation.
	 */
	protected PapyrusBook mBook;
	/**
	 * Identifier of the episode section being read, or null for the whole book. When non-null, the
	 * page range, begin location, volume and title come from that section.
	 */
	protected String mEpisode;
	/**
	 * Start location of the episode, or 0 without one. bookViewDidMoveToPageAtIndex never records
	 * a location below it.
	 */
	protected long mBeginLocation;
	/**
	 * Absolute page indices the book view shows: location is the first page, and length is the
	 * page count handed to the book view.
	 */
	protected NSRange mPageRange;
	/**
	 * When true, didUpdateLocationForEpisode does not offer to jump to a reported location.
	 */
	protected boolean mIgnoreLocation;
	/**
	 * Runs the operations the book view submits through bookViewAddOperation.
	 */
	protected NSOperationQueue mOperationQueue;
    // views for book
	protected PapyrusBookView mBookView;
	/**
	 * Set after the first viewWillAppear, so startReading and the start-reading action run on the
	 * first appearance only. Nothing shown here resets it.
	 */
	protected boolean mViewAppeared;
	/**
	 * True from willRotateToInterfaceOrientation until the next page-move callback. While it is
	 * set, that callback skips the time-points check and the autosync restart, and
	 * updateMediaSyncBlock neither turns pages nor highlights.
	 */
	protected boolean mLockRotateLocation;
	/**
	 * Set when updateMediaSyncBlock turns the page itself, so the page-move callback that follows
	 * does not restart sync from the new page's first block. That callback clears it.
	 */
	protected boolean mLockSyncLocation;
	/**
	 * Location captured before a rotation and restored afterwards, stored as an int;
	 * BaseKit.NotFound means none is pending. Only the first of several quick rotations records
	 * it, so the reader returns to where the first one started.
	 */
	protected int mOffsetBeforeRotation;
	/**
	 * Stack of locations for the history back button; the last element is the top.
	 */
	protected ArrayList<Long> mLocationHistory;
	/**
	 * Objects from the shown pages kept across a rotation or relayout, so
	 * bookViewCreateViewForObject can hand their views back instead of building new ones.
	 * purgeCachedObjects releases whatever was not reused.
	 */
	protected ArrayList<PapyrusObject> mObjectCache;
	/**
	 * Objects from pages that were on screen, waiting for deactivateScheduledObjects to tear them
	 * down once their views leave the book view.
	 */
	protected ArrayList<PapyrusObject> mObjectsToDeactivate;
	/**
	 * Every range found by the current in-book search, in the order the searcher reported them.
	 * The rows of the result list index into this list.
	 */
	protected ArrayList<NSRange> mSearchResults;
	/**
	 * The part of mSearchResults that touches the shown page or spread. The book view reads it as
	 * its selection ranges.
	 */
	protected ArrayList<NSRange> mVisibleSearchResults;
	protected PapyrusTextSearcher mTextSearcher;
	/**
	 * Keyword waiting for a running search to finish cancelling. textSearcherDidFinishSearching
	 * starts it and then clears it.
	 */
	protected String mDeferredKeyword;
	protected PapyrusTextToSpeech mTextToSpeech;
	/**
	 * Dispatcher of the last action performed. Its view serves later as the owning page for
	 * balloons, popups and the exam score popup.
	 */
	protected PapyrusActionDispatcher mActionDispatcher;
	protected PapyrusMediaSyncer mMediaSyncer;
	/**
	 * Sync block whose text is highlighted, or the silent block being waited on.
	 * updateMediaSyncBlock compares it with the syncer's current block to detect a change.
	 */
	protected PapyrusMediaSyncBlock mCurrentSyncBlock;
	/**
	 * Highlight held while the delete prompt 1001 waits for an answer.
	 */
	protected PapyrusHighlight mCurrentHighlight;
	protected PapyrusBookViewAudioBar mAudioBar;
	/**
	 * Remaining time points in milliseconds. It is the delegate's point total times 1000, so one
	 * point buys one second of reading.
	 */
	protected long mAvailableTimePoints;
	protected PapyrusBlindControlView mBlindControlView;
	protected UIView mBrightnessMask;
	protected PapyrusContentsView mContentsView;
	protected ArrayList<PapyrusLabel> mDateLabels;
	protected HashMap<PapyrusLabel, Date> mDatesDict;
	/**
	 * Receives reading, navigation, points and action events. startReading and most other paths
	 * call it without a null check, so it has to be set before the view appears.
	 */
	protected Delegate mDelegate;
	protected PapyrusBookViewExamBar mExamBar;
	protected PapyrusExamSection mExamSection;
	/**
	 * Milliseconds spent on the running exam. It is saved under the book's "exam" key when paused,
	 * so the clock resumes where it stopped.
	 */
	protected long mExamTime;
	protected Timer mExamTimer;
	/**
	 * Set when the time points reach zero. It stops handleTimePointsTimer from counting and makes
	 * verifyTimePoints close the reader on the next page move; didUpdatePoints clears it after a
	 * top-up.
	 */
	protected boolean mExhaustsTimePoints;
	/**
	 * Location of the last page moved to, clamped to mBeginLocation. It is used to restore the
	 * position after a relayout or reload, and it is pushed to history before jumps.
	 */
	protected long mLastLocation;
	/**
	 * Mode the marks view was in when last dismissed. The marks button and the "marks" action
	 * reopen the view in this mode.
	 */
	protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
	/**
	 * Interface orientation the layout was last built for. viewWillAppear rebuilds the layout when
	 * the current orientation differs.
	 */
	protected UIInterfaceOrientation mLastOrientation;
	/**
	 * Absolute index of the left or only shown page. The *VisibleObjects helpers work on this
	 * index and, in a two-sided book, on the index after it.
	 */
	protected int mLastPageIndex;
    // to move location after confirmation
	protected long mLocationToUpdate;
	protected PapyrusMarksView mMarksView;
	protected Timer mMediaSyncTimer;
	protected PapyrusMemoView mMemoView;
	protected PapyrusMessageView mMessageView;
	/**
	 * When true, the page slider turns pages live in skimming mode. When false, which is the
	 * default, dragging only records mScrollThumbPage, and the page turns when the drag ends.
	 */
	protected boolean mMovePageWhileScrolling;
	protected PapyrusBookViewPointsBar mPointsBar;
	protected PapyrusBookPopupView mPopupView;
	/**
	 * Milliseconds of reading not yet reported to the delegate.
	 */
	protected long mReadingDuration;
	protected Timer mReadingTimer;
	protected boolean mRotateLocked;
	/**
	 * Absolute page under the slider thumb while dragging without live page moves.
	 */
	protected int mScrollThumbPage;
	protected PapyrusSearchView mSearchView;
	/**
	 * Exam section identifier held while prompt 1008 or 1011 waits for an answer.
	 */
	protected String mSectionToPrompt;
	protected PapyrusBookSettingsView mSettingsView;
	protected PapyrusShareView mShareView;
	protected PapyrusThumbnailsView mThumbnailsView;
	protected Timer mTimePointsTimer;
	/**
	 * Milliseconds read since the last charge, not yet subtracted from the balance.
	 */
	protected long mTimePointsToConsume;
	protected ArrayList<PapyrusLabel> mTimerLabels;
	/**
	 * Per-label timer state. startScheduledTimers writes a "startDate" entry into it for labels
	 * set to autoplay.
	 */
	protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
	protected PapyrusBookViewTitleBar mTitleBar;
	protected PapyrusBookViewToolbar mToolbar;
	/**
	 * Each clock keeps a stamp of its last update. The updater adds now minus the stamp and then
	 * moves the stamp to now, so no interval is counted twice.
	 */
	protected Date mUpdateDateForExam;
	protected Date mUpdateDateForReading;
	protected Date mUpdateDateForTimePoints;
	protected boolean mUsesTimePoints;
	protected PapyrusBookViewVideoBar mVideoBar;
	/**
	 * The media bar made visible most recently. setToolbarVisible parks it under the title bar and
	 * fades it together with the toolbar.
	 */
	protected PapyrusBookViewMediaBar mVisibleMediaBar;
	/**
	 * Holds the arguments for the next controller to be constructed, since the constructor takes
	 * none.
	 */
	private static class InitialParams
	{
		public PapyrusBook book;
		public String episode;
		public long location;
		public boolean ignoreLocation;
		public Delegate delegate;
	};
	/**
	 * Static, so it carries the arguments from setInitialParams to the constructor of the next
	 * controller.
	 */
	private static InitialParams sInitialParams;

	/**
	 * Stores the arguments for the next controller created. Calling it twice before construction
	 * keeps only the second set.
	 */
	public static void setInitialParams(PapyrusBook book, String episode, long location, boolean ignoreLocation, Delegate delegate)
	{
		InitialParams params = new InitialParams();
		params.book = book;
		params.episode = episode;
		params.location = location;
		params.ignoreLocation = ignoreLocation;
		params.delegate = delegate;
		sInitialParams = params;
	}

	/**
	 * Picks up the pending initial params and clears them, so each setInitialParams call
	 * configures one controller. Without pending params, the fields stay unset until initWithBook
	 * is called.
	 */
	public PapyrusBookViewController()
	{
		super();

		if (sInitialParams != null) {
			initWithBook(sInitialParams.book, sInitialParams.episode, sInitialParams.location, sInitialParams.ignoreLocation);
			setDelegate(sInitialParams.delegate);
		}
		sInitialParams = null;
	}

	/**
	 * Creates the collaborators and empty collections for one book. The text searcher and the
	 * speech engine are bound to this book, and mLastLocation holds the requested start location
	 * until the first page move overwrites it.
	 */
	public void initWithBook(PapyrusBook book, String episode, long location, boolean ignoreLocation)
	{
		mBook = book;
		mEpisode = episode;
		mOperationQueue = new NSOperationQueue();
		mDateLabels = new ArrayList<PapyrusLabel>();
		mDatesDict = new HashMap<PapyrusLabel, Date>();
		mTimerLabels = new ArrayList<PapyrusLabel>();
		mTimersDict = new HashMap<PapyrusLabel, HashMap<String, Object>>();
		mLastLocation = location;
		mIgnoreLocation = ignoreLocation;
		// NotFound here means that no rotation restore is pending.
		mOffsetBeforeRotation = BaseKit.NotFound;
		mLocationHistory = new ArrayList<Long>();
		mObjectCache = new ArrayList<PapyrusObject>();
		mObjectsToDeactivate = new ArrayList<PapyrusObject>();
		mTextSearcher = new PapyrusTextSearcher(mBook);
		mTextSearcher.setDelegate(this);
		mSearchResults = new ArrayList<NSRange>();
		mVisibleSearchResults = new ArrayList<NSRange>();
		mTextToSpeech = new PapyrusTextToSpeech(mBook);
		mTextToSpeech.setDelegate(this);
		// The syncer is built from the book's sync blocks for this episode.
		// rotateToInterfaceOrientation and setBook rebuild it after the book orientation or the
		// book itself changes.
		mMediaSyncer = new PapyrusMediaSyncer(mBook.getMediaSyncBlocksForEpisode(mEpisode));
		mLastMarksMode = PapyrusMarksView.PapyrusMarksViewMode.ALL;
	}

	/**
	 * Selects the tablet or phone layout resource for the controller's view.
	 */
	@Override
	protected String getXmlName()
	{
		if (BaseKit.isTablet())
			return "bookview_controller_tablet";
		else
			return "bookview_controller_phone";
	}

	/**
	 * Configures the loaded views from the book and the shared settings. The book view starts
	 * without a page-turn effect, and the user's effect is applied 300 ms later. Time points and a
	 * paused exam are resumed here, and the audio observer is registered; viewDidUnload removes
	 * it.
	 */
	@Override
	protected void viewDidLoad()
	{
		super.viewDidLoad();

		final String theme = getThemeForBook();

		mBookView.setBook(mBook);
		mBookView.setReverseDirection(mBook.isReverseDirection());
		mBookView.setBookmarkAnimation(getBookmarkAnimation());
		mBookView.setTheme(getThemeForBookView());

		// Set default transition effect for presenting book view without animation.
		mBookView.setTurnEffect(BKPageTurnEffect.NONE);

		// Unknown does not match the current orientation, so the first viewWillAppear performs the
		// full orientation layout.
		mLastOrientation = UIInterfaceOrientation.Unknown;

		// Only a standalone episode contributes its own title; otherwise getTitleForEpisode(null)
		// returns the book title.
		mTitleBar.getTitleLabel().setText(getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null));
		mTitleBar.getSearchButton().setHidden(!mBook.isSearchable() || mBook.isAudio());
		mTitleBar.setTheme(theme);

		mPointsBar.setHidden(true);
		mExamBar.setHidden(true);

		mPointsBar.setTheme(theme);
		mExamBar.setTheme(theme);

		// A book that cannot rotate is locked whatever the user chose. Only a rotatable book
		// consults the saved lock setting.
		mRotateLocked = !mBook.isRotatable();
		if (mRotateLocked == false)
			mRotateLocked = isRotateLocked();

		// Blind control is added when either the shared setting or the delegate asks for it. The
		// setting is checked first, so the delegate is not asked when the setting is already on.
		if (isBlindMode() || mDelegate.isBlindModeForBookViewController(this))
			enableBlindControl();

		configureOrientation();

		mToolbar.setReverseDirection(mBook.isReverseDirection());
		mToolbar.getContentsButton().setHidden(!mBook.hasTocSections());
		mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
		mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
		// Exactly one of the two rotate buttons shows: the lock button while locked, the unlock
		// button otherwise.
		mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
		mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);
		mToolbar.getSpeechStartButton().setHidden(false);
		mToolbar.getSpeechStopButton().setHidden(true);
		mToolbar.setTheme(theme);
		mToolbar.attachPageInfo();

		// Media bars start transparent; putMediaBarBackInPlace and setVisibleForMediaBar bring
		// them in later.
		mVideoBar.setAlpha(0);
		mAudioBar.setAlpha(0);
		mVideoBar.setTheme(theme);
		mAudioBar.setTheme(theme);

		mSettingsView.reloadData();
		mSettingsView.setTheme(theme);

		mBrightnessMask.setEnabled(false);
		// The mask darkens the page according to the brightness setting; getAlphaForBrightnessMask
		// gives the mapping.
		mBrightnessMask.setAlpha(getAlphaForBrightnessMask());

		mContentsView.setBook(mBook);
		mContentsView.setEpisode(mEpisode);
		mContentsView.setDelegate(this);
		mContentsView.setAlpha(0);
		mContentsView.setTheme(theme);
		// Overlay panels are added to the controller's view at alpha 0. Their visibility is
		// tracked only through alpha.
		UIView.addView(this.getView(), mContentsView);

		mThumbnailsView.setBook(mBook);
		mThumbnailsView.setEpisode(mEpisode);
		mThumbnailsView.setDelegate(this);
		mThumbnailsView.setAlpha(0);
		mThumbnailsView.setTheme(theme);
		UIView.addView(this.getView(), mThumbnailsView);

		mMarksView.setBook(mBook);
		mMarksView.setEpisode(mEpisode);
		mMarksView.setDelegate(this);
		mMarksView.setAlpha(0);
		mMarksView.setTheme(theme);
		UIView.addView(this.getView(), mMarksView);

		mSearchView.setTheme(theme);

		// Applies the user's turn effect once the first presentation, made without an effect, has
		// had time to settle.
		BaseKit.performBlockAfterDelay(300, new Runnable() {
			@Override
			public void run()
			{
				mBookView.setTurnEffect(getTurnEffectForBookView());
			}
		});

		updateContentsButtons();
		updateHistoryBackButton();

		// Time points start only when the delegate reports the points type "time", and the points
		// bar is shown only then.
		mUsesTimePoints = canUseTimePoints();
		if (mUsesTimePoints) {
			startUsingTimePoints();
			mPointsBar.setHidden(false);
		}

		// An exam left running on this book resumes its clock and audio when the view loads.
		if (hasPausedExam()) {
			resumeExam();
			mExamBar.setHidden(false);
		}

		addAudioObserver();

		updateStatusBarAppearance();
	}

	/**
	 * Returns false while rotation is locked, and otherwise defers to the base class.
	 */
	@Override
	public boolean shouldAutorotate()
	{
		if (mRotateLocked == true)
			return false;

		return super.shouldAutorotate();
	}

	/**
	 * Builds the mask from the orientations the book supports. Portrait adds both portrait masks,
	 * and landscape adds all landscape ones. A null book, or a book supporting neither
	 * orientation, gives 0.
	 */
	@Override
	public int getAvailableInterfaceOrientations()
	{
		int orientations = 0;

		// Enable the interface orientations the book supports

		if (mBook != null && mBook.supportsOrientation(Orientation.PORTRAIT)) {
			orientations |= BKInterfaceOrientationMaskPortrait;
			orientations |= BKInterfaceOrientationMaskPortraitUpsideDown;
		}

		if (mBook != null && mBook.supportsOrientation(Orientation.LANDSCAPE))
			orientations |= BKInterfaceOrientationMaskLandscapeAll;

		return orientations;
	}

	/**
	 * Hides the footnote and the bookmark ribbon and unfreezes the book view before the turn. When
	 * the orientation really changes, it also records the location, sets the rotation lock flag,
	 * caches the shown objects for reuse and rebuilds the layout.
	 */
	@Override
	public void willRotateToInterfaceOrientation(UIInterfaceOrientation interfaceOrientation, int duration)
	{
		super.willRotateToInterfaceOrientation(interfaceOrientation, duration);

		mBookView.hideFootnoteAnimated(true);
		mBookView.setFrozen(false, true);
		mBookView.setBookmarkVisible(false, false);

		if (interfaceOrientation != getInterfaceOrientation()) {
			// Only the first of several back-to-back rotations records the location. Later ones
			// keep it until a normal page move clears it.
			if (mOffsetBeforeRotation == BaseKit.NotFound)
				mOffsetBeforeRotation = (int)getCurrentLocation();

			mLockRotateLocation = true;

			// Runs before rotateToInterfaceOrientation reloads the book view, so the objects are
			// taken from the page views that are about to be flushed.
			cacheVisibleObjects();

			rotateToInterfaceOrientation(interfaceOrientation);
		}
	}

	/**
	 * Returns to the recorded location and refreshes the bookmark ribbon for the new pages. It
	 * then releases every cached object that the rebuilt pages did not reuse.
	 */
	@Override
	public void didRotateFromInterfaceOrientation(UIInterfaceOrientation interfaceOrientation)
	{
		super.didRotateFromInterfaceOrientation(interfaceOrientation);

		if (mOffsetBeforeRotation != BaseKit.NotFound)
			setLocation(mOffsetBeforeRotation, false);

		fixBookmarkVisibleAnimated(true);

		purgeCachedObjects();
	}

	/**
	 * If the orientation changed while the view was hidden, the layout is rebuilt with the same
	 * order as a rotation: cache, rebuild, restore, purge. The screen stays awake, and outside
	 * debuggable builds screen capture is blocked until viewDidDisappear.
	 */
	@Override
	protected void viewWillAppear(boolean animated)
	{
		super.viewWillAppear(animated);

		// Reconfigure orientation
		if (mLastOrientation != getInterfaceOrientation()) {
			cacheVisibleObjects();
			rotateToInterfaceOrientation(getInterfaceOrientation());
			// NotFound means no page has been recorded yet, so there is no location to restore.
			if (mLastLocation != BaseKit.NotFound)
				setLocation(mLastLocation, false);
			purgeCachedObjects();
		}

		hideAllUserInterfaceElementsAnimated(false);
		mBookView.setBookmarkVisible(false, false);

		UIApplication.getSharedApplication().setIdleTimerDisabled(true);
		if (BaseKit.isDebuggable() == false)
			UIApplication.getSharedApplication().setScreenCaptureDisabled(true);

		if (mViewAppeared == false) {
			startReading();
			performActionWhenStartReading();
		}

		mViewAppeared = true;
	}

	/**
	 * Charges time points whenever the view disappears, but ends the reading session only when the
	 * controller is being dismissed, so a screen covering the reader leaves the session open. It
	 * also turns the idle timer and capture blocking back off.
	 */
	@Override
	protected void viewDidDisappear(boolean animated)
	{
		super.viewDidDisappear(animated);

		if (mUsesTimePoints == true)
			stopUsingTimePoints();

		if (isBeingDismissed() == true)
			stopReading();

		UIApplication.getSharedApplication().setIdleTimerDisabled(false);
		if (BaseKit.isDebuggable() == false)
			UIApplication.getSharedApplication().setScreenCaptureDisabled(false);
	}

	/**
	 * Uses the status bar style of the current theme, or LightContent when no theme is set.
	 */
	@Override
	protected UIStatusBarStyle getPreferredStatusBarStyle()
	{
		final String theme = getThemeForBook();

		if (theme != null)
			return PapyrusThemeData.getSharedData().getStatusBarStyleForTheme(theme);

		return UIStatusBarStyle.LightContent;
	}

	/**
	 * Switches the book's layout orientation, then recomputes the episode bounds and pushes the
	 * orientation to the bars and panels before reloading the book view. When the book orientation
	 * really changes, the sync highlight is cleared and the syncer is rebuilt. The rebuilt syncer
	 * keeps the audio position within the current block's media.
	 */
	protected void rotateToInterfaceOrientation(UIInterfaceOrientation interfaceOrientation)
	{
		Orientation orientation = getBookOrientationForInterfaceOrientation(interfaceOrientation);
		if (mBook.getOrientation() != orientation) {
			// Cleared while mCurrentSyncBlock still names the highlighted block, before the syncer
			// is replaced.
			clearHighlightOnCurrentSyncBlock();

			mBook.setOrientation(orientation);

			mMediaSyncer = new PapyrusMediaSyncer(mBook.getMediaSyncBlocksForEpisode(mEpisode));

			// Places the new syncer at the audio bar's current time in the same media, so
			// highlighting continues from where playback is.
			if (mCurrentSyncBlock != null)
				mMediaSyncer.setTimeForMediaName(mAudioBar.getCurrentTime(), mCurrentSyncBlock.getMediaName());
		}

		// Recomputed after the orientation change because both values are derived from the book's
		// page indices.
		mBeginLocation = getLocationForEpisode(mEpisode);
		mPageRange = getPageRangeForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);

		mBookView.setReverseDirection(mBook.isReverseDirection());
		// The book view's page indices are relative to this first page.
		mBookView.setFirstPage((int)mPageRange.location);

		mToolbar.setReverseDirection(mBook.isReverseDirection());

		mTitleBar.setOrientation(orientation);
		mToolbar.setOrientation(orientation);

		mAudioBar.setOrientation(orientation);
		mVideoBar.setOrientation(orientation);

		mPointsBar.setOrientation(orientation);
		mExamBar.setOrientation(orientation);

		mContentsView.setOrientation(orientation);
		mThumbnailsView.setOrientation(orientation);
		mMarksView.setOrientation(orientation);
		mSearchView.setOrientation(orientation);
		mSettingsView.setOrientation(orientation);

		if (mPopupView != null)
			mPopupView.setOrientation(orientation);

		// The reload and flush make sure no page view laid out for the old orientation is reused.
		mBookView.reloadData();
		mBookView.flushReusablePageViews();

		layoutWithInterfaceOrientation(interfaceOrientation);

		// Recorded so viewWillAppear can tell whether a relayout is needed.
		mLastOrientation = interfaceOrientation;
	}

	/**
	 * On phones only, moves the points bar and the exam bar just below the status bar and toolbar,
	 * keeping their x, width and height.
	 */
	protected void layoutWithInterfaceOrientation(UIInterfaceOrientation interfaceOrientation)
	{
		boolean isLandscape = UIInterfaceOrientation.isLandscape(interfaceOrientation);

		// Fix position for points bar or exam bar
		if (BaseKit.isPhone()) {
			// The status bar height is capped at 36 dp converted to pixels.
			final float androidToolbarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));

			if (mPointsBar != null) {
				float x = mPointsBar.getFrame().x;
				// Example on a 3x screen with a 72 px status bar (24 dp, under the cap): y is 72 +
				// 102 = 174 px in landscape and 72 + 132 = 204 px in portrait.
				float y = androidToolbarHeight + (isLandscape == true ? DisplayUtils.DP2PX(34) : DisplayUtils.DP2PX(44)); // status bar height + toolbar height
				float w = mPointsBar.getBounds().width;
				float h = mPointsBar.getBounds().height;
				mPointsBar.setFrame(new Rect(x, y, w, h));
			}

			if (mExamBar != null) {
				float x = mExamBar.getFrame().x;
				float y = androidToolbarHeight + (isLandscape == true ? DisplayUtils.DP2PX(34) : DisplayUtils.DP2PX(44)); // status bar height + toolbar height
				float w = mExamBar.getBounds().width;
				float h = mExamBar.getBounds().height;
				mExamBar.setFrame(new Rect(x, y, w, h));
			}
		}
	}

	/**
	 * Any landscape interface orientation maps to LANDSCAPE. Everything else, Unknown included,
	 * maps to PORTRAIT.
	 */
	protected Orientation getBookOrientationForInterfaceOrientation(UIInterfaceOrientation interfaceOrientation)
	{
		if (UIInterfaceOrientation.isLandscape(interfaceOrientation))
			return Orientation.LANDSCAPE;
		else
			return Orientation.PORTRAIT;
	}

	public void setDelegate(Delegate aDelegate)
	{
		mDelegate = aDelegate;
	}

	public Delegate getDelegate()
	{
		return mDelegate;
	}

	public PapyrusBook getBook()
	{
		return mBook;
	}

	public String getEpisode()
	{
		return mEpisode;
	}

	public PapyrusBookView getBookView()
	{
		return mBookView;
	}

	/**
	 * Switches to another book or episode without a new controller. It tears down the old book's
	 * scheduled objects, aligns the new book's orientation with the interface and rebuilds the
	 * syncer, page range and panels. It then moves to the location, clears history, starts a new
	 * reading session and shows the title as a toast.
	 */
	public void setBook(PapyrusBook book, String episode, long location, boolean ignoreLocation)
	{
		Orientation orientation = getBookOrientationForInterfaceOrientation(this.getInterfaceOrientation());

		// Runs while mBook still refers to the old book, so that book's leftover object views are
		// torn down before the switch.
		deactivateScheduledObjects();

		mBook = book;
		mEpisode = episode;
		if (mBook.getOrientation() != orientation)
			mBook.setOrientation(orientation);
		mMediaSyncer = new PapyrusMediaSyncer(mBook.getMediaSyncBlocksForEpisode(mEpisode));
		mBeginLocation = getLocationForEpisode(mEpisode);
		mPageRange = getPageRangeForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);

		mLastLocation = location;
		mIgnoreLocation = ignoreLocation;

		mBookView.setBook(mBook);
		mBookView.setReverseDirection(mBook.isReverseDirection());
		mBookView.setFirstPage((int)mPageRange.location);

		mContentsView.setBook(mBook);
		mContentsView.setEpisode(mEpisode);

		mThumbnailsView.setBook(mBook);
		mThumbnailsView.setEpisode(mEpisode);

		mMarksView.setBook(mBook);
		mMarksView.setEpisode(mEpisode);

		mTitleBar.getTitleLabel().setText(getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null));
		mTitleBar.getSearchButton().setHidden((!mBook.isSearchable() || mBook.isAudio()));

		mPointsBar.setHidden(true);
		mExamBar.setHidden(true);

		// Here the lock depends only on whether the book itself can rotate.
		mRotateLocked = !mBook.isRotatable();

		mToolbar.setReverseDirection(mBook.isReverseDirection());
		// INVISIBLE keeps the button's space in the toolbar layout, while GONE would give it up.
		mToolbar.getContentsButton().setVisibility(mBook.hasTocSections() ? View.VISIBLE : View.INVISIBLE);
		mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
		mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
		mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
		mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);

		mBookView.reloadData();
		mBookView.flushReusablePageViews();
		mContentsView.reloadContents();
		mThumbnailsView.reloadContents();
		mMarksView.reloadMarks();
		// Moves only after the reloads, once page indices are valid for the new book.
		setLocation(location, false);

		updateContentsButtons();
		// History from the previous book would point at unrelated locations, so it is emptied.
		mLocationHistory.clear();
		updateHistoryBackButton();

		mUsesTimePoints = canUseTimePoints();
		if (mUsesTimePoints) {
			startUsingTimePoints();
			mPointsBar.setHidden(false);
		}

		if (hasPausedExam()) {
			resumeExam();
			mExamBar.setHidden(false);
		}

		startReading();
		performActionWhenStartReading();
		configureOrientation();

		// The toast shows the episode title for a standalone episode and the book title otherwise.
		// Only a null title skips it.
		String message = getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);
		if (message != null)
			showMessage(message);
	}

	/**
	 * Takes an absolute page index and converts it to the book view's index by subtracting the
	 * episode's first page. For example, first page 6 and page 10 give index 4. No call is made
	 * when that page is already current.
	 */
	public void setCurrentPage(int page, boolean animated)
	{
		int pageIndex = (page - (int)mPageRange.location);
		if (pageIndex != mBookView.getCurrentPage())
			mBookView.setCurrentPage(pageIndex, animated);
	}

    public void setLocation(long location, boolean animated) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // 2147483646 marks a location that has no page
        if (pageIndex != BaseKit.NotFound) {
            setCurrentPage(pageIndex, animated);
        }
    }
    /**
     * Resolves the anchor and offset to a location and goes through jumpToLocation. That method
     * records history, and for a preview book it offers the full edition when the location is
     * NotFound.
     */
    public void jumpToAnchor(final String anchor, int offset, boolean animated) {
        jumpToLocation(mBook.getLocationForAnchorAtIndex(anchor, offset), animated);
    }
    /**
     * Adds the episode's first page to the book view's current page to get the absolute index,
     * then returns that page's start location.
     */
    public long getCurrentLocation() {
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
        return mBook.getLocationOfPageAtIndex(pageIndex);
    }

    /**
     * The next page lies to the left in reverse-direction books, to the right otherwise, and below
     * in vertical books.
     */
    public void moveToNextPage() {
        if (!mBookView.isVerticalDirection()) {
            if (mBookView.isReverseDirection()) {
                mBookView.moveToLeftPageAnimated(true);
            }
            else {
                mBookView.moveToRightPageAnimated(true);
            }
        }
        else {
            mBookView.moveToLowerPageAnimated(true);
        }
    }
    /**
     * Mirror of moveToNextPage: right in reverse-direction books, left otherwise, and above in
     * vertical books.
     */
    public void moveToPrevPage() {
        if (!mBookView.isVerticalDirection()) {
            if (mBookView.isReverseDirection()) {
                mBookView.moveToRightPageAnimated(true);
            }
            else {
                mBookView.moveToLeftPageAnimated(true);
            }
        }
        else {
            mBookView.moveToUpperPageAnimated(true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Episode
    ///////////////////////////////////////////////////////////////////////////

    protected NSRange getPageRangeForEpisode(final String episodeIdentifier) {
        // Without an episode, or with an unknown identifier, the range is every page of the book.
        // Otherwise it spans the page holding the section's first location through the page
        // holding the location just past its end, both included. Example: a two-sided book whose
        // section runs from page 7 to page 20 gives NSRange(6, 15).
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        if (episodeSection != null) {
            int episodeStartPageIndex = mBook.getPageIndexForLocation(episodeSection.getLocation());
            int episodeEndPageIndex = mBook.getPageIndexForLocation(episodeSection.getLocation() + episodeSection.getLength());
            if (mBook.isTwoSided()) {
                // start a two-sided spread on its left page
                if ((episodeStartPageIndex % 2) == 1) {
                    episodeStartPageIndex -= 1;
                }
            }
            int episodeNumberOfPages = episodeEndPageIndex - episodeStartPageIndex + 1;
            return new NSRange(episodeStartPageIndex, episodeNumberOfPages);
        }
        else {
            return new NSRange(0, mBook.getNumberOfPages());
        }
    }
    protected long getLocationForEpisode(final String episodeIdentifier) {
        // The section's start location, or 0 when there is no episode or no such section.
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        if (episodeSection != null) {
            return episodeSection.getLocation();
        }
        else {
            return 0;
        }
    }
    protected long getVolumeForEpisode(final String episodeIdentifier) {
        // The section's end location, its start plus its length, or the whole book's volume
        // without an episode.
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        if (episodeSection != null) {
            return episodeSection.getLocation() + episodeSection.getLength();
        }
        else {
            return mBook.getVolume();
        }
    }
    protected String getTitleForEpisode(final String episodeIdentifier) {
        // Falls back to the book title when the episode is absent or has no title.
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        if (episodeSection != null && episodeSection.getTitle() != null) {
            return episodeSection.getTitle();
        }
        else {
            return mBook.getTitle();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // User Interface
    ///////////////////////////////////////////////////////////////////////////

    public boolean hasActiveUserInterfaceElements() {
        // Menus, media bars and an open footnote all count. A tap on the page then hides them
        // instead of showing the toolbar.
        if (isAnyMenuViewVisible()) {
            return true;
        }
        if (isAnyMediaBarVisible()) {
            return true;
        }
        if (mBookView.isFootnoteVisible()) {
            return true;
        }
        return false;
    }
    public void hideAllUserInterfaceElementsAnimated(boolean animated) {
        // Status bar, menus and media bars follow the animated flag, while the footnote is hidden
        // without animation.
        setStatusBarVisible(false, animated);
        hideAllMenuViewsAnimated(animated);
        hideAllMediaBarsAnimated(animated);
        mBookView.hideFootnoteAnimated(false);
    }

    public boolean isAnyMenuViewVisible() {
        // Only the toolbar, the settings panel and the search view count as menu views.
        // suspendOrResumeVisibleObjects pauses page objects while one of them shows.
        if (isToolbarVisible()) {
            return true;
        }
        if (isSettingsViewVisible()) {
            return true;
        }
        if (isSearchViewVisible()) {
            return true;
        }
        return false;
    }
    public void hideAllMenuViewsAnimated(boolean animated) {
        setToolbarVisible(false, animated);
        setSettingsViewVisible(false, animated);
        setSearchViewVisible(false, animated);
    }

    public boolean isAnyMediaBarVisible() {
        // Either media bar being in its shown position counts.
        if (isAudioBarVisible()) {
            return true;
        }
        if (isVideoBarVisible()) {
            return true;
        }
        return false;
    }
    public void hideAllMediaBarsAnimated(boolean animated) {
        setAudioBarVisible(false, animated);
        setVideoBarVisible(false, animated);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Contents, Thumbnails, Marks
    ///////////////////////////////////////////////////////////////////////////

    public void presentContentsView() {
        // The contents panel is reloaded and sized to the book view, then fades in over 300 ms.
        // The status bar shows while it is open, and the menus are hidden behind it.
        mContentsView.reloadContents();
        mContentsView.setFrame(mBookView.getBounds());
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mContentsView.setAlpha(1);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    public void dismissContentsViewAnimated(boolean animated) {
        // Fading out leaves the panel in the view hierarchy at alpha 0.
        // suspendOrResumeVisibleObjects then resumes page objects unless a menu is still visible.
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mContentsView.setAlpha(0);
                }
            });
        }
        else {
            mContentsView.setAlpha(0);
        }
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    public void presentThumbnailsView() {
        // Reloads the thumbnails and fades them in the same way as the contents panel.
        mThumbnailsView.reloadContents();
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mThumbnailsView.setAlpha(1);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    /**
     * Hides the thumbnails panel like dismissContentsViewAnimated does for contents, then updates
     * page objects.
     */
    public void dismissThumbnailsViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mThumbnailsView.setAlpha(0);
                }
            });
        }
        else {
            mThumbnailsView.setAlpha(0);
        }
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    public void presentMarksViewWithViewMode(final PapyrusMarksView.PapyrusMarksViewMode viewMode) {
        // The mode is set without animation before the fade-in, so the panel appears already in
        // that mode.
        mMarksView.reloadMarks();
        mMarksView.setViewMode(viewMode, false);
        mMarksView.setFrame(mBookView.getBounds());
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mMarksView.setAlpha(1);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    public void dismissMarksViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mMarksView.setAlpha(0);
                }
            });
        }
        else {
            mMarksView.setAlpha(0);
        }
        // Remembered so the marks button and the "marks" action reopen the panel in the same mode.
        mLastMarksMode = mMarksView.getViewMode();
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Memo, Share
    ///////////////////////////////////////////////////////////////////////////

    public void presentMemoViewWithHighlight(final PapyrusHighlight highlight) {
        // Builds a new memo view for the highlight, with its text as preview and the share button
        // hidden for books that cannot be shared. The content view starts below the bottom edge
        // and animates to the memo view's center over 300 ms.
        mMemoView = PapyrusMemoView.loadFromXmlWithHighlight(highlight);
        mMemoView.setDelegate(this);
        mMemoView.getPreviewView().setText(mBook.getTextInRange(highlight.getRange()));
        mMemoView.getShareButton().setHidden(!mBook.isShareable());
        mMemoView.setFrame(UIView.getBounds(getView()));
        mMemoView.setOrientation(mBook.getOrientation());
        mMemoView.setTheme(getThemeForBook());
        // x is the view width minus half the content width: a 1080 px view with 800 px of content
        // gives 1080 - 400 = 680.
        final float x = mMemoView.getBounds().width - UIView.getBounds(mMemoView.getContentView()).width / 2;
        final float y = mMemoView.getBounds().height;
        final float w = UIView.getBounds(mMemoView.getContentView()).width;
        final float h = UIView.getBounds(mMemoView.getContentView()).height;
        UIView.setFrame(mMemoView.getContentView(), new Rect(x, y, w, h));
        getView().addView(mMemoView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                UIView.setCenter(mMemoView.getContentView(), mMemoView.getCenter());
            }
        });
        // An empty note opens the keyboard at once, since there is nothing to read yet.
        if (highlight.getNoteText().length() == 0) {
            mMemoView.becomeFirstResponder();
        }
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    public void dismissMemoViewAnimated(boolean animated) {
        // Slides the content view back below the bottom edge, keeping its current x. The memo view
        // is removed and the field cleared only when the animation ends, or at once without
        // animation.
        final float x = UIView.getFrame(mMemoView.getContentView()).x;
        final float y = mMemoView.getBounds().height;
        final float w = UIView.getBounds(mMemoView.getContentView()).width;
        final float h = UIView.getBounds(mMemoView.getContentView()).height;
        mMemoView.resignFirstResponder();
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    UIView.setFrame(mMemoView.mContentView, new Rect(x, y, w, h));
                }
            }, new RunBlock() {
                @Override
                public void run(Object param) {
                    mMemoView.removeFromSuperview();
                    mMemoView = null;
                }
            });
        }
        else {
            mMemoView.removeFromSuperview();
            mMemoView = null;
        }
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    /**
     * Builds a new share view for the text and fades it in over the controller's view.
     */
    public void presentShareViewWithText(String shareingText) {
        mShareView = PapyrusShareView.loadFromXmlWithText(shareingText);
        mShareView.setDelegate(this);
        mShareView.setFrame(UIView.getBounds(getView()));
        mShareView.setAlpha(0);
        mShareView.setTheme(getThemeForBook());
        getView().addView(mShareView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mShareView.setAlpha(1);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    /**
     * Also cancels any text selection that the share came from, then updates page objects.
     */
    public void dismissShareViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mShareView.setAlpha(0);
                }
            }, new RunBlock() {
                @Override
                public void run(Object param) {
                    mShareView.removeFromSuperview();
                    mShareView = null;
                }
            });
        }
        else {
            mShareView.removeFromSuperview();
            mShareView = null;
        }
        mBookView.cancelSelection();
        suspendOrResumeVisibleObjects();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Popup
    ///////////////////////////////////////////////////////////////////////////

    public void presentPopupView(final PapyrusBookPopupView popupView) {
        // Popups cover the root view, not the controller's view. activate runs only after the 300
        // ms fade-in completes. mPopupView is set at once, so rotation, theme changes and back
        // handling already see the popup during the fade.
        popupView.setFrame(getRootView().getBounds());
        popupView.setDelegate(this);
        popupView.setAlpha(0);
        popupView.setOrientation(mBook.getOrientation());
        popupView.setTheme(getThemeForBook());
        getRootView().addView(popupView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                popupView.setAlpha(1);
            }
        }, new RunBlock() {
            @Override
            public void run(Object param) {
                popupView.activate();
            }
        });
        mPopupView = popupView;
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    public void dismissPopupViewAnimated(boolean animated) {
        // Kept in a local variable because mPopupView is cleared before the completion block runs.
        final PapyrusBookPopupView popupView = mPopupView;
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    popupView.setAlpha(0);
                }
            }, new RunBlock() {
                @Override
                public void run(Object param) {
                    popupView.deactivate();
                    popupView.removeFromSuperview();
                }
            });
        }
        else {
            popupView.removeFromSuperview();
        }
        mPopupView = null;
        setStatusBarVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Blind Control
    ///////////////////////////////////////////////////////////////////////////

    public void enableBlindControl() {
        // Adds a full-size overlay over the root view; it delivers swipes and taps through the
        // blindControlDid callbacks.
        PapyrusBlindControlView blindControlView = new PapyrusBlindControlView(this, getRootView().getFrame());
        // flexible width and flexible height
        blindControlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        blindControlView.setDelegate(this);
        getRootView().addView(blindControlView);
        mBlindControlView = blindControlView;
    }
    public void disableBlindControl() {
        // Expects enableBlindControl to have run, since the field is null otherwise.
        mBlindControlView.removeFromSuperview();
        mBlindControlView.setDelegate(null);
        mBlindControlView = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Bookmark
    ///////////////////////////////////////////////////////////////////////////

    public void fixBookmarkVisibleAnimated(boolean animated) {
        // Shows the bookmark ribbon exactly when one of the shown pages has a bookmark.
        final boolean bookmarkVisible = hasBookmarkInVisiblePages();
        mBookView.setBookmarkVisible(bookmarkVisible, animated);
    }
    /**
     * If either shown page has a bookmark, all bookmarks on the shown pages are removed. Otherwise
     * the first shown page is bookmarked at its start location, and the delegate is told so it can
     * save the mark.
     */
    public void toggleCurrentPageBookmark() {
        if (hasBookmarkInVisiblePages()) {
            removeBookmarksInVisiblePages();
            mBookView.setBookmarkVisible(false, true);
        }
        else {
            final int firstPageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
            final long location = mBook.getLocationOfPageAtIndex(firstPageIndex);
            PapyrusBookmark bookmark = mBook.getBookmarkAtLocation(location);
            mBook.setBookmarkAtLocation(location);
            mBookView.setBookmarkVisible(true, true);
            mDelegate.bookViewControllerDidSaveMark(this, bookmark);
        }
    }
    /**
     * Checks the first shown page, and in a two-sided book also the page after it.
     */
    protected boolean hasBookmarkInVisiblePages() {
        final int firstPageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
        if (mBook.hasBookmarkInPageAtIndex(firstPageIndex)) {
            return true;
        }
        if (!mBook.isTwoSided()) {
            return false;
        }
        if (mBook.hasBookmarkInPageAtIndex(firstPageIndex + 1)) {
            return true;
        }
        return false;
    }
    /**
     * Removes bookmarks from the first shown page and, in two-sided books, from the next page when
     * that page exists.
     */
    protected void removeBookmarksInVisiblePages() {
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
        mBook.removeBookmarksInPageAtIndex(pageIndex);
        if (!mBook.isTwoSided()) {
            return;
        }
        pageIndex++;
        if (pageIndex < mBook.getNumberOfPages()) {
            mBook.removeBookmarksInPageAtIndex(pageIndex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Views
    ///////////////////////////////////////////////////////////////////////////

    protected void setStatusBarVisible(boolean statusBarVisible, boolean animated) {
        // Turns the base class's hidden flag into a visible flag.
        setStatusBarHidden(!statusBarVisible, animated);
    }
    protected boolean isStatusBarVisible() {
        return !isStatusBarHidden();
    }

    public void setAudioBarVisible(boolean audioBarVisible, boolean animated) {
        setVisibleForMediaBar(audioBarVisible, mAudioBar, animated);
    }
    public boolean isAudioBarVisible() {
        return isMediaBarVisible(mAudioBar);
    }

    public void setVideoBarVisible(boolean videoBarVisible, boolean animated) {
        setVisibleForMediaBar(videoBarVisible, mVideoBar, animated);
    }
    public boolean isVideoBarVisible() {
        return isMediaBarVisible(mVideoBar);
    }

    /**
     * Shows or hides a media bar by sliding it: shown means y 0, hidden means moved up by its own
     * height. A 120 px bar goes to y 0 when shown and to -120 when hidden. Before showing, the bar
     * is reset to its hidden slot at full alpha, so it slides down from above even if it had been
     * parked under the title bar.
     */
    public void setVisibleForMediaBar(boolean visible, final PapyrusBookViewMediaBar mediaBar, boolean animated) {
        if (isMediaBarVisible(mediaBar) == visible) {
            return;
        }

        final float x = mediaBar.getFrame().x;
        final float y = (visible ? 0 : -mediaBar.getBounds().height);
        final float w = mediaBar.getBounds().width;
        final float h = mediaBar.getBounds().height;
        if (visible) {
            putMediaBarBackInPlace(mediaBar);
        }
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mediaBar.setFrame(new Rect(x, y, w, h));
                }
            });
        }
        else {
            mediaBar.setFrame(new Rect(x, y, w, h));
        }
        if (visible) {
            mVisibleMediaBar = mediaBar;
        }
    }
    public boolean isMediaBarVisible(final PapyrusBookViewMediaBar mediaBar) {
        // All three conditions are needed. A bar parked under the title bar has a non-zero y, so
        // it counts as hidden.
        return (!mediaBar.isHidden()) && (mediaBar.getParent() != null) && (mediaBar.getFrame().y == 0);
    }

    /**
     * Fades the title bar, the toolbar, its page info and the points and exam bars together as one
     * menu. When showing, the recorded media bar is first parked below the title bar at alpha 0
     * and then faded in with them. The fade is skipped when the toolbar already matches, but page
     * objects are suspended or resumed in every case.
     */
    public void setToolbarVisible(boolean toolbarVisible, boolean animated) {
        final boolean visible = toolbarVisible;
        if (isToolbarVisible() != visible) {
            if (mVisibleMediaBar != null && toolbarVisible) {
                attachMediaBarToTitleBar(mVisibleMediaBar);
            }
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    @Override
                    public void run() {
                        mTitleBar.setAlpha(visible ? 1 : 0);
                        mToolbar.setAlpha(visible ? 1 : 0);
                        UIView.setAlpha(mToolbar.getPageInfoView(), visible ? 1 : 0);
                        mPointsBar.setAlpha(visible ? 1 : 0);
                        mExamBar.setAlpha(visible ? 1 : 0);
                        if (mVisibleMediaBar != null) {
                            mVisibleMediaBar.setAlpha(visible ? 1 : 0);
                        }
                    }
                });
            }
            else {
                mTitleBar.setAlpha(visible ? 1 : 0);
                mToolbar.setAlpha(visible ? 1 : 0);
                UIView.setAlpha(mToolbar.getPageInfoView(), visible ? 1 : 0);
                mPointsBar.setAlpha(visible ? 1 : 0);
                mExamBar.setAlpha(visible ? 1 : 0);
                if (mVisibleMediaBar != null) {
                    mVisibleMediaBar.setAlpha(visible ? 1 : 0);
                }
            }
        }
        suspendOrResumeVisibleObjects();
    }
    protected boolean isToolbarVisible() {
        // Only full alpha counts, so a toolbar in the middle of a fade reads as hidden.
        return mToolbar.getAlpha() == 1;
    }

    /**
     * Shows or hides the settings panel together with the toolbar's page info. On non-tablets,
     * opening it also fades out the title bar, and closing leaves the title bar as it is.
     */
    public void setSettingsViewVisible(boolean settingsViewVisible, boolean animated) {
        final boolean visible = settingsViewVisible;
        if (isSettingsViewVisible() != visible) {
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    @Override
                    public void run() {
                        mSettingsView.setAlpha(visible ? 1 : 0);
                        UIView.setAlpha(mToolbar.getPageInfoView(), visible ? 1 : 0);
                    }
                });
            }
            else {
                mSettingsView.setAlpha(visible ? 1 : 0);
                UIView.setAlpha(mToolbar.getPageInfoView(), visible ? 1 : 0);
            }
            if (!BaseKit.isTablet()) {
                if (visible) {
                    if (animated) {
                        BKAnimator.animateWithDuration(300L, new Runnable() {
                            @Override
                            public void run() {
                                mTitleBar.setAlpha(0);
                            }
                        });
                    }
                    else {
                        mTitleBar.setAlpha(0);
                    }
                }
            }
        }
    }
    public boolean isSettingsViewVisible() {
        return mSettingsView.getAlpha() == 1;
    }



    /**
     * When animating, the view is unhidden first so the fade can be seen, and its hidden flag is
     * set again when the fade ends; showing takes 500 ms and hiding 300 ms. Closing on a
     * non-tablet hides every UI element and drops the keyboard. Opening with an empty keyword
     * focuses the search field.
     */
    public void setSearchViewVisible(final boolean visible, boolean animated) {
        if (this.isSearchViewVisible() != visible) {
            if (animated) {
                mSearchView.setHidden(!visible);
                BKAnimator.animateWithDuration(visible ? 500L : 300L, new Runnable() {
                    @Override
                    public void run() {
                        mSearchView.setAlpha(visible ? 1.0f : 0.0f);
                    }
                }, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        mSearchView.setHidden(!visible);
                    }
                });
            } else {
                mSearchView.setAlpha(visible ? 1.0f : 0.0f);
                mSearchView.setHidden(!visible);
            }

            if (!visible) {
                if (!BaseKit.isTablet()) {
                    this.hideAllUserInterfaceElementsAnimated(false);
                }
                mSearchView.resignFirstResponder();
            }

            if (!visible) {
                if (mSearchView.getSearchBar().getKeywordField().isInEditMode()) {
                    mSearchView.getSearchBar().getKeywordField();
                }
            } else {
                String keyword = mSearchView.getSearchBar().getKeyword();
                if (keyword == null || keyword.length() == 0) {
                    mSearchView.becomeFirstResponder();
                }
            }
        }
    }

    public boolean isSearchViewVisible() {
        return mSearchView.getAlpha() == 1.0f;
    }

    /**
     * When shown, the thumbnails are set to the book view's current page, which is a relative
     * index, and then reloaded.
     */
    public void setThumbnailsViewVisible(final boolean visible, boolean animated) {
        if (this.isThumbnailsViewVisible() != visible) {
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    @Override
                    public void run() {
                        mThumbnailsView.setAlpha(visible ? 1.0f : 0.0f);
                    }
                });
            } else {
                mThumbnailsView.setAlpha(visible ? 1.0f : 0.0f);
            }

            if (visible) {
                mThumbnailsView.setCurrentPage(mBookView.getCurrentPage());
                mThumbnailsView.reloadContents();
            }
        }
    }

    public boolean isThumbnailsViewVisible() {
        return mThumbnailsView.getAlpha() == 1.0f;
    }

    /**
     * Dispatches an action name fired by page content. The dispatcher is stored first because
     * several branches and later popups take the owning page view from it. Each built-in name
     * returns at the end of its branch. Any other name goes to the delegate, with the book's
     * identifier filled in as "item" when none is given.
     */
    protected void performAction(String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        mActionDispatcher = actionDispatcher;

        if (action.equals("link")) {
            // The dispatcher's view is cast to a page view. The link, play, record, present,
            // balloon and sbml-show branches depend on that cast.
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            Uri URL = actionParams.URLForProperty("url");
            if (URL != null) {
                openURLAtPageView(URL, pageView);
            }
            return;
        }

        if (action.equals("page-turn")) {
            // A "page-turn" action moves on only when the user has turned on auto page turn.
            boolean autoPageTurn = PapyrusBookSettings.getSharedSettings().isAutoPageTurn();
            if (autoPageTurn) {
                moveToNextPage();
            }
            return;
        }

        if (action.equals("exam")) {
            String section = actionParams.valueForProperty("section", null);
            if (section != null) {
                // Asks before starting an exam, with a different message when another exam is
                // already running. The tag-1008 answer in didClickButtonAtIndex starts the section
                // stored in mSectionToPrompt, or just clears it.
                String message = BKResources.getLocalizedString(R.string.msg_exam_001, "시험을 시작하시겠습니까?");
                if (mExamSection != null) {
                    message = BKResources.getLocalizedString(R.string.msg_exam_004, "이미 진행 중인 시험이 있습니다.");
                }
                this.promptMessageWithNumber(
                        1008,
                        BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                        message,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_ok, "확인"),
                        null
                );
                mSectionToPrompt = section;
            }
            return;
        }

        if (action.equals("score")) {
            String section = actionParams.valueForProperty("section", null);
            if (section != null) {
                // For the exam now running on this section, scoring needs confirmation through tag
                // 1010, which scores and stops the exam. For any other section, an earlier score
                // is shown if there is one; otherwise an alert says that no exam is running.
                boolean isExamRunning = (mExamSection != null && mExamSection.getIdentifier().equals(section));
                if (isExamRunning) {
                    String message = BKResources.getLocalizedString(R.string.msg_exam_005, "시험을 종료하고 채점을 하시겠습니까?");
                    this.promptMessageWithNumber(
                            1010,
                            BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                            message,
                            BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                            BKResources.getLocalizedString(R.string.label_ok, "확인"),
                            null
                    );
                } else {
                    boolean scored = isScoredExamForIdentifier(section);
                    if (scored) {
                        showExamScoreForIdentifier(section);
                    } else {
                        String message = BKResources.getLocalizedString(R.string.msg_exam_007, "진행 중인 시험이 아닙니다.");
                        this.alertMessage(message);
                    }
                }
            }
            return;
        }

        if (action.equals("answer")) {
            // An object check and a group check can both run in one action. Each one shows the
            // matching right or wrong message if the action supplies it.
            String object = actionParams.valueForProperty("object");
            if (object != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(object);

                // An object that is not an input control, or is not found, counts as right.
                boolean right = true;
                if (objectView instanceof PapyrusInputControl) {
                    PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                    inputControl.setAnswerVisible(true);
                    right = !inputControl.isWrongAnswer();
                }

                if (right) {
                    String message = actionParams.valueForProperty("message-when-right");
                    if (message != null) {
                        this.alertMessage(message);
                    }
                } else {
                    String message = actionParams.valueForProperty("message-when-wrong");
                    if (message != null) {
                        this.alertMessage(message);
                    }
                }
            }

            String group = actionParams.valueForProperty("group");
            if (group != null) {
                ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);

                // The group counts as wrong if any of its input controls is wrong. Every input
                // control in it reveals its answer.
                boolean right = true;
                for (PapyrusObjectView objectView : objectViews) {
                    if (objectView instanceof PapyrusInputControl) {
                        PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
                        inputControl.setAnswerVisible(true);
                        if (inputControl.isWrongAnswer()) {
                            right = false;
                        }
                    }
                }

                if (right) {
                    String message = actionParams.valueForProperty("message-when-right");
                    if (message != null) {
                        this.alertMessage(message);
                    }
                } else {
                    String message = actionParams.valueForProperty("message-when-wrong");
                    if (message != null) {
                        this.alertMessage(message);
                    }
                }
            }
            return;
        }

        if (action.equals("reset")) {
            // Resets the view's state and deletes the stored input mark. An object identifier
            // takes priority, and the group is used only when no object is given.
            String object = actionParams.valueForProperty("object");
            if (object != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(object);
                if (objectView != null) {
                    objectView.resetStateParams();
                }

                PapyrusInputMark inputMark = mBook.getInputMarkForIdentifier(object);
                if (inputMark != null) {
                    mBook.removeMark(inputMark);
                }
                return;
            }

            String group = actionParams.valueForProperty("group");
            if (group != null) {
                ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
                for (PapyrusObjectView objectView : objectViews) {
                    objectView.resetStateParams();
                }

                PapyrusInputMark inputMark = mBook.getInputMarkForIdentifier(group);
                if (inputMark != null) {
                    mBook.removeMark(inputMark);
                }
                return;
            }
            return;
        }

        if (action.equals("clip")) {
            String section = actionParams.valueForProperty("section");
            if (section != null) {
                // An existing clip is removed only when "toggle" is true; otherwise the user is
                // told it is already clipped. Visible objects are updated after a change so clip
                // buttons show the new state.
                PapyrusClipMark clipMark = mBook.getClipMarkForIdentifier(section);
                if (clipMark != null) {
                    // 스크랩 해제
                    if (actionParams.boolValueForProperty("toggle", false)) {
                        mBook.removeMark(clipMark);

                        this.updateVisibleObjects();
                        this.showMessage(BKResources.getLocalizedString(R.string.msg_book_015, "스크랩이 제거되었습니다."));

                    } else {
                        this.showMessage(BKResources.getLocalizedString(R.string.msg_book_016, "이미 스크랩된 내용입니다."));
                    }
                } else {
                    mBook.clipSectionForIdentifier(section);

                    this.updateVisibleObjects();
                    this.showMessage(BKResources.getLocalizedString(R.string.msg_book_014, "해당 내용이 스크랩되었습니다."));
                }
            }
            return;
        }

        if (action.equals("play")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();

            // Media defaults to audio. The "popup" target opens a player popup on the owning page,
            // and any other target uses the bottom media bar.
            String media = actionParams.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                String target = actionParams.valueForProperty("target");
                if (target != null && target.equals("popup")) {
                    this.playAudioWithPopupViewForOwnerWithParams(pageView, actionParams);
                } else {
                    this.playAudioWithParams(actionParams);
                }
            } else if (media.equals("video")) {
                String target = actionParams.valueForProperty("target");
                if (target != null && target.equals("popup")) {
                    this.playVideoWithPopupViewForOwnerWithParams(pageView, actionParams);
                } else {
                    this.playVideoWithParams(actionParams);
                }
            }
            return;
        }

        if (action.equals("record")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();

            String media = actionParams.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                String target = actionParams.valueForProperty("target");
                if (target != null && target.equals("popup")) {
                    this.recordAudioWithPopupViewForOwnerWithParams(pageView, actionParams);
                } else {
                    this.recordAudioWithParams(actionParams);
                }
            } else if (media.equals("video")) {
                String target = actionParams.valueForProperty("target");
                if (target != null && target.equals("popup")) {
                    this.recordVideoWithPopupViewForOwnerWithParams(pageView, actionParams);
                } else {
                    this.recordVideoWithParams(actionParams);
                }
            }
            return;
        }

        if (action.equals("sync")) {
            // Only audio sync is handled; other media values do nothing.
            if (actionParams.valueForProperty("media", "audio").equals("audio")) {
                this.syncAudioWithParams(actionParams);
            }
            return;
        }

        if (action.equals("present")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();

            if (actionParams.valueForProperty("media", "sbml").equals("sbml")) {
                String target = actionParams.valueForProperty("target");
                if (target != null && target.equals("popup")) {
                    this.presentSbmlPopupViewForOwnerWithParams(pageView, actionParams);
                }
            }
            return;
        }

        if (action.equals("pick")) {
            if (actionParams.valueForProperty("media", "image").equals("image")) {
                // do nothing...
            }
            return;
        }

        if (action.equals("save")) {
            if (actionParams.valueForProperty("media", "image").equals("image")) {
                this.saveImageWithParams(actionParams);
            }
            return;
        }

        if (action.equals("contents")) {
            this.presentContentsView();
            return;
        }

        if (action.equals("marks")) {
            this.presentMarksViewWithViewMode(mLastMarksMode);
            return;
        }

        if (action.equals("balloon")) {
            this.showBalloonWithParams(actionParams, (PapyrusPageView)mActionDispatcher.getView());
            return;
        }

        if (action.equals("toggle")) {
            String targetObject = actionParams.valueForProperty("object");
            if (targetObject != null) {
                // Toggles one input control, or with no object, every input control in the group.
                // Other view types are left alone.
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(targetObject);
                if (objectView instanceof PapyrusInputControl) {
                    PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                    inputControl.toggleState();
                }
            } else {
                String targetGroup = actionParams.valueForProperty("group");
                if (targetGroup != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(targetGroup);
                    for (PapyrusObjectView objectView : objectViews) {
                        if (objectView instanceof PapyrusInputControl) {
                            PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                            inputControl.toggleState();
                        }
                    }
                }
            }
            return;
        }

        if (action.equals("property")) {
            String objectIdentifier = actionParams.valueForProperty("object");
            if (objectIdentifier != null) {
                // The properties map goes to the object as read from the params. An unknown object
                // identifier changes nothing.
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(objectIdentifier);
                HashMap<String, Object> properties = actionParams.paramsForProperty("properties");

                if (objectView != null) {
                    objectView.setProperties(properties);
                }
            } else {
                String groupIdentifier = actionParams.valueForProperty("group");
                if (groupIdentifier != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupIdentifier);
                    HashMap<String, Object> properties = actionParams.paramsForProperty("properties");

                    for (PapyrusObjectView objectView : objectViews) {
                        objectView.setProperties(properties);
                    }
                }
            }
            return;
        }

        if (action.equals("show")) {
            String targetObject = actionParams.valueForProperty("object");
            if (targetObject != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(targetObject);
                if (objectView != null) {
                    // With "toggle", a shown object is hidden. Otherwise, or when it is already
                    // hidden, it is shown.
                    boolean toggle = actionParams.boolValueForProperty("toggle", false);
                    if (toggle && (objectView.isHidden() == false)) {
                        objectView.setHidden(true);
                    } else {
                        objectView.setHidden(false);
                    }
                }
            } else {
                String targetGroup = actionParams.valueForProperty("group");
                if (targetGroup != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(targetGroup);
                    for (PapyrusObjectView objectView : objectViews) {
                        boolean toggle = actionParams.boolValueForProperty("toggle", false);
                        if (toggle && (objectView.isHidden() == false)) {
                            objectView.setHidden(true);
                        } else {
                            objectView.setHidden(false);
                        }
                    }
                } else {
                    // With neither object nor group, an sbml popup can be shown. Its "sbml" value
                    // becomes the "section" when no section is given.
                    if (actionParams.valueForProperty("type", "__UNKNOWN__").equals("sbml")) {
                        PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();

                        String target = actionParams.valueForProperty("target");
                        if (target != null && target.equals("popup")) {
                            String sbml = actionParams.valueForProperty("sbml");
                            if (sbml != null && actionParams.valueForProperty("section") == null) {
                                actionParams.setValueForProperty("section", sbml);
                            }

                            this.presentSbmlPopupViewForOwnerWithParams(pageView, actionParams);
                        }
                    }
                }
            }
            return;
        }

        if (action.equals("hide")) {
            String targetObject = actionParams.valueForProperty("object");
            if (targetObject != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(targetObject);
                if (objectView != null) {
                    objectView.setHidden(true);
                }
            } else {
                String targetGroup = actionParams.valueForProperty("group");
                if (targetGroup != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(targetGroup);
                    for (PapyrusObjectView objectView : objectViews) {
                        objectView.setHidden(true);
                    }
                }
            }
            return;
        }

        if (action.equals("purchase")) {
            // Asks the delegate to buy the named item, or this book when no item is given.
            String item = actionParams.valueForProperty("item", mBook.getIdentifier());
            mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, item);
            return;
        }

        if (action.equals("share")) {
            // Maps the action's service key to a display name, which becomes the title of the
            // share chooser. Unknown keys or a missing message do nothing.
            HashMap<String, String> mapping = new HashMap<String, String>() {
                {
                    this.put("facebook", "Facebook");
                    this.put("twitter", "Twitter");
                    this.put("kakaotalk", "KakaoTalk");
                    this.put("kakaostory", "KakaoStory");
                    this.put("line", "Line");
                    this.put("mail", "Mail");
                }
            };
            String service = mapping.get(actionParams.valueForProperty("service"));
            String message = actionParams.valueForProperty("message");

            if (service != null && message != null) {
                shareTextViaService(message, service);
            }
            return;
        }

        if (action.equals("alert")) {
            String message = actionParams.valueForProperty("message");
            if (message != null) {
                this.alertMessage(message);
            }
            return;
        }

        if (action.equals("toast")) {
            String message = actionParams.valueForProperty("message");
            if (message != null) {
                this.showMessage(message);
            }
            return;
        }

        // Changes the caller's params in place so the delegate always sees an item.
        if (actionParams.valueForProperty("item") == null) {
            actionParams.setValueForProperty("item", mBook.getIdentifier());
        }
        mDelegate.bookViewControllerDidFireAction(this, action, actionParams);
    }

    /**
     * Runs an action described by a plain dictionary as if it had been fired on the current page:
     * the dispatcher's view is the current page view, and its rect is empty. Dictionaries without
     * an "action" string are ignored.
     */
    public void performActionForDataDict(HashMap<String, Object> dictionary) {
        String action = NSDictionary.getStringForKey(dictionary, "action");
        if (action != null) {
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(dictionary);
            PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
            actionDispatcher.setView(mBookView.getPageViewAtIndex(mBookView.getCurrentPage()));
            actionDispatcher.setRect(new Rect(0, 0, 0, 0));
            this.performAction(action, actionDispatcher, actionParams);
        }
    }


    /**
     * Reads the theme name from the shared book settings rather than from the book.
     */
    protected String getThemeForBook() {
        return PapyrusBookSettings.getSharedSettings().getTheme();
    }

    protected float getFontScaleForBook() {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    protected float getAudioRateForBook() {
        return PapyrusBookSettings.getSharedSettings().getAudioRate();
    }

    /**
     * Brightness 1 gives alpha 0, brightness 0 gives 0.5, and 0.4 gives (1 - 0.4) * 0.5 = 0.3. For
     * brightness in 0 to 1, the mask covers the page at most half opaque.
     */
    protected float getAlphaForBrightnessMask() {
        float brightness = PapyrusBookSettings.getSharedSettings().getBrightness();
        return (1.0f - brightness) * 0.5f;
    }

    protected boolean isRotateLocked() {
        return PapyrusBookSettings.getSharedSettings().isRotateLocked();
    }

    protected boolean isBlindMode() {
        return PapyrusBookSettings.getSharedSettings().isBlindMode();
    }

    /**
     * Matches theme names case-sensitively; any other name gives WHITE.
     */
    protected PapyrusBookView.PapyrusBookViewTheme getThemeForBookView() {
        String theme = this.getThemeForBook();
        if (theme.equals("White")) {
            return PapyrusBookView.PapyrusBookViewTheme.WHITE;
        } else if (theme.equals("Sepia")) {
            return PapyrusBookView.PapyrusBookViewTheme.SEPIA;
        } else if (theme.equals("Gray")) {
            return PapyrusBookView.PapyrusBookViewTheme.GRAY;
        } else if (theme.equals("Paper")) {
            return PapyrusBookView.PapyrusBookViewTheme.PAPER;
        } else if (theme.equals("Night")) {
            return PapyrusBookView.PapyrusBookViewTheme.NIGHT;
        } else if (theme.equals("Comic")) {
            return PapyrusBookView.PapyrusBookViewTheme.COMIC;
        }

        return PapyrusBookView.PapyrusBookViewTheme.WHITE;
    }

    /**
     * A turn effect set by the book overrides the user's choice. Names match ignoring case, and
     * unknown names give SCROLL.
     */
    protected BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
        String turnEffect = PapyrusBookSettings.getSharedSettings().getTurnEffect();
        if (mBook.getTurnEffect() != null) {
            turnEffect = mBook.getTurnEffect();
        }

        if (NSString.isEqualToStringIgnoreCase(turnEffect, "Slide")) {
            return BKBookView.BKPageTurnEffect.SLIDE;
        } else if (NSString.isEqualToStringIgnoreCase(turnEffect, "Curl")) {
            return BKBookView.BKPageTurnEffect.CURL;
        } else if (NSString.isEqualToStringIgnoreCase(turnEffect, "Dissolve")) {
            return BKBookView.BKPageTurnEffect.DISSOLVE;
        } else if (NSString.isEqualToStringIgnoreCase(turnEffect, "None")) {
            return BKBookView.BKPageTurnEffect.NONE;
        } else if (NSString.isEqualToStringIgnoreCase(turnEffect, "Scroll")) {
            return BKBookView.BKPageTurnEffect.SCROLL;
        }

        return BKBookView.BKPageTurnEffect.SCROLL;
    }

    /**
     * Read from the app-wide settings path BookView/BookmarkAnimation; a missing or unknown value
     * gives NONE.
     */
    public PapyrusBookView.PapyrusBookmarkAnimation getBookmarkAnimation() {
        String bookmarkAnimation = PapyrusSettings.getSharedSettings().getStringAtPath("BookView/BookmarkAnimation");
        if (bookmarkAnimation != null) {
            if (bookmarkAnimation.equals("Sliding")) {
                return PapyrusBookView.PapyrusBookmarkAnimation.SLIDING;
            } else if (bookmarkAnimation.equals("Dissolve")) {
                return PapyrusBookView.PapyrusBookmarkAnimation.DISSOLVE;
            }
        }
        return PapyrusBookView.PapyrusBookmarkAnimation.NONE;
    }



    /**
     * Parks a media bar just below the title bar at alpha 0, so it can fade in with the toolbar.
     * Its y is then non-zero, so isMediaBarVisible reports it as hidden.
     */
    protected void attachMediaBarToTitleBar(PapyrusBookViewMediaBar mediaBar) {
        mediaBar.setFrame(new Rect(mediaBar.getFrame().x, mTitleBar.getBounds().height, mediaBar.getBounds().width, mediaBar.getBounds().height));
        mediaBar.setAlpha(0);
    }

    /**
     * Returns the bar to its hidden slot above the top edge at full alpha, ready to slide down.
     */
    protected void putMediaBarBackInPlace(PapyrusBookViewMediaBar mediaBar) {
        mediaBar.setFrame(new Rect(mediaBar.getFrame().x, -mediaBar.getBounds().height, mediaBar.getBounds().width, mediaBar.getBounds().height));
        mediaBar.setAlpha(1);
    }

    /**
     * Takes a book-view page index. In two-sided mode the page after it is redrawn too, when that
     * page exists.
     */
    protected void redrawVisibleContentViewAtPageIndex(int pageIndex) {
        PapyrusPageView contentView = mBookView.getPageViewAtIndex(pageIndex);
        if (contentView != null) contentView.redrawContent();
        if (mBookView.isTwoSided() && pageIndex + 1 < mBook.getNumberOfPages()) {
            contentView = mBookView.getPageViewAtIndex(pageIndex + 1);
            if (contentView != null) contentView.redrawContent();
        }
    }

    /**
     * A location equal to the top of the stack is ignored, so repeated jumps from one place leave
     * a single entry.
     */
    protected void pushLocationToHistory(long location) {
        if (mLocationHistory.size() > 0) {
            Long last = (Long) NSArray.getLastObject(mLocationHistory);
            // The Long is unboxed for the comparison with the primitive location.
            if (last == location) return;
        }
        mLocationHistory.add(location);
        updateHistoryBackButton();
    }

    protected boolean canGoBackWithHistory() {
        return (mLocationHistory.size() > 0);
    }

    /**
     * Pops the top location and shows it without pushing the current one. The back button is
     * enabled only while history is non-empty, and this method relies on that.
     */
    protected void goBackWithHistory() {
        Long location = (Long) NSArray.getLastObject(mLocationHistory);
        NSArray.removeLastObject(mLocationHistory);
        setLocation(location.longValue(), false);
        updateHistoryBackButton();
    }

    /**
     * Absolute page of the top history entry, or NotFound when history is empty.
     */
    protected int getBackPageInHistory() {
        if (mLocationHistory.size() == 0) return BaseKit.NotFound;
        Long location = (Long) NSArray.getLastObject(mLocationHistory);
        return mBook.getPageIndexForLocation(location.longValue());
    }

    protected void updateHistoryBackButton() {
        mToolbar.getHistoryBackButton().setEnabled(canGoBackWithHistory());
    }

    protected boolean canMoveToPrevContents() {
        return (getLocationForPrevContents() != BaseKit.NotFound);
    }

    /**
     * Records the current location before jumping, so history back returns here.
     */
    protected void moveToPrevContents() {
        long location = getLocationForPrevContents();
        if (location != BaseKit.NotFound) {
            pushLocationToHistory(mLastLocation);
            setLocation(location, false);
        }
    }

    /**
     * Walks the table of contents from last to first for the nearest section starting before the
     * episode's recent location. If that section lies outside the current episode, NotFound is
     * returned without searching further.
     */
    protected long getLocationForPrevContents() {
        PapyrusEpisodeSection episodeSection = null;
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        // Uses the recent location saved for the episode, which bookViewDidMoveToPageAtIndex keeps
        // up to date, rather than the view's page.
        long locationForEpisode = mBook.getRecentLocationForEpisode(mEpisode);
        for (int i = mBook.getNumberOfTocSections(); i >0; --i) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i - 1);
            if (tocSection.getLocation() < locationForEpisode) {
                if (episodeSection != null) {
                    if (episodeSection.containsLocation(tocSection.getLocation()) == false) {
                        return BaseKit.NotFound;
                    }
                }

                return tocSection.getLocation();
            }
        }

        return BaseKit.NotFound;
    }

    protected boolean canMoveToNextContents() {
        return (getLocationForNextContents() != BaseKit.NotFound);
    }

    /**
     * Like moveToPrevContents, records the current location before jumping.
     */
    protected void moveToNextContents() {
        long location = getLocationForNextContents();
        if (location != BaseKit.NotFound) {
            pushLocationToHistory(mLastLocation);
            setLocation(location, false);
        }
    }

    /**
     * Walks forward for the first section starting after the recent location. It gives NotFound if
     * that section is outside the episode, or if it starts on the page already shown.
     */
    protected long getLocationForNextContents() {
        PapyrusEpisodeSection episodeSection = null;
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        long locationForEpisode = mBook.getRecentLocationForEpisode(mEpisode);
        int currentPage = mBookView.getCurrentPage() + mBookView.getFirstPage();
        for (int i = 0; i < mBook.getNumberOfTocSections(); ++i) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);
            if (tocSection.getLocation() > locationForEpisode) {
                if (episodeSection != null) {
                    if (episodeSection.containsLocation(tocSection.getLocation()) == false) {
                        return BaseKit.NotFound;
                    }
                }

                int pageIndex = mBook.getPageIndexForLocation(tocSection.getLocation());
                // A section starting on the current page would not move anything, so it counts as
                // none.
                return (pageIndex != currentPage) ? tocSection.getLocation() : BaseKit.NotFound;
            }
        }

        return BaseKit.NotFound;
    }

    protected void updateContentsButtons() {
        mToolbar.getPrevContentsButton().setEnabled(canMoveToPrevContents());
        mToolbar.getNextContentsButton().setEnabled(canMoveToNextContents());
    }

    /**
     * Returns false for NotFound; for a preview book, that case also offers the full edition
     * through prompt 1004. Accepting that prompt stops time points and asks the delegate to buy
     * this book. Any other location is pushed to history and shown.
     */
    protected boolean jumpToLocation(long location, boolean animated) {
        if (location == BaseKit.NotFound) {
            if (mBook.getType().equals("preview")) {
                String message = BKResources.getLocalizedString(R.string.msg_book_004, "정식판을 구매하시겠습니까?");
                promptMessageWithNumber(1004,
                        BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                        BKResources.getLocalizedString(R.string.label_no, "아니오"),
                        BKResources.getLocalizedString(R.string.label_purchase, "구매하기"),
                        null);
            }

            return false;
        }

        pushLocationToHistory(mLastLocation);
        setLocation(location, animated);
        return true;
    }

    /**
     * Converts the location to a book-view index and, in two-sided books, rounds it down to the
     * spread's left page before comparing. Example: first page 0 and a location on page 7 give 7 -
     * 1 = 6, which matches a current page of 6.
     */
    protected boolean isLocationVisible(long location) {
        int page = mBook.getPageIndexForLocation(location) - (int)mPageRange.location;
        if (mBook.isTwoSided()) page -= (page % 2);
        return (page == mBookView.getCurrentPage());
    }

    /**
     * Activates or resumes the objects on the recorded page, and on the next page in two-sided
     * books, then refreshes their status.
     */
    protected void activateVisibleObjects() {
        activateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            activateObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void suspendVisibleObjects() {
        suspendObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            suspendObjectsInPage(mLastPageIndex + 1);
        }

    }
    protected void resumeVisibleObjects() {
        resumeObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            resumeObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void shuffleRandomObjects(){
        shuffleRandomObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            shuffleRandomObjectsInPage(mLastPageIndex + 1);
        }
    }

    /**
     * Page objects are suspended while a menu view is visible and resumed once none is.
     */
    protected void suspendOrResumeVisibleObjects() {
        if (isAnyMenuViewVisible()) {
            suspendVisibleObjects();
        } else {
            resumeVisibleObjects();
        }
    }

    protected void updateVisibleObjects() {
        updateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            updateObjectsInPage(mLastPageIndex + 1);
        }
    }

    /**
     * Moves the shown objects into the reuse cache and out of the deactivation list, so a cached
     * object is not torn down while its view may still be reused.
     */
    protected void cacheVisibleObjects() {
        cacheObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            cacheObjectsInPage(mLastPageIndex + 1);
        }
    }

    /**
     * Schedules the shown objects for later teardown, skipping cached and already scheduled ones.
     * They stay alive until deactivateScheduledObjects finds them off screen.
     */
    protected void scheduleToDeactivateVisibleObjects() {
        scheduleToDeactivateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            scheduleToDeactivateObjectsInPage(mLastPageIndex + 1);
        }
    }

    /**
     * Objects whose view is still inside the book view stay scheduled but are suspended. The rest
     * are deactivated, removed and released, and objects without a view are dropped from the list.
     */
    protected void deactivateScheduledObjects() {
        ArrayList<PapyrusObject> remainingObjects = new ArrayList<PapyrusObject>();

        for (PapyrusObject object : mObjectsToDeactivate) {
            if (object.getView() == null) continue;
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (mBookView.containsDescendant(objectView)) {
                remainingObjects.add(object);
                objectView.suspend();
            } else {
                objectView.deactivate();
                objectView.removeFromSuperview();
                objectView.release();
            }
        }

        // Replaces the list contents with the survivors after the loop, instead of removing
        // entries while iterating.
        NSArray.setArray(mObjectsToDeactivate, remainingObjects);
    }

    /**
     * Tears down every cached object that still has a view, then empties the cache. It runs once a
     * rotation or relayout has had its chance to reuse them.
     */
    protected void purgeCachedObjects() {
        for (PapyrusObject object : mObjectCache) {
            if (object.getView() == null) continue;
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            objectView.deactivate();
            objectView.removeFromSuperview();
            objectView.release();
        }

        mObjectCache.clear();
    }

    /**
     * Objects already activated are resumed instead of activated again. Status is refreshed
     * afterwards.
     */
    protected void activateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView == null) continue;
                if (objectView.activated()) {
                    objectView.resume();
                } else {
                    objectView.activate();
                }
            }
        }

        updateObjectsInPage(pageIndex);
    }

    protected void suspendObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) objectView.suspend();
            }
        }

        updateObjectsInPage(pageIndex);
    }

    protected void resumeObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) objectView.resume();
            }
        }

        updateObjectsInPage(pageIndex);
    }

    /**
     * Puts every object on the page into the cache and takes it off the deactivation list.
     */
    protected void cacheObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                mObjectCache.add(object);
                if (mObjectsToDeactivate.contains(object)) {
                    mObjectsToDeactivate.remove(object);
                }
            }
        }
    }

    protected void scheduleToDeactivateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                if (!mObjectCache.contains(object) && !mObjectsToDeactivate.contains(object)) {
                    mObjectsToDeactivate.add(object);
                }
            }
        }
    }

    /**
     * Refreshes each object's own status, then applies the controller's button rules and exam
     * rules on top of it.
     */
    protected void updateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    objectView.updateStatus();
                    updateStatusForObjectView(objectView);
                    updateExamStatusForObjectView(objectView);
                }
            }
        }
    }

    /**
     * An audio play button is enabled only when a recording or an audio resource exists for its
     * file. A clip button is selected when its section is clipped. Section views apply the same
     * three updates to each of their children, so nested sections are handled recursively.
     */
    protected void updateStatusForObjectView(PapyrusObjectView objectView) {
        if (objectView instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton)objectView;
            String action = button.valueForProperty("action");
            String type = button.valueForProperty("type");

            if (action.equals("play")) {
                String filename = button.valueForProperty("filename");

                if (type.equals("audio")) {
                    boolean enabled = existsAudioFileNamed(filename);
                    button.setEnabled(enabled);
                }
            } else {
                if (type.equals("clip")) {
                    String section = button.valueForProperty("section");

                    if (section != null) {
                        Object clipMark = mBook.getClipMarkForIdentifier(section);
                        button.setSelected(clipMark != null);
                    }
                }
            }

        } else if (objectView instanceof PapyrusSectionView) {
            ((PapyrusSectionView) objectView).performBlockOnObjects(new RunBlock() {
                @Override
                public void run(Object object) {
                    PapyrusObjectView objectView = (PapyrusObjectView)((PapyrusObject)object).getView();
                    if (objectView != null) {
                        objectView.updateStatus();
                        updateStatusForObjectView(objectView);
                        updateExamStatusForObjectView(objectView);
                    }
                }
            });
        }
    }

    /**
     * Finds the exam that covers the object's location. Objects marked hides-when-exam are hidden
     * only while that exam is running, and input controls show their answers once the exam is
     * scored.
     */
    protected void updateExamStatusForObjectView(PapyrusObjectView objectView) {
        PapyrusExamScore examScore = mBook.getExamScoreContainsLocation(objectView.getObject().getLocation());

        if (examScore != null) {
            if (objectView.boolValueForProperty("hides-when-exam", false)) {
                if (mExamSection != null && mExamSection.getIdentifier().equals(examScore.getIdentifier())) {
                    objectView.setHidden(true);
                } else {
                    objectView.setHidden(false);
                }
            }
        }

        if (objectView instanceof PapyrusInputControl) {
            PapyrusInputControl inputControl = (PapyrusInputControl)objectView;

            if (examScore != null) {
                inputControl.setAnswerVisible(examScore.isScored());
            }
        }
    }

    /**
     * A user recording saved as .m4a under Records comes first, so "track.mp3" is first looked for
     * as a data path ending in track.m4a. Otherwise the book's Audios resource is looked up.
     */
    protected boolean existsAudioFileNamed(String filename) {
        String audioRecordPath = mBook.getResourceLoader().getDataPathWithName(filename, "Records");

        audioRecordPath = NSString.getStringByDeletingPathExtension(audioRecordPath);
        audioRecordPath = NSString.getStringByAppendingPathExtension(audioRecordPath, "m4a");

        if (BKFileManager.fileExistsAtPath(audioRecordPath))
            return true;

        String audioPath = mBook.getResourceLoader().getResourcePathWithName(filename, "Audios");
        return (audioPath != null);
    }

    /**
     * Reports the start location and resets the reading clock. When both the book and the user
     * enable autosync, it starts media sync from the current page and shows the speech stop
     * button. The reading timer is created only if it is not already running.
     */
    protected void startReading() {
        mDelegate.bookViewControllerDidStartReadingAtLocation(this, getCurrentLocation());
        mReadingDuration = 0;
        mUpdateDateForReading = new Date();

        if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()) {
            clearHighlightOnCurrentSyncBlock();
            syncMediaForCurrentPage();
            mToolbar.getSpeechStartButton().setHidden(true);
            mToolbar.getSpeechStopButton().setHidden(false);
        }

        if (mReadingTimer == null) startReadingTimer();
    }

    /**
     * Adds the time since the last tick and reports it before stopping the timers, so the last
     * partial interval is counted.
     */
    protected void stopReading() {
        updateReadingDuration();
        processReadingDuration();
        if (mReadingTimer != null) stopReadingTimer();
        if (mMediaSyncTimer != null) stopMediaSyncTimer();
        mDelegate.bookViewControllerDidEndReadingAtLocation(this, getCurrentLocation());
    }

    /**
     * The delegate may supply an action for the opening location. It runs through the same path as
     * page actions.
     */
    protected void performActionWhenStartReading() {
        HashMap<String, Object> dataDict = mDelegate.bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(this, getCurrentLocation());
        if (dataDict != null) {
            performActionForDataDict(dataDict);
        }
    }

    /**
     * Finds the first sync block at or after the current location. A block with an empty media
     * name is silent: audio pauses, and after the block's end time playback moves to the next
     * block if this one is still current. Any other block starts its audio. If no block lies
     * ahead, audio stops.
     */
    protected void syncMediaForCurrentPage() {
        long location = getCurrentLocation();
        for (final PapyrusMediaSyncBlock syncBlock : mMediaSyncer.getBlocks()) {
            long blockLocation = mBook.getLocationForStyle(syncBlock.getIdentifier());
            if (blockLocation >= location) {
                if (syncBlock.getMediaName().length() == 0) {
                    BaseKit.performBlockAfterDelay(syncBlock.getEndTime(), new Runnable() {
                        @Override
                        public void run() {
                            // Skips the move if sync has already gone on to another block before
                            // the delay ran out.
                            if (syncBlock == mCurrentSyncBlock)
                                PapyrusBookViewController.this.moveToNextMediaSyncBlock();
                        }
                    });
                    mMediaSyncer.moveToBlockForIdentifier(syncBlock.getIdentifier());
                    mAudioBar.pause();
                    mCurrentSyncBlock = syncBlock;
                } else {
                    syncMediaForMediaSyncBlock(syncBlock);
                }
                return;
            }
        }

        mAudioBar.stop();
    }

    /**
     * Falls back to the first block's media when this block names none. It plays the whole file,
     * seeks to the block's begin time, places the syncer there and starts the 100 ms sync timer if
     * needed. mCurrentSyncBlock is cleared, so the next tick treats the block as new and
     * highlights it.
     */
    protected void syncMediaForMediaSyncBlock(PapyrusMediaSyncBlock syncBlock){
        String mediaName;

        if (syncBlock.getMediaName() != null) {
            mediaName = syncBlock.getMediaName();
        } else {
            mediaName = mMediaSyncer.getFirstBlock().getMediaName();
        }

        if (mediaName != null) {
            mAudioBar.playAudioNamed(mediaName, BKMediaTime.getFullTime(), mBook);
            
            if (syncBlock.getBeginTime() > 0) {
                mAudioBar.setCurrentTime(syncBlock.getBeginTime());
            }

            mMediaSyncer.setTimeForMediaName(syncBlock.getBeginTime(), mediaName);

            if (mMediaSyncTimer == null) startMediaSyncTimer();
            mCurrentSyncBlock = null;
            setAudioBarVisible(true, true);
        }
    }

    /**
     * Advances the syncer. A following block with media starts playing, a silent one does not, and
     * running out of blocks stops sync and runs the end-of-last-page handling.
     */
    protected void moveToNextMediaSyncBlock() {
        PapyrusMediaSyncBlock syncBlock = mMediaSyncer.moveToNextBlock();

        if (syncBlock != null) {
            if (syncBlock.getMediaName().length() > 0) {
                playAudioForMediaSyncBlock(syncBlock);
            }
        } else {
            stopMediaSyncTimer();
            didReachEndOfLastPage();
        }
    }

    /**
     * Reports the accumulated milliseconds and starts a fresh count from 0.
     */
    protected void processReadingDuration() {
        mDelegate.bookViewControllerDidKeepReadingForDuration(this, mReadingDuration);
        mReadingDuration = 0;
    }

    /**
     * Example: stamps 1,000 ms apart add 1,000 to the duration, and the stamp moves forward, so
     * the next call counts only later time.
     */
    protected void updateReadingDuration() {
        Date now = new Date();
        long elapsed = now.getTime() - mUpdateDateForReading.getTime();
        mReadingDuration += elapsed;
        mUpdateDateForReading = now;
    }


    /**
     * java.util.Timer runs its tasks on a background thread, which is why each tick is posted to
     * the main looper. The first tick comes after 500 ms and then every 500 ms.
     */
    protected void startReadingTimer() {
        mReadingTimer = new Timer();
        mReadingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Forward each tick to the main thread.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleReadingTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500, 500);
    }

    /**
     * A cancelled Timer discards its pending tasks. The field is cleared so the start methods can
     * test it for null.
     */
    protected void stopReadingTimer() {
        mReadingTimer.cancel();
        mReadingTimer = null;
    }

    /**
     * Reports once more than getIntervalForReadingDuration, one minute, has built up. The count
     * restarts at 0, not at the remainder.
     */
    protected void handleReadingTimer() {
        updateReadingDuration();
        if (mReadingDuration > getIntervalForReadingDuration()) {
            processReadingDuration();
        }
    }

    /**
     * Only the points type "time" enables time-based points.
     */
    protected boolean canUseTimePoints() {
        String pointsType = mDelegate.getPointsTypeForBookViewController(this);
        return (pointsType != null && pointsType.equals("time"));
    }



    /**
     * Needs the network; without it, an alert closes the reader when dismissed. Otherwise it loads
     * the balance in milliseconds, resets the pending charge and stamp, and starts the 500 ms
     * timer if it is not running.
     */
    protected void startUsingTimePoints() {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessageWithHandler(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."), new RunBlock() {
                @Override
                public void run(Object object) {
                    dismissViewController(true);
                }
            });
            return;
        }

        // Example: 90 points become 90,000 ms, which is 1 min 30 s of reading.
        mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this) * 1000L;
        mTimePointsToConsume = 0;
        mUpdateDateForTimePoints = new Date();

        if (mTimePointsTimer == null) {
            startTimePointsTimer();
        }
    }

    /**
     * Charges the time since the last tick before stopping, so leaving in the middle of an
     * interval still consumes it.
     */
    protected void stopUsingTimePoints() {
        updateTimePointsToConsume();
        consumeTimePoints();

        if (mTimePointsTimer != null) {
            stopTimePointsTimer();
        }
    }

    /**
     * Called on page moves. Once the points are exhausted, every page move shows an alert that
     * closes the reader.
     */
    protected void verifyTimePoints() {
        if (mExhaustsTimePoints) {
            alertMessageWithHandler(BKResources.getLocalizedString(R.string.msg_book_017, "잔여 포인트가 남아있지 않습니다."), new RunBlock() {
                @Override
                public void run(Object object) {
                    dismissViewController(true);
                }
            });
        }
    }

    /**
     * Reports whole seconds to the delegate, but subtracts the full milliseconds from the balance,
     * floored at 0. Example: 60,700 ms pending reports 60 points and lowers a 90,000 ms balance to
     * 29,300.
     */
    protected void consumeTimePoints() {
        mDelegate.bookViewControllerDidConsumePoints(this, mTimePointsToConsume / 1000);
        mAvailableTimePoints = Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        mTimePointsToConsume = 0;
    }

    protected void updateTimePointsToConsume() {
        Date currentDate = new Date();
        long elapsedTime = currentDate.getTime() - mUpdateDateForTimePoints.getTime();
        mTimePointsToConsume += elapsedTime;
        mUpdateDateForTimePoints = currentDate;
    }

    /**
     * Splits the remaining milliseconds into hours, minutes and seconds. Example: 5,025,000 ms
     * gives 1 h, 23 min and 45 s, shown as 01:23:45.
     */
    protected void updatePointsBarForTimePoints() {
        int remainingTime = (int)Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        int hours = remainingTime / (60 * 60) / 1000;
        int minutes = remainingTime % (60 * 60 * 1000) / (60 * 1000);
        int seconds = remainingTime % (60 * 1000) / 1000;

        String message = String.format(BKResources.getLocalizedString(R.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다."), hours, minutes, seconds);
        mPointsBar.setText(message);
    }

    protected void startTimePointsTimer() {
        mTimePointsTimer = new Timer();
        mTimePointsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleTimePointsTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500, 500);
    }

    protected void stopTimePointsTimer() {
        mTimePointsTimer.cancel();
        mTimePointsTimer = null;
    }

    /**
     * Each tick adds the elapsed time and updates the countdown. A charge is made once the pending
     * time passes a minute, or passes the remaining balance if that is smaller. A zero balance
     * then notifies the delegate, hides the UI and stops further counting.
     */
    protected void handleTimePointsTimer() {
        if (!mExhaustsTimePoints) {
            updateTimePointsToConsume();
            updatePointsBarForTimePoints();

            // Example: with 30,000 ms left the threshold is 30,000, so the first tick past 30 s
            // charges everything and brings the balance to 0.
            long intervalToConsume = Math.min(getIntervalToConsumeTimePoints(), mAvailableTimePoints);

            if (mTimePointsToConsume > intervalToConsume) {
                consumeTimePoints();

                if (mAvailableTimePoints == 0) {
                    mDelegate.bookViewControllerDidExhaustPoints(this);
                    hideAllUserInterfaceElementsAnimated(true);
                    mExhaustsTimePoints = true;
                }
            }
        }
    }

    /**
     * Starts a fresh exam for the section. The section and a zero time are saved under the book's
     * "exam" key, so hasPausedExam finds the exam on the next load. Earlier input marks are
     * cleared, then audio, timer, bar and objects are updated.
     */
    protected void startExamForIdentifier(String identifier) {
        mExamSection = mBook.getExamSectionForIdentifier(identifier);

        mUpdateDateForExam = new Date();
        mExamTime = 0;
        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.removeInputMarksForExamSection(mExamSection);
        mBook.synchronize();

        playExamAudio();
        startExamTimer();
        updateExamBar();
        updateVisibleObjects();
        mExamBar.setHidden(false);

        showMessage(BKResources.getLocalizedString(R.string.msg_exam_002, "시험이 시작되었습니다."));
    }

    /**
     * Clears the section's answers, question marks and score, saves the book and refreshes visible
     * objects.
     */
    protected void resetExamForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);

        mBook.removeInputMarksForExamSection(examSection);
        mBook.removeQuestionMarksForExamSection(examSection);
        mBook.clearExamScoreForIdentifier(identifier);
        mBook.synchronize();

        updateVisibleObjects();
        showMessage(BKResources.getLocalizedString(R.string.msg_exam_010, "시험 문제가 초기화되었습니다."));
    }

    /**
     * When the section defines a score SBML, the score is shown in that popup with TOTAL_POINTS
     * and TOTAL_SCORE as template variables. Otherwise an alert shows the score and offers a
     * reset; the tag-1011 answer resets the section stored in mSectionToPrompt.
     */
    protected void showExamScoreForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);
        PapyrusExamScore examScore = mBook.getExamScoreForIdentifier(identifier);

        if (examSection.getScoreSbml() != null) {
            // The popup's owner is the page of the last action, so performAction must have run
            // before this.
            PapyrusSbmlPopupView sbmlPopupView = PapyrusSbmlPopupView.loadFromXmlWithOwner((PapyrusPageView)mActionDispatcher.getView());

            if (examSection.getScoreTitle() != null) {
                sbmlPopupView.setTitle(examSection.getScoreTitle());
            }

            sbmlPopupView.loadContentOfFileNamed(examSection.getScoreSbml(), null, getTemplateVariablesForExamScore(examScore));
            presentPopupView(sbmlPopupView);
        }
        else {
            String message = String.format(BKResources.getLocalizedString(R.string.msg_exam_008, "전체 점수\n%d/%d"), examScore.getTotalScore(), examScore.getTotalPoints());
            // 1011: alert number for the exam score / reset prompt
            promptMessageWithNumber(1011, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_ok, "확인"), BKResources.getLocalizedString(R.string.label_reset, "초기화하기"), null);
            mSectionToPrompt = identifier;
        }
    }

    protected boolean isScoredExamForIdentifier(String identifier) {
        PapyrusExamScore examScore = mBook.getExamScoreForIdentifier(identifier);
        if (examScore.isScored()) {
            return true;
        }
        return false;
    }

    /**
     * Computes the score, collects the wrong questions and saves before showing the result. Both
     * prompt branches that call this stop the exam right afterwards.
     */
    protected void scoreCurrentExam() {
        mBook.updateExamScoreForIdentifier(mExamSection.getIdentifier());
        mBook.collectWrongQuestionsForExamSection(mExamSection);
        mBook.synchronize();
        showExamScoreForIdentifier(mExamSection.getIdentifier());
    }

    /**
     * Removing the "exam" key keeps the exam from resuming on the next load. Clearing mExamSection
     * ends hides-when-exam hiding in the refresh that follows.
     */
    protected void stopCurrentExam() {
        stopExamTimer();
        stopExamAudio();
        mBook.removeObjectForKey("exam");
        mBook.synchronize();

        mExamSection = null;
        mUpdateDateForExam = null;

        updateVisibleObjects();
        mExamBar.setHidden(true);
    }

    /**
     * A stored "exam" dictionary means an exam was left running on this book.
     */
    protected boolean hasPausedExam() {
        if (mBook.getDictionaryForKey("exam") != null) {
            return true;
        }
        return false;
    }

    /**
     * Restores the section and elapsed time from the saved dictionary. The stamp starts at now, so
     * time spent away from the exam is not counted.
     */
    @SuppressWarnings("unchecked")
    protected void resumeExam() {
        HashMap examStatus = mBook.getDictionaryForKey("exam");
        String examSectionIdentifier = NSDictionary.getStringForKey(examStatus, "section");

        mExamSection = mBook.getExamSectionForIdentifier(examSectionIdentifier);
        mUpdateDateForExam = new Date();
        // The saved time is read through intValue, so only values up to Integer.MAX_VALUE
        // milliseconds, about 24.8 days, survive a pause and resume.
        mExamTime = NSDictionary.getNumberForKey(examStatus, "time").intValue();

        playExamAudio();
        startExamTimer();
    }

    /**
     * Adds the time up to now, stops audio and timer, and saves the section and time so resumeExam
     * continues from here.
     */
    protected void pauseExam() {
        updateExamTime();
        stopExamAudio();
        stopExamTimer();

        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.synchronize();
    }

    protected HashMap<String, Object> getExamStatus() {
        HashMap<String, Object> status = new HashMap<String, Object>();
        status.put("section", mExamSection.getIdentifier());
        status.put("time", mExamTime);
        return status;
    }

    protected HashMap<String, String> getTemplateVariablesForExamScore(PapyrusExamScore score) {
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put("TOTAL_POINTS", Integer.toString(score.getTotalPoints()));
        variables.put("TOTAL_SCORE", Integer.toString(score.getTotalScore()));
        return variables;
    }

    /**
     * Starts the section's audio at the elapsed exam time, so it stays in step with the clock. A
     * section without audio plays nothing.
     */
    protected void playExamAudio() {
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(mExamTime);
        mediaTime.setEndTime(0);
        if (mExamSection.getAudio() != null) {
            mAudioBar.playAudioNamed(mExamSection.getAudio(), mediaTime, mBook);
        }
    }

    protected void stopExamAudio() {
        if (mExamSection.getAudio() != null) {
            mAudioBar.stop();
        }
    }

    protected void updateExamTime() {
        Date now = new Date();
        long elapsedTime = now.getTime() - mUpdateDateForExam.getTime();
        mExamTime += elapsedTime;
        mUpdateDateForExam = now;
    }

    /**
     * With a time limit, shows the remaining time floored at 0; without one, shows the elapsed
     * time. Example: a 600,000 ms limit with 125,000 ms spent leaves 475 s, shown as 00:07:55.
     */
    protected void updateExamBar() {
        if (mExamSection.getLimitTime() > 0) {
            // Remaining Time
            int remainingTime = (int)(Math.max(mExamSection.getLimitTime() - mExamTime, 0) / 1000);

            int hours = remainingTime / (60 * 60);
            int minutes = remainingTime % (60 * 60) / 60;
            int seconds = remainingTime % 60;

            String message = String.format(BKResources.getLocalizedString(R.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다."), hours, minutes, seconds);

            mExamBar.setText(message);
        }
        else {
            // Elapse Time
            long elapseTime = mExamTime;

            // Example: 3,725,000 ms elapsed is 3,725 s, shown as 01:02:05.
            int hours  = (int)(elapseTime / 1000) / (60 * 60);
            int minutes = (int)(elapseTime / 1000) % (60 * 60) / 60;
            int seconds = (int)(elapseTime / 1000) % 60;

            String message = String.format(BKResources.getLocalizedString(R.string.label_elapse_time, "%02d:%02d:%02d가 경과되었습니다."), hours, minutes, seconds);

            mExamBar.setText(message);
        }
    }

    /**
     * A repeating 500 ms timer whose handler runs on the main looper. The null check drops ticks
     * that arrive after stopExamTimer.
     */
    protected void startExamTimer() {
        mExamTimer = TimerUtils.createScheduledTimer(500, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mExamTimer != null) {
                    handleExamTimer();
                }
            }
        });
    }

    protected void stopExamTimer() {
        mExamTimer.cancel();
        mExamTimer = null;
    }

    /**
     * Past the limit, the tick requests prompt 1009. Accepting it scores and stops the exam.
     */
    protected void handleExamTimer() {
        updateExamTime();
        updateExamBar();

        if (mExamSection.getLimitTime() > 0 && mExamSection.getLimitTime() < mExamTime) {
            String message = BKResources.getLocalizedString(R.string.msg_exam_003, "시험 시간이 종료되었습니다. 채점을 하시겠습니까?");
            // 1009: alert number for the expired exam prompt
            promptMessageWithNumber(1009, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
        }
    }

    /* (PapyrusSearchView) */

    protected void searchKeyword(String keyword, String tabItemId) {
        // Routes the keyword to the search for the selected tab; unknown tab identifiers do
        // nothing.
        if (tabItemId.equals("Book")) {
            searchKeywordInBook(keyword);
        }
        else if (tabItemId.equals("Dictionary")) {
            searchKeywordInDictionary(keyword);
        }
        else if (tabItemId.equals("Google")) {
            searchKeywordOnGoogle(keyword);
        }
        else if (tabItemId.equals("YouTube")) {
            searchKeywordOnYouTube(keyword);
        }
    }

    /**
     * Only one in-book search runs at a time. A new keyword during a search is stored and the
     * search is cancelled, and textSearcherDidFinishSearching then starts it. An empty keyword
     * only clears the results.
     */
    protected void searchKeywordInBook(String keyword) {
        if (mTextSearcher.isSearching()) {
            mDeferredKeyword = keyword;
            mTextSearcher.cancelSearching();
        }
        else {
            mSearchResults.clear();
            mSearchView.getResultList().reloadData();

            if (keyword.length() > 0) {
                mTextSearcher.searchText(keyword);
            }
        }
    }

    /**
     * Needs the network. It picks one of two dictionary search pages by comparing the default
     * locale's display language with "japan" ignoring case, and loads the result in the search
     * view's web view.
     */
    protected void searchKeywordInDictionary(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        String language = Locale.getDefault().getDisplayLanguage();
        String encodedKeyword = NSString.URLEncodedString(keyword);

        String format1 = "https://m.search.naver.com/search.naver?where=m_ldic&sm=mtb_jum&query=%s"; // Korean
        String format2 = "https://dic.search.yahoo.co.jp/search?ei=UTF-8&p=%s&stype=prefix&fr=dic"; // Japanese

        String format = NSString.isEqualToStringIgnoreCase(language, "japan") ? format2 : format1;
        String link = String.format(format, encodedKeyword);
        Uri url = NSURL.getURLWithString(link);

        if (url != null) {
            mSearchView.getWebView().loadUrl(url);
        }
    }

    protected void searchKeywordOnGoogle(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        String language = Locale.getDefault().getDisplayLanguage();
        String encodedKeyword = NSString.URLEncodedString(keyword);

        // The display language name and the encoded keyword both go into the query; only the
        // keyword is URL-encoded.
        String link = String.format("https://www.google.com/search?hl=%s&q=%s", language, encodedKeyword);
        Uri url = NSURL.getURLWithString(link);

        if (url != null) {
            mSearchView.getWebView().loadUrl(url);
        }
    }

    protected void searchKeywordOnYouTube(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        String encodedKeyword = NSString.URLEncodedString(keyword);

        // The keyword is URL-encoded before it is put into the video search query.
        String link = String.format("https://www.youtube.com/results?search_query=%s", encodedKeyword);
        Uri url = NSURL.getURLWithString(link);

        if (url != null) {
            mSearchView.getWebView().loadUrl(url);
        }
    }

    /**
     * True if any result touches the current page, or in two-sided mode the page after it.
     */
    protected boolean hasVisibleSearchResults() {
        for (NSRange result : mSearchResults) {
            if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), result)) {
                return true;
            }
            else if (mBookView.isTwoSided() && mBookView.getCurrentPage() + 1 < mBook.getNumberOfPages()) {
                if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage() + 1, result)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clears the visible set before rebuilding it, so ranges from the previous page do not remain.
     */
    public void reloadVisibleSearchResults() {
        removeVisibleSearchResults();

        for (NSRange result : mSearchResults) {
            if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), result)) {
                mVisibleSearchResults.add(result);
            }
            else if (mBookView.isTwoSided() && mBookView.getCurrentPage() + 1 < mBook.getNumberOfPages()) {
                if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage() + 1, result)) {
                    mVisibleSearchResults.add(result);
                }
            }
        }
    }

    protected void removeVisibleSearchResults() {
        mVisibleSearchResults.clear();
    }

    /* (PapyrusTextToSpeech) */

    protected void speakTextAtLocation(long location) {
        // Speaks from the location over a fixed span of 100,000.
        mTextToSpeech.speakTextForRange(new NSRange(location, 100000L));
    }

    /* (PapyrusMediaSyncBlock) */

    protected void playAudioForMediaSyncBlock(PapyrusMediaSyncBlock mediaSyncBlock) {
        // Plays the whole media file and seeks to the block's begin time when that time is after
        // 0.
        mAudioBar.playAudioNamed(mediaSyncBlock.getMediaName(), BKMediaTime.getFullTime(), mBook);

        if (mediaSyncBlock.getBeginTime() > 0) {
            mAudioBar.setCurrentTime(mediaSyncBlock.getBeginTime());
        }
    }

    /**
     * Runs every 100 ms. When the audio time has left the current block, the syncer is placed at
     * that time again within the current block's media, or the previous block's when there is no
     * current block. A block change clears the old highlight. Visible text is highlighted; text
     * off screen turns the page with auto page turn, and otherwise stops playback.
     */
    protected void updateMediaSyncBlock() {
        PapyrusMediaSyncBlock syncBlock = mMediaSyncer.getCurrentBlock();
        long currentTime = mAudioBar.getCurrentTime();

        if (syncBlock != mCurrentSyncBlock || syncBlock == null || !syncBlock.containsTime(currentTime)) {
            if (syncBlock == null || !syncBlock.containsTime(currentTime)) {
                // The media to search defaults to the previous block's media. It is the current
                // block's media when a current block exists and is not the previous one.
                String mediaName = mMediaSyncer.getPreviousBlock().getMediaName();

                if (syncBlock != null && syncBlock != mMediaSyncer.getPreviousBlock()) {
                    mediaName = syncBlock.getMediaName();
                }

                mMediaSyncer.setTimeForMediaName(currentTime, mediaName);
                syncBlock = mMediaSyncer.getCurrentBlock();
            }

            if (syncBlock != mCurrentSyncBlock) {
                clearHighlightOnCurrentSyncBlock();
            }

            if (syncBlock != null && !mLockRotateLocation) {
                long location = mBook.getLocationForStyle(syncBlock.getIdentifier());

                // 2147483646 marks a style location that was not found
                if (location != BaseKit.NotFound && !isLocationVisible(location)) {
                    if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn()) {
                        setLocation(location, true);
                        highlightOnMediaSyncBlock(syncBlock);
                        // Marks this page move as caused by sync, so the page-move callback does
                        // not restart sync from the page's first block.
                        mLockSyncLocation = true;
                    }
                    else {
                        stopMediaSyncTimer();
                        mAudioBar.stop();
                    }
                }
                else {
                    highlightOnMediaSyncBlock(syncBlock);
                }
            }

            mCurrentSyncBlock = syncBlock;
        }
    }

    /**
     * Copies the block style's active-color into its highlight-color property, defaulting to #ddd,
     * and then redraws.
     */
    protected void highlightOnMediaSyncBlock(PapyrusMediaSyncBlock mediaSyncBlock) {
        String activeColor = mBook.getValueForProperty("active-color", mediaSyncBlock.getIdentifier());

        if (activeColor == null) {
            activeColor = "#ddd";
        }

        mBook.setValueForProperty(activeColor, "highlight-color", mediaSyncBlock.getIdentifier());
        mBookView.redrawContent();
    }

    /**
     * Redraws even when there is no current block to clear.
     */
    protected void clearHighlightOnCurrentSyncBlock() {
        if (mCurrentSyncBlock != null) {
            mBook.removeProperty("highlight-color", mCurrentSyncBlock.getIdentifier());
        }
        mBookView.redrawContent();
    }

    /**
     * Polls every 100 ms, five times as often as the reading and points timers, and handles each
     * tick on the main looper.
     */
    protected void startMediaSyncTimer() {
        mMediaSyncTimer = new Timer();
        mMediaSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleMediaSyncTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 100, 100);
    }

    protected void stopMediaSyncTimer() {
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    protected void handleMediaSyncTimer() {
        updateMediaSyncBlock();
    }

    /**
     * Called on each page move. All autoplay labels get the same start date, and a label without
     * the autoplay property counts as autoplay.
     */
    protected void startScheduledTimers() {
        Date now = new Date();
        for ( PapyrusLabel label : mTimerLabels ) {
            HashMap<String, Object> timer = mTimersDict.get(label);
            if ( label.boolValueForProperty("autoplay", true) ) {
                timer.put("startDate", now);
            }
        }
    }

    /**
     * A page may be entered when no reading step covers it, when the step's position already
     * reaches the page, or when it is the next page or spread. Example: two-sided with last page
     * 10, page 12 is always allowed, while page 14 needs the step's position to reach its
     * location.
     */
    protected boolean canAdvanceReadingStepToPage(int pageIndex) {
        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        PapyrusReadingStep readingStep = mBook.getReadingStepContainsLocation(location);
        return (readingStep == null || readingStep.getPosition() >= location || pageIndex == (mLastPageIndex+(mBook.isTwoSided()?2:1)));
    }

    /**
     * Moves the reading step's position forward to the start of the page after mLastPageIndex,
     * capped at the step's end. A page location of -1 falls back to the book's volume.
     */
    private void advanceReadingStepToPage(int pageIndex) {
        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        PapyrusReadingStep readingStep = mBook.getReadingStepContainsLocation(location);
        if ( readingStep != null && readingStep.getPosition() < location ) {
            int nextPageIndex = mLastPageIndex+(mBook.isTwoSided()?2:1);
            long nextLocation = mBook.getLocationOfPageAtIndex(nextPageIndex);
            if ( nextLocation == -1 ) {
                nextLocation = mBook.getVolume();
            }
            readingStep.setPosition(Math.min(nextLocation, readingStep.getLocation()+readingStep.getLength()));
            mBook.setReadingStepsAltered();
        }
    }

    /**
     * Renders page view 0 into an image and stores it as the book's cover.
     */
    protected void generateCoverImage() {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(0);
        if ( pageView != null ) {
            mBook.setCoverImage(UIImage.getImageWithView(pageView));
        }
    }

    /**
     * note: URLs open a footnote on the page and hide the toolbar, anchor: URLs jump inside the
     * book, and any other URL goes to the app delegate.
     */
    protected void openURLAtPageView(Uri url, PapyrusPageView pageView) {
        PapyrusAppDelegate appDelegate = ((PapyrusAppDelegate)BKAppDelegate.getSharedDelegate());
        if ( NSString.isEqualToString(url.getScheme(), "note") ) {
            String footnoteIdentifier = NSString.URLDecodedString(NSURL.getAbsoluteString(url));
            // Drops the five characters of "note:" from the decoded string.
            footnoteIdentifier = footnoteIdentifier.substring(5);
            if ( footnoteIdentifier != null ) {
                pageView.setFootnoteIdentifier(footnoteIdentifier);
                pageView.setFootnoteVisible(true, true);
                setToolbarVisible(false, true);
                suspendOrResumeVisibleObjects();
            }
        }
        else if ( NSString.isEqualToString(url.getScheme(), "anchor") ) {
            String anchorId = NSString.URLDecodedString(NSURL.getAbsoluteString(url));
            // Drops the seven characters of "anchor:" from the decoded string.
            anchorId = anchorId.substring(7);
            if ( anchorId != null ) {
                jumpToAnchor(anchorId, 0, true);
            }
        }
        else {
            appDelegate.openURL(url);
        }
    }

    /**
     * Builds a popup player from the action's begin and end times, file, script and script flag,
     * then presents it over the root view.
     */
    protected void playAudioWithPopupViewForOwnerWithParams(PapyrusPageView pageView, PapyrusActionParams params) {
        PapyrusAudioPlayerView audioPlayerView = PapyrusAudioPlayerView.loadFromXmlWithOwner(pageView);
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
        audioPlayerView.setFilename(params.valueForProperty("filename"));
        audioPlayerView.setTime(mediaTime);
        audioPlayerView.setScript(params.valueForProperty("script"));
        audioPlayerView.setAlwaysShowsScript(params.boolValueForProperty("always-shows-script", false));
        audioPlayerView.setTheme(getThemeForBook());
        presentPopupView(audioPlayerView);
    }

    /**
     * A local filename takes priority over a URL; with neither, nothing plays. The UI hides
     * without animation before the audio bar slides in.
     */
    protected void playAudioWithParams(PapyrusActionParams params) {
        String filename = params.valueForProperty("filename", null/*defval*/);
        if ( filename != null ) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
            mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
            mAudioBar.playAudioNamed(filename, mediaTime, mBook);
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
        else {
            Uri url = params.URLForProperty("url");
            if ( url != null ) {
                BKMediaTime mediaTime = new BKMediaTime();
                mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
                mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
                mAudioBar.playAudioWithURL(url, mediaTime);
                hideAllUserInterfaceElementsAnimated(false);
                setAudioBarVisible(true, true);
            }
        }
    }

    protected void recordAudioWithPopupViewForOwnerWithParams(PapyrusPageView pageView, PapyrusActionParams params) {
        PapyrusAudioRecorderView audioRecorderView = PapyrusAudioRecorderView.loadFromXmlWithOwner(pageView);
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
        audioRecorderView.setFilename(params.valueForProperty("filename"));
        audioRecorderView.setTime(mediaTime);
        audioRecorderView.setCountsDown(params.boolValueForProperty("counts-down", false));
        audioRecorderView.setWarnSeconds(params.intValueForProperty("warn-seconds", 0));
        audioRecorderView.setLimitSeconds(params.intValueForProperty("limit-seconds", 0));
        audioRecorderView.setTheme(getThemeForBook());
        presentPopupView(audioRecorderView);
    }

    /**
     * Without a filename, the first sync block's media is used. It plays the whole file from
     * begin-time, places the syncer and starts the sync timer if needed.
     */
    protected void syncAudioWithParams(PapyrusActionParams params) {
        long beginTime = 0;
        String mediaName = params.valueForProperty("filename", null/*default*/);
        PapyrusMediaSyncBlock mediaSyncBlock;
        if ( mediaName == null ) {
            mediaSyncBlock = mMediaSyncer.getFirstBlock();
            if ( mediaSyncBlock != null ) {
                mediaName = mediaSyncBlock.getMediaName();
            }
        }
        if ( mediaName != null ) {
            beginTime = params.timeIntervalForProperty("begin-time");
            mAudioBar.playAudioNamed(mediaName, BKMediaTime.getFullTime(), mBook);
            if ( beginTime > 0 ) {
                mAudioBar.setCurrentTime(beginTime);
            }
            // The syncer is placed even for begin time 0, so its current block matches the start
            // of playback.
            mMediaSyncer.setTimeForMediaName(beginTime, mediaName);
            if ( mMediaSyncTimer == null ) {
                startMediaSyncTimer();
            }
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
    }

    /**
     * Like playAudioWithParams, a local filename wins over a URL, and the video bar slides in
     * after the UI hides.
     */
    protected void playVideoWithParams(PapyrusActionParams params) {
        String filename = params.valueForProperty("filename");
        if ( filename != null ) {
            mVideoBar.playVideoNamed(filename, mBook);
            hideAllUserInterfaceElementsAnimated(false);
            setVideoBarVisible(true, true);
        }
        else {
            Uri url = params.URLForProperty("url");
            if ( url != null ) {
                mVideoBar.playVideoWithURL(url);
                hideAllUserInterfaceElementsAnimated(false);
                setVideoBarVisible(true, true);
            }
        }
    }

    /**
     * Builds an SBML popup on the owning page, loads the "section" from the params, and uses
     * "title" when one is given.
     */
    protected void presentSbmlPopupViewForOwnerWithParams(PapyrusPageView pageView, PapyrusActionParams params) {
        PapyrusSbmlPopupView popupView = PapyrusSbmlPopupView.loadFromXmlWithOwner(pageView);
        String title = params.valueForProperty("title");
        if ( title != null ) {
            popupView.setTitle(title);
        }
        popupView.loadSectionForIdentifier(params.valueForProperty("section"));
        popupView.setTheme(getThemeForBook());
        presentPopupView(popupView);
    }

    /**
     * A bundled image is saved directly. An image at a URL is downloaded behind a frozen message
     * view, and on the main thread the view unfreezes and the image is saved if it loaded.
     */
    protected void saveImageWithParams(PapyrusActionParams params) {
        String filename = params.valueForProperty("filename");
        String target = params.valueForProperty("target");
        if ( filename != null ) {
            UIImage image = mBook.getResourceLoader().loadImageNamed(filename);
            if ( image != null ) {
                saveImageToTarget(image, target);
            }
        }
        else {
            Uri url = params.URLForProperty("url");
            if ( url != null ) {
                freezeWithMessage(BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중..."));
                BKImageLoader.getSharedLoader().loadImageAtURL(url, new RunBlock() {
                    @Override
                    public void run(Object result) {
                        UIImage image = (UIImage) result;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                unfreeze();
                                if ( image != null ) {
                                    saveImageToTarget(image, target);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Adds a balloon to the owning page, placed from the last dispatcher's rect. The balloon reads
     * style values back through balloonViewGetValueForPropertyWithStyle.
     */
    protected void showBalloonWithParams(PapyrusActionParams params, PapyrusPageView pageView) {
        PapyrusBalloonView balloonView = new PapyrusBalloonView(this);
        balloonView.setDataSource(this);
        balloonView.setFontScale(getFontScaleForBook());
        balloonView.setMedia(params.valueForProperty("media"));
        balloonView.setStyle(params.valueForProperty("balloon-style"));
        balloonView.setText(params.valueForProperty("text"));
        balloonView.setSection(params.valueForProperty("section"));
        balloonView.setBook(mBook);
        balloonView.setRectFromActionDispatcher(mActionDispatcher.getRect());
        pageView.addView(balloonView);
        balloonView.showBalloon();
    }

    /**
     * Outside preview books, when a previous item exists, it opens that item directly unless the
     * delegate wants a prompt. Time points are charged before leaving. Prompt 1005 offers open,
     * close or cancel. Preview books and first items only get a toast.
     */
    protected void didReachBeginOfFirstPage() {
        if ( !mBook.getType().equals("preview") && mDelegate.hasPrevItemForBookViewController(this) ) {
            boolean promptable = mDelegate.shouldPromptPrevItemForBookViewController(this);
            if ( !promptable ) {
                if ( mUsesTimePoints ) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
            }
            else {
                String message = BKResources.getLocalizedString(R.string.msg_book_010, "첫 페이지입니다. 이전 편을 보시겠습니까?");
                promptMessageWithNumber(
                        1005, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_open_prev_item, "이전 편 보기"),
                        BKResources.getLocalizedString(R.string.label_close_book, "나가기"), null);
            }
        }
        else {
            String message = BKResources.getLocalizedString(R.string.msg_book_011, "첫 페이지입니다.");
            showMessage(message);
        }
    }

    /**
     * End-of-book counterpart of didReachBeginOfFirstPage. Prompt 1006 offers the next item, and
     * preview books or last items get prompt 1007 to close the book.
     */
    protected void didReachEndOfLastPage() {
        if ( !mBook.getType().equals("preview") && mDelegate.hasNextItemForBookViewController(this) ) {
            boolean promptable = mDelegate.shouldPromptNextItemForBookViewController(this);
            if ( !promptable ) {
                if ( mUsesTimePoints ) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
            }
            else {
                String message = BKResources.getLocalizedString(R.string.msg_book_012, "마지막 페이지입니다. 다음 편을 보시겠습니까?");
                promptMessageWithNumber(
                        1006, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_open_next_item, "다음 편 보기"),
                        BKResources.getLocalizedString(R.string.label_close_book, "나가기"), null);
            }
        }
        else {
            String message = BKResources.getLocalizedString(R.string.msg_book_013, "마지막 페이지입니다. 그만 읽으시겠습니까?");
            promptMessageWithNumber(
                    1007, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_close_book, "나가기"), null);
        }
    }

    /**
     * Registers for audio focus callbacks; viewDidUnload removes the registration.
     */
    protected void addAudioObserver() {
        BKAppDelegate.getSharedDelegate().addAudioObserver(this);
    }

    protected void removeAudioObserver() {
        BKAppDelegate.getSharedDelegate().removeAudioObserver(this);
    }

    // MARK: Observer(BKAppDelegate)

    @Override
    public void didEnterForeground() {
        // Restarts time points and a paused exam on return. didEnterBackground charged the points
        // and paused the exam, so time spent in the background is not counted.
        super.didEnterForeground();
        if ( mUsesTimePoints ) {
            startUsingTimePoints();
        }
        if ( hasPausedExam() ) {
            resumeExam();
        }
    }

    /**
     * Charges time points and pauses a running exam, saving it so the foreground handler can
     * resume it.
     */
    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
        if ( mUsesTimePoints ) {
            stopUsingTimePoints();
        }
        if ( mExamSection != null ) {
            pauseExam();
        }
    }

    /**
     * If the reported location falls on a page other than the book view's current page, prompt
     * 1002 offers to jump there. Nothing is offered when mIgnoreLocation is set.
     */
    public void didUpdateLocationForEpisode(long location, String episodeId) {
        int oldPageIndex = mBook.getPageIndexForLocation(location);
        if ( !mIgnoreLocation && oldPageIndex != mBookView.getCurrentPage() ) {
            mLocationToUpdate = location;
            String message = BKResources.getLocalizedString(R.string.msg_book_003, "최근에 읽던 페이지로 이동하시겠습니까?");
            promptMessageWithNumber(1002, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
        }
    }

    /**
     * The marks list reloads only while its panel is open. Highlights, memo buttons and the
     * bookmark ribbon are refreshed every time.
     */
    public void didUpdateMarks(ArrayList<PapyrusMark> marks) {
        if ( mMarksView.getAlpha() == 1.0f ) {
            mMarksView.reloadMarks();
        }
        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        fixBookmarkVisibleAnimated(true/*animated*/);
    }

    /**
     * Reloads the balance after a change in points. A positive balance moves the stamp to now and
     * lifts the exhausted state, so time spent while exhausted is not charged.
     */
    public void didUpdatePoints() {
        if ( mUsesTimePoints ) {
            mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this)*1000L;
            if ( mAvailableTimePoints > 0 ) {
                mUpdateDateForTimePoints = new Date();
                mExhaustsTimePoints = false;
            }
        }
    }

    /**
     * Covers the root view with the message view. Without a message view, nothing happens.
     */
    public void freezeWithMessage(String message) {
        if ( mMessageView != null ) {
            mMessageView.setMessage(message);
            mMessageView.setFrame(getRootView().getBounds());
            getRootView().addView(mMessageView);
        }
    }

    /**
     * The message view is removed after a delay of 100.
     */
    public void unfreeze() {
        if ( mMessageView != null ) {
            BaseKit.performBlockAfterDelay(100, new Runnable() {
                @Override
                public void run() {
                    mMessageView.removeFromSuperview();
                }
            });
        }
    }

    // MARK: DataSource(PapyrusBookView)

    @Override
    public int getNumberOfPagesInBookView(BKBookView bookView) {
        // The book view is given only the pages inside mPageRange.
        return (int)mPageRange.length;
    }

    @Override
    public int getNumberOfSidesInBookView(BKBookView bookView) {
        return mBook.isTwoSided() ? 2 : 1;
    }

    @Override
    public PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int index) {
        // Page views are recycled by identifier, and a new one is made only when none can be
        // dequeued.
        PapyrusPageView pageView = (PapyrusPageView) bookView.dequeueReusablePageViewWithIdentifier("PapyrusPageView");
        if ( pageView == null ) {
            pageView = new PapyrusPageView(this, "PapyrusPageView");
        }
        return pageView;
    }

    @Override
    public BKBookPageView getEmptyPageViewForBookView(BKBookView bookView) {
        PapyrusPageView pageView = new PapyrusPageView(this, null/*reuseIdentifier*/);
        return pageView;
    }

    // MARK: Delegate(PapyrusBookView)

    @Override
    public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int pageIndex, boolean animated) {
        // pageIndex is relative to the book view's first page; absolutePageIndex is the absolute page
        // index used for locations and reading steps.
        int absolutePageIndex = pageIndex + mBookView.getFirstPage();
        // A page beyond the unlocked reading step is refused with prompt 1003, whose answer
        // returns to mLastPageIndex. Nothing else in this callback runs for that page.
        if ( !canAdvanceReadingStepToPage(absolutePageIndex) ) {
            String message = BKResources.getLocalizedString(R.string.msg_book_006, "학습한 내용이 아닙니다.");
            promptMessageWithNumber(1003, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                    null, BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
        }
        else {
            // The previous spread's scheduled objects are torn down before the new spread is
            // scheduled, and only when the page really changed.
            if ( absolutePageIndex != mLastPageIndex ) {
                deactivateScheduledObjects();
            }
            // Clamped so that a page starting before the episode records the episode's start
            // instead.
            mLastLocation = Math.max(mBook.getLocationOfPageAtIndex(absolutePageIndex), mBeginLocation);
            mLastPageIndex = absolutePageIndex;
            if ( mLastLocation != BaseKit.NotFound ) {
                // The book-wide recent location is saved along with the episode one.
                mBook.setRecentLocationForEpisode(mLastLocation, null/*no episode*/);
                if ( mEpisode != null ) {
                    // ensures to update last location in episode
                    long beginLocationOfEpisode = getLocationForEpisode(mEpisode);
                    // Keeps the recorded episode location between beginLocationOfEpisode and
                    // beginLocationOfEpisode plus the episode volume. For example, with a begin
                    // location of 1000 and a volume of 500: a location of 1200 stays 1200, 1800
                    // becomes 1500 and 800 becomes 1000.
                    long lastLocationInEpisode = Math.min(beginLocationOfEpisode + getVolumeForEpisode(mEpisode), Math.max(beginLocationOfEpisode, mLastLocation));
                    mBook.setRecentLocationForEpisode(lastLocationInEpisode, mEpisode);
                }
            }
            // Outside preview books, reaching the last page saves the last location of the episode
            // or of the book, one below its volume.
            if ( !mBook.getType().equals("preview") && mBookView.reachesLastPage() ) {
                if ( mEpisode != null ) {
                    long localVolume = getVolumeForEpisode(mEpisode);
                    if ( localVolume > 0 ) {
                        mBook.setRecentLocationForEpisode(localVolume-1/*last location*/, mEpisode);
                    }
                }
                else {
                    mBook.setRecentLocationForEpisode(mBook.getVolume()-1/*last location*/, null);
                }
            }
            // Objects on the new spread are activated before they are scheduled for later
            // teardown, and the reading step advances from the new mLastPageIndex.
            activateVisibleObjects();
            scheduleToDeactivateVisibleObjects();
            advanceReadingStepToPage(mLastPageIndex);
            reloadVisibleSearchResults();
            redrawVisibleContentViewAtPageIndex(pageIndex);
            updateContentsButtons();
            mToolbar.updatePageInfo();
            fixBookmarkVisibleAnimated(animated);
            // Skipped for page moves caused by rotation.
            if ( mUsesTimePoints && !mLockRotateLocation ) {
                verifyTimePoints();
            }
            if ( mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync() ) {
                // Sync restarts from the new page only for page moves while audio plays; moves
                // made by sync itself or by rotation are left alone.
                if ( !mLockSyncLocation && !mLockRotateLocation && mAudioBar.isPlaying() ) {
                    clearHighlightOnCurrentSyncBlock();
                    syncMediaForCurrentPage();
                }
            }
            // The first time absolute page 0 is shown, a cover image is made from it if the book
            // has none.
            if ( absolutePageIndex == 0 && !mBook.hasCoverImage() ) {
                generateCoverImage();
            }
            startScheduledTimers();
            // A normal page move ends any pending rotation restore, and both lock flags are
            // cleared for the next move.
            if ( !mLockRotateLocation ) {
                mOffsetBeforeRotation = BaseKit.NotFound;
            }
            mLockRotateLocation = false;
            mLockSyncLocation = false;
            mDelegate.bookViewControllerDidMoveToLocation(this, mLastLocation);
        }
    }

    @Override
    public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
        didReachBeginOfFirstPage();
    }

    @Override
    public void bookViewDidReachEndOfLastPage(BKBookView bookView) {
        didReachEndOfLastPage();
    }

    @Override
    public void bookViewWillBeginDragging(BKBookView bookView) {
        mBookView.setBookmarkVisible(false, true);
        mBookView.hideFootnoteAnimated(true);
    }

    @Override
    public void bookViewDidEndDragging(BKBookView bookView) {
        this.hideAllUserInterfaceElementsAnimated(true);
    }


    @Override
    public void bookViewWillBeginAnimation(BKBookView bookView) {
        this.hideAllUserInterfaceElementsAnimated(true);
        mBookView.setBookmarkVisible(false, true);
    }


    @Override
    public void bookViewDidTapWithGestureRecognizer(BKBookView bookView, UIGestureRecognizer gesture) {
        // A tap toggles: it hides whatever is shown, or else shows the toolbar and status bar.
        if (this.hasActiveUserInterfaceElements()) {
            this.hideAllUserInterfaceElementsAnimated(true);
        } else {
            this.setToolbarVisible(true, true);
            this.setStatusBarVisible(true, true);
        }

        this.suspendOrResumeVisibleObjects();
    }


    /**
     * A cached view matches when it has the same type and isEqualToObject accepts the new object.
     * The first match is bound to the new object, detached and taken out of the cache. Returning
     * right after the removal keeps the loop from continuing over the changed list. null means
     * that no cached view fits.
     */
    @Override
    public PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject object, PapyrusObjectHelper helper) {
        // 캐시된 객체 중 같은 객체의 뷰가 있으면 그 뷰를 재사용한다.

        for (PapyrusObject theObject : mObjectCache) {
            String type = theObject.getType();
            if (!type.equals(object.getType()))
                continue;

            PapyrusObjectView objectView = (PapyrusObjectView) theObject.getView();
            if (objectView == null)
                continue;

            if (!objectView.isEqualToObject(object))
                continue;

            objectView.replaceObject(object, helper);
            objectView.removeFromSuperview();
            mObjectCache.remove(theObject);

            return objectView;
        }

        return null ;
    }

    @Override
    public int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView) {
        // The selection ranges the book view draws are the visible search results.
        return mVisibleSearchResults.size();
    }

    @Override
    public NSRange bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int index) {
        return mVisibleSearchResults.get(index);
    }

    @Override
    public boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event) {
        // Touches reach the book only while the contents panel is not fully shown.
        return (mContentsView.getAlpha() != 1.0f);
    }

    @Override
    public void bookViewDidBeginSelection(PapyrusBookView bookView) {
        this.hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void bookViewDidAddHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        mDelegate.bookViewControllerDidSaveMark(this, highlight);
    }

    @Override
    public void bookViewDidClickHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        this.hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void bookViewDidRequestToPresentMemoViewWithHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        this.hideAllUserInterfaceElementsAnimated(true);
        this.presentMemoViewWithHighlight(highlight);
    }

    @Override
    public void bookViewDidRequestToPresentShareViewWithText(PapyrusBookView bookView, String text) {
        // Books that forbid sharing get an alert instead of the share view.
        if (!mBook.isShareable()) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_book_009, "공유가 허용되지 않는 도서입니다."));
            return;
        }

        this.hideAllUserInterfaceElementsAnimated(true);
        this.presentShareViewWithText(text);
    }

    @Override
    public void bookViewDidSearchText(PapyrusBookView bookView, String text, String source) {
        if (!mBook.isSearchable()) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_book_007, "검색이 불가능한 도서입니다."));
            return;
        }

        // Long selections are cut to their first 20 characters before searching. source selects
        // the search tab.
        int maxCount = 20;
        String query = text.length() > maxCount ? text.substring(0, maxCount) : text;

        mSearchView.setCategory(source);

        mSearchView.getSearchBar().setKeyword(query);
        mSearchView.getSearchBar().search();

        if (!this.isSearchViewVisible()) {
            this.setSearchViewVisible(true, true);
            this.setStatusBarVisible(true, true);
            this.setToolbarVisible(false, true);
            this.setSettingsViewVisible(false, true);
        }
        this.suspendOrResumeVisibleObjects();
    }

    @Override
    public void bookViewDidCopyText(PapyrusBookView bookView, String text) {
        if (!mBook.isCopyable()) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다."));
            return;
        }

        String theText;
        // Copies at most 400 characters, adding "..." when the text is cut, so a 1,000-character
        // selection becomes 403 characters.
        int maxLength = 400;
        if (text.length() > maxLength) {
            theText = text.substring(0, maxLength);
            theText = String.format("%s...", theText);
        } else {
            theText = text;
        }

        // 클립보드로 복사한다.
        UIPasteboard.setString(theText);
    }

    @Override
    public void bookViewDidFireAction(PapyrusBookView bookView, String actionId, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        this.performAction(actionId, actionDispatcher, params);
    }

    @Override
    public void bookViewObjectViewWillMaximizeContent(PapyrusBookView bookView, PapyrusObjectView objectView) {
        this.hideAllUserInterfaceElementsAnimated(true);
        mBookView.cancelSelection();
    }

    @Override
    public void bookViewDidClickBookmarkView(PapyrusBookView bookView) {
        this.toggleCurrentPageBookmark();
    }

    @Override
    public void bookViewAddOperation(PapyrusBookView bookView, Runnable operation) {
        mOperationQueue.addOperation(operation);
    }

    /**
     * @Override PapyrusContentsViewDelegate
     */
    @Override
    public void contentsViewDidSelectItemOfLocation(PapyrusContentsView contentsView, long location) {
        // Panels close only when the jump succeeded, so a NotFound location leaves them open. The
        // toolbar hides with animation only on tablets.
        if (this.jumpToLocation(location, false)) {
            this.setToolbarVisible(false, BaseKit.isTablet());
            this.setStatusBarVisible(false, true);
            this.dismissContentsViewAnimated(true);
        }
    }
    @Override
    public void contentsViewDidRequestToClose(PapyrusContentsView contentsView) {
        this.dismissContentsViewAnimated(true);
    }

    /**
     * @Override PapyrusThumbnailsViewDelegate
     */
    @Override
    public void thumbnailsViewDidSelectItemOfLocation(PapyrusThumbnailsView thumbnailsView, long location) {
        // Handled the same way as a contents selection, including dismissing the contents panel.
        if (this.jumpToLocation(location, false)) {
            this.setToolbarVisible(false, BaseKit.isTablet());
            this.setStatusBarVisible(false, true);
            this.dismissContentsViewAnimated(true);
        }
    }
    @Override
    public void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView thumbnailsView) {
        this.dismissThumbnailsViewAnimated(true);
    }

    /**
     * @Override PapyrusMarksViewDelegate
     */
    @Override
    public void marksViewDidSelectItemOfLocation(PapyrusMarksView marksView, long location) {
        if (this.jumpToLocation(location, false)) {
            this.setToolbarVisible(false, BaseKit.isTablet());
            this.setStatusBarVisible(false, true);
            this.dismissMarksViewAnimated(true);
        }
    }

    @Override
    public void marksViewDidDeleteMark(PapyrusMarksView marksView, PapyrusMark mark) {
        // A deleted highlight needs highlights and memo buttons redrawn; any other mark only
        // affects the bookmark ribbon.
        if (mark instanceof PapyrusHighlight) {
            mBookView.redrawHighlights();
            mBookView.reloadMemoButtons();
        } else {
            this.fixBookmarkVisibleAnimated(true);
        }
    }

    @Override
    public void marksViewDidRequestToClose(PapyrusMarksView marksView) {
        this.dismissMarksViewAnimated(true);
    }

    /**
     * @Override PapyrusBookViewMediaBarDelegate
     */
    @Override
    public void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar mediaBar, boolean success) {
        // Only a successful end on the audio bar while the sync timer runs moves to the next
        // block.
        if (mMediaSyncTimer != null && success && mediaBar == mAudioBar) {
            this.moveToNextMediaSyncBlock();
        }
    }

    @Override
    public void mediaBarDidRequestToClose(PapyrusBookViewMediaBar mediaBar) {
        this.setVisibleForMediaBar(false, mediaBar, true);
    }

    /**
     * @Override PapyrusBookPopupViewDelegate
     */
    @Override
    public void popupViewDidRequestToClose(PapyrusBookPopupView popupView) {
        // Hides the toolbar and status bar, refreshes objects, then closes the popup.
        this.setToolbarVisible(false, BaseKit.isTablet());
        this.setStatusBarVisible(false, true);
        this.updateVisibleObjects();
        this.dismissPopupViewAnimated(true);
    }

    @Override
    public String balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView balloonView, String key, String style) {
        return mBook.getValueForProperty(key, style);
    }

    @Override
    public ArrayList<String> bookViewToolbarGetBalloonTextForPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int pageIndex) {
        // The cover counts only for a whole book with a cover. One page is then taken off the
        // total and the index is shown as it is; otherwise the index is shown one-based. Example:
        // 101 pages with a cover at index 50, or 100 pages without one at index 49, both show
        // "50/100 - 50%". The percent is truncated.
        boolean includeCover = (mEpisode != null) ? false : mBook.hasCover();
        int numberOfPages = mBookView.getNumberOfPages();
        if (includeCover) {
            numberOfPages -= 1;
        }

        int pageIndex2 = includeCover ? pageIndex : pageIndex + 1;
        float progress = (float) pageIndex2 / (float) numberOfPages;
        int percent = (int) (progress * 100.0f);

        String pageTitle = mBook.getTitleForPageAtIndex(pageIndex);
        String progressString = String.format("%d/%d - %d%%", pageIndex2, numberOfPages, percent);

        String text0 = pageTitle;
        String text1;
        if (mBook.hasCover() && pageIndex2 == 0) {
            text1 = BKResources.getLocalizedString(R.string.label_book_cover, "표지");
        } else {
            text1 = progressString;
        }

        return NSArray.getArrayWithObjects(new String[]{text0, text1});
    }

    @Override
    public void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar) {
        // With live moves, the book view enters skimming mode. Otherwise the start page is
        // remembered, so letting go without moving stays on it.
        int currentPage = mBookView.getFirstPage() + mBookView.getCurrentPage();

        if (mMovePageWhileScrolling)
            mBookView.setSkimmingMode(true);
        else
            mScrollThumbPage = currentPage;

        this.setSettingsViewVisible(false, true);
        this.setSearchViewVisible(false, true);
    }

    @Override
    public void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar) {
        // The location from before the drag goes to history, so back returns there.
        this.pushLocationToHistory(mLastLocation);

        if (mMovePageWhileScrolling)
            mBookView.setSkimmingMode(false);
        else
            this.setCurrentPage(mScrollThumbPage, false);
    }

    @Override
    public void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int sliderPage) {
        // The slider reports book-view indices, and adding the first page makes them absolute for
        // setCurrentPage.
        int currentPage = mBookView.getFirstPage() + sliderPage;

        if (mMovePageWhileScrolling)
            this.setCurrentPage(currentPage, false);
        else
            mScrollThumbPage = currentPage;
    }

    @Override
    public int getNumberOfPagesInBookViewToolbar(PapyrusBookViewToolbar bookViewToolbar) {
        return mBookView.getNumberOfPages();
    }

    @Override
    public int getCurrentPageInBookViewToolbar(PapyrusBookViewToolbar bookViewToolbar) {
        return mBookView.getCurrentPage();
    }

    /**
     * @Override PapyrusMemoViewDelegate
     */
    @Override
    public void memoViewDidRequestToDelete(PapyrusMemoView memoView) {
        // The highlight is held until prompt 1001 is answered. Its confirming answer removes the
        // highlight, redraws and closes the memo.
        mCurrentHighlight = memoView.getHighlight();

        String msg = BKResources.getLocalizedString(R.string.msg_book_002, "메모를 삭제합니다."),
                title = BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                cancelTitle = BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                okTitle = BKResources.getLocalizedString(R.string.label_delete, "삭제");
        this.promptMessageWithNumber(1001, title, msg, cancelTitle, okTitle, null);
    }

    @Override
    public void memoViewDidRequestToShare(PapyrusMemoView memoView) {
        PapyrusHighlight highlight = memoView.getHighlight();
        String sourceText = mBook.getTextInRange(highlight.getRange());
        String shareText = mBookView.getShareTextForBookText(sourceText, memoView.getNoteText());
        this.presentShareViewWithText(shareText);
    }

    @Override
    public void memoViewDidRequestToClose(PapyrusMemoView memoView) {
        PapyrusHighlight highlight = memoView.getHighlight();

        // Only a changed note is written; it is then marked local and the book's marks are flagged
        // as altered.
        if (!highlight.getNoteText().equals(memoView.getNoteText())) {
            highlight.setNoteText(memoView.getNoteText());
            highlight.setSource("local");
            mBook.setMarksAltered();
        }

        // A highlight made for this memo is removed if its note ended up empty.
        if (mBookView.isHighlightingForMemo()) {
            if (highlight.getNoteText().length() == 0)
                mBook.removeMark(highlight);
            mBookView.setHighlightingForMemo(false);
        }

        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();

        this.dismissMemoViewAnimated(true);
    }


    /**
     * @Override PapyrusShareViewDelegate
     */
    @Override
    public void shareViewDidRequestToShareText(PapyrusShareView shareView, String text, String serviceType) {
        // 먼저 공유 권한을 체크한다.
        if (!mBook.isShareable()) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_book_009, "공유가 허용되지 않는 도서입니다."));
        } else {
            this.shareTextViaService(text, serviceType);
            this.dismissShareViewAnimated(true);
        }
    }

    @Override
    public void shareViewDidRequestToCopyText(PapyrusShareView shareView, String text) {
        // Same 400-character limit as bookViewDidCopyText; the share view closes after copying.
        if (!mBook.isCopyable()) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다."));
        } else {
            String theText;
            int maxLength = 400;
            if (text.length() > maxLength) {
                theText = text.substring(0, maxLength);
                theText = String.format("%s...", theText);
            } else {
                theText = text;
            }

            UIPasteboard.setString(theText);

            this.dismissShareViewAnimated(true);
        }
    }

    @Override
    public void shareViewDidRequestToClose(PapyrusShareView shareView) {
        this.dismissShareViewAnimated(true);
    }

    /**
     * @Override PapyrusSearchViewDatasource
     */
    @Override
    public int getNumberOfSearchResultsInSearchView(PapyrusSearchView searchView) {
        return mSearchResults.size();
    }

    @Override
    public UIView searchViewGetCellForSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        PapyrusSearchResultTableViewCell cell;
        String identifier = "PapyrusSearchResultTableViewCell";
        cell = (PapyrusSearchResultTableViewCell) mSearchView.getResultList().getResultTable()
                .dequeueReusableCellWithIdentifier(identifier);
        if (cell == null) {
            cell = PapyrusSearchResultTableViewCell.loadFromXml();
        }

        NSRange range = mSearchResults.get(index);
        cell.setBook(mBook);
        // The cell takes the result's start location as an int.
        cell.setLocation((int) range.location);
        cell.setTheme(this.getThemeForBook());
        cell.setOrientation(mBook.getOrientation());

        return cell;
    }

    @Override
    public float searchViewGetSearchResultHeightForRowAtIndex(PapyrusSearchView searchView, int index) {
        return PapyrusSearchResultTableViewCell.heightFromXml();
    }

    @Override
    public void searchViewDidSelectSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        NSRange range = mSearchResults.get(index);

        this.pushLocationToHistory(mLastLocation);
        this.setLocation(range.location, false);

        // When the result is on the page already shown, setCurrentPage made no call to the book
        // view, so the visible results and the page are refreshed here.
        int localPageIndex = mBook.getPageIndexForLocation(range.location) - mBookView.getFirstPage();

        if (localPageIndex == mBookView.getCurrentPage()) {
            this.reloadVisibleSearchResults();
            this.redrawVisibleContentViewAtPageIndex(localPageIndex);
        }

        this.hideAllUserInterfaceElementsAnimated(true);

        this.suspendOrResumeVisibleObjects();
    }

    @Override
    public void searchViewDidTabForCategory(PapyrusSearchView searchView, String category) {
        String keyword = searchView.getSearchBar().getKeyword();
        this.searchKeyword(keyword, category);
    }

    @Override
    public void searchViewDidRequestToClose(PapyrusSearchView searchView) {
        this.setSearchViewVisible(false, true);
        this.suspendOrResumeVisibleObjects();
    }

    /**
     * @Override BKSearchBarDelegate
     */
    @Override
    public void searchBarDidQueryKeyword(BKSearchBarView searchBar, String keyword) {
        String category = mSearchView.getCategory();
        this.searchKeyword(keyword, category);
    }

    @Override
    public void searchBarDidClearKeyword(BKSearchBarView searchBar) {
        // 만약 검색중이면, 검색을 중단한다.
        if (mTextSearcher.isSearching()) {
            // mDeferredKeyword is cleared as well, so the cancelled search is not followed by
            // another.
            mDeferredKeyword = null;
            mTextSearcher.cancelSearching();
        }

        // 현재 표시된 검색결과를 지운다.
        this.removeVisibleSearchResults();
        this.redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());

        // 모든 검색 결과를 삭제한다.
        mSearchResults.clear();
        mSearchView.getResultList().reloadData();
    }

    /**
     * @Override PapyrusTextSearcherDelegate
     */
    @Override
    public void textSearcherDidFindTextAtRange(PapyrusTextSearcher searcher, NSRange range) {
        // Each found range is appended, and its row is inserted at the end of the list.
        mSearchResults.add(range);
        mSearchView.getResultList().addResultAtIndex(mSearchResults.size() - 1);
    }

    @Override
    public void textSearcherDidStartSearching(PapyrusTextSearcher searcher) {
        // initialize variables
        mSearchResults.clear();

        // remove results
        this.removeVisibleSearchResults();
        this.redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());

        // update table
        mSearchView.getResultList().reloadData();
    }

    @Override
    public void textSearcherDidFinishSearching(PapyrusTextSearcher searcher, boolean cancelled) {
        if (cancelled) {
            // 진행중인 검색의 취소가 완료되었기 때문에 새로운 검색이 있다면, 시작한다.
            if (mDeferredKeyword != null) {
                mTextSearcher.searchText(mDeferredKeyword);

                // 새로운 검색이 시작되었으니 보류 중인 키워드를 초기화한다.
                mDeferredKeyword = null;
            }
            return;
        }

        // An empty result set raises an alert. Shown pages are redrawn only when a match lies on
        // them.
        if (mSearchResults.size() == 0) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_search_001, "검색 결과가 없습니다."));

        }

        if (this.hasVisibleSearchResults())
            this.redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
    }

    @Override
    public float getFontSizeForBookSettingsView(PapyrusBookSettingsView settingsView) {
        // The font size comes from the book, while the scale values come from the shared settings.
        return mBook.getFontSize();
    }
    @Override
    public float getFontScaleForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    @Override
    public float getSpacingScaleForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getSpacingScale();
    }

    @Override
    public float getMarginScaleForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getMarginScale();
    }

    @Override
    public String getThemeForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return this.getThemeForBook();
    }

    @Override
    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView settingsView) {
        // Reports the book's own turn effect when it has one, the same precedence as
        // getTurnEffectForBookView.
        if (mBook.getTurnEffect() != null)
            return mBook.getTurnEffect();
        else
            return PapyrusBookSettings.getSharedSettings().getTurnEffect();
    }
    @Override
    public float getBrightnessForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getBrightness();
    }

    @Override
    public boolean isAutoPageTurnForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().isAutoPageTurn();
    }

    @Override
    public boolean isAutoSyncForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().isAutoSync();
    }

    @Override
    public void bookSettingsViewDidChangeFontScale(PapyrusBookSettingsView settingsView, float fontScale) {
        // Scale changes are only stored here; closing the settings panel reloads the book with
        // them.
        PapyrusBookSettings.getSharedSettings().setFontScale(fontScale);
    }

    @Override
    public void bookSettingsViewDidChangeSpacingScale(PapyrusBookSettingsView settingsView, float spacingScale) {
        PapyrusBookSettings.getSharedSettings().setSpacingScale(spacingScale);
    }

    @Override
    public void bookSettingsViewDidChangeMarginScale(PapyrusBookSettingsView settingsView, float marginScale) {
        PapyrusBookSettings.getSharedSettings().setMarginScale(marginScale);
    }


  /**
   * Callbacks to the screen that owns the reader. The boolean and value methods are read
   * synchronously during page moves, prompts and startup.
   */
  public interface Delegate {
    boolean isBlindModeForBookViewController(PapyrusBookViewController controller);
    boolean hasNextItemForBookViewController(PapyrusBookViewController controller);
    boolean hasPrevItemForBookViewController(PapyrusBookViewController controller);
    boolean shouldPromptNextItemForBookViewController(PapyrusBookViewController controller);
    boolean shouldPromptPrevItemForBookViewController(PapyrusBookViewController controller);
    void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController controller, long location);
    void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController controller, long location);
    void bookViewControllerDidMoveToLocation(PapyrusBookViewController controller, long location);
    void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController controller);
    void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController controller);
    void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController controller);
    void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController controller);
    void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController controller, String identifier);
    void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController controller, String identifier, String episodeName);
    boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController controller);
    void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController controller);
    String getPointsTypeForBookViewController(PapyrusBookViewController controller);
    long getTotalPointsForBookViewController(PapyrusBookViewController controller);
    void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController controller, long duration);
    void bookViewControllerDidSaveMark(PapyrusBookViewController controller, PapyrusMark mark);
    void bookViewControllerDidConsumePoints(PapyrusBookViewController controller, long points);
    void bookViewControllerDidExhaustPoints(PapyrusBookViewController controller);
    void bookViewControllerDidFireAction(PapyrusBookViewController controller, String actionName, PapyrusActionParams params);
    HashMap<String,Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController controller, long location);
  }

  /**
   * Milliseconds of reading between reports to the delegate, one minute here.
   */
  protected long getIntervalForReadingDuration() {
    return 60 * 1000;
  }

  /**
   * Milliseconds of reading between points charges, one minute here.
   */
  protected long getIntervalToConsumeTimePoints() {
    return 60 * 1000;
  }

  /**
   * When true, closing the settings panel reloads the book so the new scales take effect.
   */
  protected boolean reloadsWhenChangeSettings() {
    return true;
  }

  /**
   * Stores the theme, applies it to the bars, the panels and an open popup, and sets the book
   * view's theme. Cached object views are then released, and page objects are suspended or
   * resumed.
   */
  @Override
  public void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView settingsView, String theme) {
    PapyrusBookSettings.getSharedSettings().setTheme(theme);

    mTitleBar.setTheme(theme);
    mToolbar.setTheme(theme);
    mAudioBar.setTheme(theme);
    mVideoBar.setTheme(theme);
    mPointsBar.setTheme(theme);

    mSettingsView.setTheme(theme);
    mContentsView.setTheme(theme);
    mThumbnailsView.setTheme(theme);
    mMarksView.setTheme(theme);
    mSearchView.setTheme(theme);

    if(mPopupView != null)
      mPopupView.setTheme(theme);

    mBookView.setTheme(getThemeForBookView());
    purgeCachedObjects();
    suspendOrResumeVisibleObjects();

    updateStatusBarAppearance();
  }

  @Override
  public void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView settingsView, String turnEffect) {
    PapyrusBookSettings.getSharedSettings().setTurnEffect(turnEffect);
    mBookView.setTurnEffect(getTurnEffectForBookView());
    purgeCachedObjects();
  }

  @Override
  public void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView settingsView, float brightness) {
    PapyrusBookSettings.getSharedSettings().setBrightness(brightness);
    mBrightnessMask.setAlpha(getAlphaForBrightnessMask());
  }

  @Override
  public void bookSettingsViewDidChangeAutoPageTurn(PapyrusBookSettingsView settingsView, boolean autoPageTurn) {
    PapyrusBookSettings.getSharedSettings().setAutoPageTurn(autoPageTurn);
  }

  @Override
  public void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView settingsView, boolean autoSync) {
    PapyrusBookSettings.getSharedSettings().setAutoSync(autoSync);

    // The setting is stored either way, but sync only starts or stops for books that support
    // autosync.
    if(!mBook.isAutosync())
      return;

    if(autoSync) {
      clearHighlightOnCurrentSyncBlock();
      syncMediaForCurrentPage();
      mToolbar.getSpeechStartButton().setHidden(true);
      mToolbar.getSpeechStopButton().setHidden(false);
    } else {
      clearHighlightOnCurrentSyncBlock();
      stopMediaSyncTimer();
      mAudioBar.stop();
      mToolbar.getSpeechStartButton().setHidden(false);
      mToolbar.getSpeechStopButton().setHidden(true);
    }
  }

  /**
   * When reloading is enabled, the book reloads on a background thread behind a frozen message. On
   * the main thread, the page range and first page are then recomputed, the book view reloads, and
   * the reader returns to mLastLocation. Scheduled objects are torn down at once, before the
   * reload finishes.
   */
  @Override
  public void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView settingsView) {
    if(reloadsWhenChangeSettings()) {
      freezeWithMessage(BKResources.getLocalizedString(R.string.info_adjusting, "조정 중..."));

      // Reload the book off the main thread, then rebuild the view with the new settings
      BaseKit.performBlockInBackground(new Runnable() {
        @Override
        public void run() {
          mBook.reload();

          BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
              mBeginLocation = getLocationForEpisode(mEpisode);
              mPageRange = getPageRangeForEpisode(mEpisode);
              mBookView.setReverseDirection(mBook.isReverseDirection());
              mBookView.setFirstPage((int) mPageRange.location);
              mToolbar.setReverseDirection(mBook.isReverseDirection());

              mBookView.reloadData();

              mBookView.flushReusablePageViews();

              setLocation(mLastLocation, false);
              unfreeze();
            }
          });
        }
      });

      deactivateScheduledObjects();
    }

    setSettingsViewVisible(false, true);
    setStatusBarVisible(false, true);
  }

  /**
   * Losing audio focus, permanently or for a while, pauses any playing audio or video and shows
   * its bar.
   */
  @Override
  public void audioSessionDidChangeFocusForReason(int changeReason) {
    if((changeReason == AudioManager.AUDIOFOCUS_LOSS) ||
            (changeReason == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
      if(mAudioBar.isPlaying()) {
        mAudioBar.pause();
        setAudioBarVisible(true, true);
      }
      if(mVideoBar.isPlaying()) {
        mVideoBar.pause();
        setVideoBarVisible(true, true);
      }
    }
  }

  @Override
  public void audioSessionDidRequestToResignRemoteControl() {

  }

  /**
   * Tags are the numbers passed to promptMessageWithNumber in this class, and which 1 is handled
   * as the confirming answer. For 1005 and 1006, which 2 closes the reader, and 1003 returns to
   * the last allowed page whatever the answer.
   */
  @Override
  protected void didClickButtonAtIndex(int which, int tag) {
    if(tag == 1001) {
      if(which == 1) {
        mBook.removeMark(mCurrentHighlight);
        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        mBookView.cancelSelection();

        dismissMemoViewAnimated(true);
        mCurrentHighlight = null;
      }
    } else if(tag == 1002) {
      if (which == 1) {
        pushLocationToHistory(mLastLocation);
        setLocation(mLocationToUpdate, true);
      }
    } else if(tag == 1003) {
      // mLastPageIndex is absolute, which is the form setCurrentPage expects.
      setCurrentPage(mLastPageIndex, true);
    } else if(tag == 1004) {
      if(which == 1) {
        if (mUsesTimePoints) {
          stopUsingTimePoints();
        }

        mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, mBook.getIdentifier());
      }
    } else if(tag == 1005) {
      if (which == 1) {
        if (mUsesTimePoints) {
          stopUsingTimePoints();
        }
        mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
      } else if(which == 2) {
        dismissViewController(true);
      }
    } else if(tag == 1006) {
      if (which == 1) {
        if (mUsesTimePoints) {
          stopUsingTimePoints();
        }
        mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
      } else if(which == 2) {
        dismissViewController(true);
      }
    } else if(tag == 1007) {
      if (which == 1) {
        dismissViewController(true);
      }
    } else if(tag == 1008) {
      if(which == 1) {
        startExamForIdentifier(mSectionToPrompt);
        mSectionToPrompt = null;
      } else {
        mSectionToPrompt = null;
      }
    } else if(tag == 1009) {
      if(which == 1) {
        scoreCurrentExam();
        stopCurrentExam();
      }
    } else if(tag == 1010) {
      if(which == 1) {
        scoreCurrentExam();
        stopCurrentExam();
      }
    } else if(tag == 1011) {
      if(which == 1) {
        resetExamForIdentifier(mSectionToPrompt);
        mSectionToPrompt = null;
      }
    } else if(tag == 1012) {
      // Stopping in the middle of an exam discards its answers and score before stopping it.
      if(which == 1) {
        resetExamForIdentifier(mExamSection.getIdentifier());
        stopCurrentExam();
      }
    }
  }

  public void homeButtonPressed(View sender) {
    dismissViewController(true);
  }

  public void contentsButtonPressed(View sender) {
    presentContentsView();
  }

  public void marksButtonPressed(View sender) {
    presentMarksViewWithViewMode(mLastMarksMode);
  }

  public void bookmarkButtonPressed(View sender) {
    toggleCurrentPageBookmark();
    setStatusBarVisible(false, true);
    hideAllMenuViewsAnimated(true);
    suspendOrResumeVisibleObjects();
  }

  /**
   * The lock button shows while locked, so pressing it unlocks and swaps the buttons. The choice
   * is saved to the shared settings and the orientation is configured again.
   */
  public void rotateLockButtonPressed(View sender) {
    mRotateLocked = false;
    mToolbar.getRotateLockButton().setHidden(true);
    mToolbar.getRotateUnlockButton().setHidden(false);

    PapyrusBookSettings.getSharedSettings().setRotateLocked(mRotateLocked);
    configureOrientation();
  }

  /**
   * Locks rotation, swaps the buttons and saves the choice.
   */
  public void rotateUnlockButtonPressed(View sender) {
    mRotateLocked = true;
    mToolbar.getRotateLockButton().setHidden(false);
    mToolbar.getRotateUnlockButton().setHidden(true);

    PapyrusBookSettings.getSharedSettings().setRotateLocked(mRotateLocked);
    configureOrientation();
  }

  /**
   * Books with sync blocks start media sync from the current page; others speak from mLastLocation
   * unless speech is already running. The buttons swap either way.
   */
  public void speechStartButtonPressed(View sender) {
    if(mMediaSyncer.hasBlocks()) {
      syncMediaForCurrentPage();
    } else {
      if(!mTextToSpeech.isSpeaking()) {
        speakTextAtLocation(mLastLocation);
      }
    }

    mToolbar.getSpeechStartButton().setHidden(true);
    mToolbar.getSpeechStopButton().setHidden(false);
  }

  /**
   * Stops media sync and audio, or cancels speech, then swaps the buttons back.
   */
  public void speechStopButtonPressed(View sender) {
    if(mMediaSyncer.hasBlocks()) {
      clearHighlightOnCurrentSyncBlock();
      stopMediaSyncTimer();
      mAudioBar.stop();
    } else {
      if(mTextToSpeech.isSpeaking()) {
        mTextToSpeech.cancelSpeaking();
      }
    }

    mToolbar.getSpeechStartButton().setHidden(false);
    mToolbar.getSpeechStopButton().setHidden(true);
  }

  /**
   * Toggles the settings panel. Opening it hides the toolbar and search view and shows the status
   * bar.
   */
  public void settingsButtonPressed(View sender) {
    if(!isSettingsViewVisible()) {
      setSettingsViewVisible(true, true);
      setToolbarVisible(false, true);
      setStatusBarVisible(true, true);
      setSearchViewVisible(false, true);
    } else {
      setSettingsViewVisible(false, true);
    }

    suspendOrResumeVisibleObjects();
  }

  public void historyBackButtonPressed(View sender) {
    goBackWithHistory();
  }

  public void prevContentsButtonPressed(View sender) {
    moveToPrevContents();
  }

  public void nextContentsButtonPressed(View sender) {
    moveToNextContents();
  }

  /**
   * Points are charged before the previous item is opened.
   */
  public void prevButtonPressed(View sender) {
    if(mUsesTimePoints) {
      stopUsingTimePoints();
    }
    mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
  }

  /**
   * Points are charged before the next item is opened.
   */
  public void nextButtonPressed(View sender) {
    if(mUsesTimePoints) {
      stopUsingTimePoints();
    }
    mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
  }

  /**
   * Toggles the search view. Opening it hides the toolbar and settings and shows the status bar.
   */
  public void searchButtonPressed(View sender) {
    if(!isSearchViewVisible()) {
      setSearchViewVisible(true, true);
      setStatusBarVisible(true, true);
      setToolbarVisible(false, true);
      setSettingsViewVisible(false, true);
    } else {
      setSearchViewVisible(false, true);
    }
    suspendOrResumeVisibleObjects();
  }

  public void closeButtonPressed(View sender) {
    setSearchViewVisible(false, true);
    suspendOrResumeVisibleObjects();
  }

  /**
   * The book's review is written in the store: a "review" action goes to the delegate the way the
   * book's other actions do, with the book as its "item".
   */
  public void reviewButtonPressed(View sender) {
    HashMap<String, Object> data = new HashMap<String, Object>();
    data.put("action", "review");
    performActionForDataDict(data);
  }

  public void pointsInfoButtonPressed(View sender) {
    mDelegate.bookViewControllerDidRequestToShowPointsInfo(this);
    hideAllUserInterfaceElementsAnimated(true);
  }

  public void stopExamButtonPressed(View sender) {
    String message = BKResources.getLocalizedString(R.string.msg_exam_006, "시험을 중단하시겠습니까?");
    promptMessageWithNumber(1012,
            BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
            BKResources.getLocalizedString(R.string.label_cancel, "취소"),
            BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
    hideAllUserInterfaceElementsAnimated(true);
  }

  /**
   * saveImageWithParams ends here for both bundled and downloaded images; the body is empty in
   * this class.
   */
  protected void saveImageToTarget(UIImage image, String targetName) {

  }

  protected void shuffleRandomObjectsInPage(int pageIndex) {

  }

  protected void recordAudioWithParams(PapyrusActionParams params) {

  }

  protected void recordVideoWithParams(PapyrusActionParams params) {

  }

  protected void recordVideoWithPopupViewForOwnerWithParams(PapyrusPageView ownerPageView, PapyrusActionParams params) {

  }

  protected void playVideoWithPopupViewForOwnerWithParams(PapyrusPageView ownerPageView, PapyrusActionParams params) {

  }

  /**
   * The text goes to Android's share sheet, which offers the apps that take text; the service that
   * was picked in the book names the sheet.
   */
  protected void shareTextViaService(String shareText, String shareTarget) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, shareText);
    startActivity(Intent.createChooser(intent, shareTarget));
  }

  public void didUpdateReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps) {

  }

  /**
   * Billing results that the billing helper accepts are consumed here, and all others reach the
   * base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // In-app billing results are handled by the billing helper first
    if(requestCode == 32769 && GoogleIabHelper.getInstance().handleActivityResult(resultCode, data)) {
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected boolean handleKeyDown(int keyCode, KeyEvent event) {
    // D-pad left and right go to the previous and next page, so reverse and vertical books follow
    // their own direction.
    if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
      moveToPrevPage();
      return true;
    } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      moveToNextPage();
      return true;
    }
    return super.handleKeyDown(keyCode, event);
  }

  /**
   * Back is offered in this order: the delegate, the book view, the contents and marks panels, the
   * settings panel (except in story books), an open popup, then the menus. With the toolbar
   * visible, back closes the reader; with another menu it only hides the menus.
   */
  @Override
  protected boolean handleBackPressed(boolean animated) {
    if(mDelegate.bookViewControllerDidRequestToHandleBackPressed(this)) {
      return true;
    }
    if(mBookView.handleBackPressed(animated)) {
      return true;
    }
    if(mContentsView.getAlpha() > 0) {
      dismissContentsViewAnimated(true);
      return true;
    }
    if(mMarksView.getAlpha() > 0) {
      dismissMarksViewAnimated(true);
      return true;
    }
    if(!mBook.isStory()) {
      if(mSettingsView.getAlpha() > 0) {
        // Closing settings with back runs the same path as the close button, including the reload.
        bookSettingsViewDidRequestToClose(mSettingsView);
        return true;
      }
    }
    if(mPopupView != null) {
      dismissPopupViewAnimated(true);
      return true;
    }
    if(isAnyMenuViewVisible()) {
      if(isToolbarVisible()) {
        dismissViewController(true);
        return true;
      } else {
        hideAllMenuViewsAnimated(true);
        return true;
      }
    }
    return super.handleBackPressed(animated);
  }

  /**
   * Stops every clock and player, pausing a running exam so it can resume next time. It then
   * detaches the book view and searcher delegates, tears down scheduled objects and unregisters
   * from audio focus.
   */
  @Override
  public void viewDidUnload() {
    super.viewDidUnload();

    if(mUsesTimePoints) {
      stopUsingTimePoints();
    }
    if(mExamSection != null) {
      pauseExam();
    }
    if(mReadingTimer != null) {
      stopReadingTimer();
    }
    if(mMediaSyncTimer != null) {
      stopMediaSyncTimer();
    }
    if(mAudioBar.isPlaying()) {
      mAudioBar.stop();
    }
    if(mVideoBar.isPlaying()) {
      mVideoBar.stop();
    }
    if(mTextSearcher.isSearching()) {
      mTextSearcher.cancelSearching();
    }
    if(mTextToSpeech.isSpeaking()) {
      mTextToSpeech.cancelSpeaking();
    }

    mBookView.setDelegate(null);
    mTextSearcher.setDelegate(null);

    deactivateScheduledObjects();
    removeAudioObserver();
  }

  @Override
  protected void didReceiveMemoryWarning() {
    super.didReceiveMemoryWarning();

    // Frees the book view's recycled page views under memory pressure.
    mBookView.flushReusablePageViews();
  }

  /**
   * Releases both media bars after the base class releases its own resources.
   */
  @Override
  public void release() {
    super.release();

    mAudioBar.release();
    mVideoBar.release();
  }

  @Override
  public void blindControlDidSwipeWithDirection(PapyrusBlindControlView blindControlView, UISwipeGestureRecognizer.SwipeGestureDirection direction, int numberOfTouches) {

  }

  @Override
  public void blindControlDidTapWithNumberOfTaps(PapyrusBlindControlView blindControlView, int numberOfTaps, int numberOfTouches) {

  }

  @Override
  public void bookViewDidEndAnimation(BKBookView bookView) {

  }

  @Override
  public BKWebProcessPool getWebProcessPoolForBookView(PapyrusBookView bookView) {
    return null;
  }

  @Override
  public void bookViewDidLoadPageAtIndex(BKBookView bookView, int pageIndex) {

  }

  @Override
  public void bookViewDidUnloadPageAtIndex(BKBookView bookView, int pageIndex) {

  }

  @Override
  public void bookViewDidEndSelection(PapyrusBookView bookView) {

  }

  @Override
  public void bookViewDidRemoveHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {

  }

  @Override
  public void bookViewDidChangeColorOfHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {

  }

  @Override
  public void bookViewObjectViewDidRestoreContent(PapyrusBookView bookView, PapyrusObjectView objectView) {

  }

  @Override
  public void marksViewDidSwitchToMode(PapyrusMarksView marksView, PapyrusMarksView.PapyrusMarksViewMode mode) {

  }

  @Override
  public void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar mediaBar) {

  }

  @Override
  public void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar mediaBar) {

  }

  @Override
  public void textToSpeechDidFinishSpeakingSuccessfully(PapyrusTextToSpeech textToSpeech, boolean successfully) {

  }

  @Override
  public void textToSpeechDidStartSpeaking(PapyrusTextToSpeech textToSpeech) {

  }

  @Override
  public void textToSpeechWillSpeakTextForRange(PapyrusTextToSpeech textToSpeech, NSRange range) {

  }

}
