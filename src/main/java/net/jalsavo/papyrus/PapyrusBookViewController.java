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
	protected PapyrusBook mBook;
	protected String mEpisode;
	protected long mBeginLocation;
	protected NSRange mPageRange;
	protected boolean mIgnoreLocation;
	protected NSOperationQueue mOperationQueue;
	protected PapyrusBookView mBookView;
	protected boolean mViewAppeared;
	protected boolean mLockRotateLocation;
	protected boolean mLockSyncLocation;
	protected int mOffsetBeforeRotation;
	protected ArrayList<Long> mLocationHistory;
	protected ArrayList<PapyrusObject> mObjectCache;
	protected ArrayList<PapyrusObject> mObjectsToDeactivate;
	protected ArrayList<NSRange> mSearchResults;
	protected ArrayList<NSRange> mVisibleSearchResults;
	protected PapyrusTextSearcher mTextSearcher;
	protected String mDeferredKeyword;
	protected PapyrusTextToSpeech mTextToSpeech;
	protected PapyrusActionDispatcher mActionDispatcher;
	protected PapyrusMediaSyncer mMediaSyncer;
	protected PapyrusMediaSyncBlock mCurrentSyncBlock;
	protected PapyrusHighlight mCurrentHighlight;
	protected PapyrusBookViewAudioBar mAudioBar;
	protected long mAvailableTimePoints;
	protected PapyrusBlindControlView mBlindControlView;
	protected UIView mBrightnessMask;
	protected PapyrusContentsView mContentsView;
	protected ArrayList<PapyrusLabel> mDateLabels;
	protected HashMap<PapyrusLabel, Date> mDatesDict;
	protected Delegate mDelegate;
	protected PapyrusBookViewExamBar mExamBar;
	protected PapyrusExamSection mExamSection;
	protected long mExamTime;
	protected Timer mExamTimer;
	protected boolean mExhaustsTimePoints;
	protected long mLastLocation;
	protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
	protected UIInterfaceOrientation mLastOrientation;
	protected int mLastPageIndex;
	protected long mLocationToUpdate;
	protected PapyrusMarksView mMarksView;
	protected Timer mMediaSyncTimer;
	protected PapyrusMemoView mMemoView;
	protected PapyrusMessageView mMessageView;
	protected boolean mMovePageWhileScrolling;
	protected PapyrusBookViewPointsBar mPointsBar;
	protected PapyrusBookPopupView mPopupView;
	protected long mReadingDuration;
	protected Timer mReadingTimer;
	protected boolean mRotateLocked;
	protected int mScrollThumbPage;
	protected PapyrusSearchView mSearchView;
	protected String mSectionToPrompt;
	protected PapyrusBookSettingsView mSettingsView;
	protected PapyrusShareView mShareView;
	protected PapyrusThumbnailsView mThumbnailsView;
	protected Timer mTimePointsTimer;
	protected long mTimePointsToConsume;
	protected ArrayList<PapyrusLabel> mTimerLabels;
	protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
	protected PapyrusBookViewTitleBar mTitleBar;
	protected PapyrusBookViewToolbar mToolbar;
	protected Date mUpdateDateForExam;
	protected Date mUpdateDateForReading;
	protected Date mUpdateDateForTimePoints;
	protected boolean mUsesTimePoints;
	protected PapyrusBookViewVideoBar mVideoBar;
	protected PapyrusBookViewMediaBar mVisibleMediaBar;
	private static class InitialParams
	{
		public PapyrusBook book;
		public String episode;
		public long location;
		public boolean ignoreLocation;
		public Delegate delegate;
	};
	/**
	 * The constructor takes no arguments, so setInitialParams must be called just before
	 * construction. The constructor consumes the params and clears them, so they apply to one
	 * controller only. Without them, the book and the other fields set in initWithBook stay null.
	 */
	private static InitialParams sInitialParams;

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

	public PapyrusBookViewController()
	{
		super();

		if (sInitialParams != null) {
			initWithBook(sInitialParams.book, sInitialParams.episode, sInitialParams.location, sInitialParams.ignoreLocation);
			setDelegate(sInitialParams.delegate);
		}
		sInitialParams = null;
	}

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
		// 2147483646 is the sentinel for "no offset captured before rotation"; rotation code only
		// captures an offset while this value is still set, and only restores one when it is not.
		mOffsetBeforeRotation = 2147483646;
		mLocationHistory = new ArrayList<Long>();
		mObjectCache = new ArrayList<PapyrusObject>();
		mObjectsToDeactivate = new ArrayList<PapyrusObject>();
		mTextSearcher = new PapyrusTextSearcher(mBook);
		mTextSearcher.setDelegate(this);
		mSearchResults = new ArrayList<NSRange>();
		mVisibleSearchResults = new ArrayList<NSRange>();
		mTextToSpeech = new PapyrusTextToSpeech(mBook);
		mTextToSpeech.setDelegate(this);
		mMediaSyncer = new PapyrusMediaSyncer(mBook.getMediaSyncBlocksForEpisode(mEpisode));
		mLastMarksMode = PapyrusMarksView.PapyrusMarksViewMode.ALL;
	}

	@Override
	protected String getXmlName()
	{
		if (BaseKit.isTablet())
			return "bookview_controller_tablet";
		else
			return "bookview_controller_phone";
	}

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

		mLastOrientation = UIInterfaceOrientation.Unknown;

		mTitleBar.getTitleLabel().setText(getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null));
		mTitleBar.getSearchButton().setHidden(!mBook.isSearchable() || mBook.isAudio());
		mTitleBar.setTheme(theme);

		mPointsBar.setHidden(true);
		mExamBar.setHidden(true);

		mPointsBar.setTheme(theme);
		mExamBar.setTheme(theme);

		// A book that cannot rotate is always locked. Otherwise the stored user preference
		// decides. This must be set before configureOrientation and the lock buttons below read
		// it.
		mRotateLocked = !mBook.isRotatable();
		if (mRotateLocked == false)
			mRotateLocked = isRotateLocked();

		// mDelegate must be set by this point; it is dereferenced unconditionally.
		if (isBlindMode() || mDelegate.isBlindModeForBookViewController(this))
			enableBlindControl();

		configureOrientation();

		mToolbar.setReverseDirection(mBook.isReverseDirection());
		mToolbar.getContentsButton().setHidden(!mBook.hasTocSections());
		mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
		mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
		mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
		mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);
		mToolbar.getSpeechStartButton().setHidden(false);
		mToolbar.getSpeechStopButton().setHidden(true);
		mToolbar.setTheme(theme);
		mToolbar.attachPageInfo();

		mVideoBar.setAlpha(0);
		mAudioBar.setAlpha(0);
		mVideoBar.setTheme(theme);
		mAudioBar.setTheme(theme);

		mSettingsView.reloadData();
		mSettingsView.setTheme(theme);

		mBrightnessMask.setEnabled(false);
		mBrightnessMask.setAlpha(getAlphaForBrightnessMask());

		mContentsView.setBook(mBook);
		mContentsView.setEpisode(mEpisode);
		mContentsView.setDelegate(this);
		mContentsView.setAlpha(0);
		mContentsView.setTheme(theme);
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

		BaseKit.performBlockAfterDelay(300, new Runnable() {
			@Override
			public void run()
			{
				mBookView.setTurnEffect(getTurnEffectForBookView());
			}
		});

		updateContentsButtons();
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

		addAudioObserver();

		updateStatusBarAppearance();
	}

	@Override
	public boolean shouldAutorotate()
	{
		if (mRotateLocked == true)
			return false;

		return super.shouldAutorotate();
	}

	@Override
	public int getAvailableInterfaceOrientations()
	{
		// Returns 0 when there is no book or it supports neither orientation.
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

	@Override
	public void willRotateToInterfaceOrientation(UIInterfaceOrientation interfaceOrientation, int duration)
	{
		super.willRotateToInterfaceOrientation(interfaceOrientation, duration);

		mBookView.hideFootnoteAnimated(true);
		mBookView.setFrozen(false, true);
		mBookView.setBookmarkVisible(false, false);

		// Work is done only for a real orientation change. Re-reporting the current orientation
		// changes nothing beyond the UI resets above.
		if (interfaceOrientation != getInterfaceOrientation()) {
			// Only the first location is captured, so a rotation that starts before the previous
			// one has settled does not overwrite the offset taken before either began.
			if (mOffsetBeforeRotation == 2147483646)
				mOffsetBeforeRotation = (int)getCurrentLocation();

			mLockRotateLocation = true;

			// Visible objects are cached here and purged in didRotateFromInterfaceOrientation, so
			// they survive the page reload done by the rotation.
			cacheVisibleObjects();

			rotateToInterfaceOrientation(interfaceOrientation);
		}
	}

	@Override
	public void didRotateFromInterfaceOrientation(UIInterfaceOrientation interfaceOrientation)
	{
		super.didRotateFromInterfaceOrientation(interfaceOrientation);

		// Returning to the location captured before rotation keeps the reader on the same content
		// once pagination has changed.
		if (mOffsetBeforeRotation != 2147483646)
			setLocation(mOffsetBeforeRotation, false);

		fixBookmarkVisibleAnimated(true);

		purgeCachedObjects();
	}

	@Override
	protected void viewWillAppear(boolean animated)
	{
		super.viewWillAppear(animated);

		// Reconfigure orientation
		if (mLastOrientation != getInterfaceOrientation()) {
			cacheVisibleObjects();
			rotateToInterfaceOrientation(getInterfaceOrientation());
			// 2147483646 means no location is stored, so the page is left where the reload put it.
			if (mLastLocation != 2147483646L)
				setLocation(mLastLocation, false);
			purgeCachedObjects();
		}

		hideAllUserInterfaceElementsAnimated(false);
		mBookView.setBookmarkVisible(false, false);

		UIApplication.getSharedApplication().setIdleTimerDisabled(true);
		// Screen capture is blocked only in non-debuggable builds. viewDidDisappear undoes it
		// under the same condition, so the two calls stay paired.
		if (BaseKit.isDebuggable() == false)
			UIApplication.getSharedApplication().setScreenCaptureDisabled(true);

		// startReading runs only on the first appearance, not each time the view returns from
		// being covered.
		if (mViewAppeared == false) {
			startReading();
			performActionWhenStartReading();
		}

		mViewAppeared = true;
	}

	@Override
	protected void viewDidDisappear(boolean animated)
	{
		super.viewDidDisappear(animated);

		if (mUsesTimePoints == true)
			stopUsingTimePoints();

		// Reading stops only on dismissal. A view that is merely covered keeps its reading
		// session.
		if (isBeingDismissed() == true)
			stopReading();

		UIApplication.getSharedApplication().setIdleTimerDisabled(false);
		if (BaseKit.isDebuggable() == false)
			UIApplication.getSharedApplication().setScreenCaptureDisabled(false);
	}

	@Override
	protected UIStatusBarStyle getPreferredStatusBarStyle()
	{
		final String theme = getThemeForBook();

		// With no theme, the status bar defaults to light content.
		if (theme != null)
			return PapyrusThemeData.getSharedData().getStatusBarStyleForTheme(theme);

		return UIStatusBarStyle.LightContent;
	}

	protected void rotateToInterfaceOrientation(UIInterfaceOrientation interfaceOrientation)
	{
		Orientation orientation = getBookOrientationForInterfaceOrientation(interfaceOrientation);
		if (mBook.getOrientation() != orientation) {
			// The highlight is cleared before the orientation changes because the sync blocks are
			// rebuilt for the new orientation below.
			clearHighlightOnCurrentSyncBlock();

			mBook.setOrientation(orientation);

			// The syncer is rebuilt from the new orientation's blocks. If a sync block was active,
			// the audio bar's current time is fed back so syncing continues from the same point.
			mMediaSyncer = new PapyrusMediaSyncer(mBook.getMediaSyncBlocksForEpisode(mEpisode));

			if (mCurrentSyncBlock != null)
				mMediaSyncer.setTimeForMediaName(mAudioBar.getCurrentTime(), mCurrentSyncBlock.getMediaName());
		}

		// The begin location and page range depend on the orientation, so they are recomputed even
		// when the book orientation did not change.
		mBeginLocation = getLocationForEpisode(mEpisode);
		mPageRange = getPageRangeForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);

		mBookView.setReverseDirection(mBook.isReverseDirection());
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

		// Reloading and then flushing reusable page views keeps page views laid out for the old
		// orientation from being reused.
		mBookView.reloadData();
		mBookView.flushReusablePageViews();

		layoutWithInterfaceOrientation(interfaceOrientation);

		// viewWillAppear compares against this to decide whether a rotation happened while the
		// view was hidden.
		mLastOrientation = interfaceOrientation;
	}

	protected void layoutWithInterfaceOrientation(UIInterfaceOrientation interfaceOrientation)
	{
		boolean isLandscape = UIInterfaceOrientation.isLandscape(interfaceOrientation);

		// Fix position for points bar or exam bar
		if (BaseKit.isPhone()) {
			// The bar's top is min(status bar, 36dp) plus 34dp in landscape or 44dp in portrait.
			// At a density of 2, a 48px status bar gives min(48, 72) = 48, and 48 + 88 = 136px in
			// portrait.
			final float androidToolbarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));

			if (mPointsBar != null) {
				float x = mPointsBar.getFrame().x;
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
	 * Any non-landscape value, Unknown included, maps to portrait.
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

	public void setBook(PapyrusBook book, String episode, long location, boolean ignoreLocation)
	{
		// The target orientation is taken from the current interface before the book is replaced,
		// so the new book opens in the orientation on screen.
		Orientation orientation = getBookOrientationForInterfaceOrientation(this.getInterfaceOrientation());

		// Scheduled objects are deactivated while mBook still refers to the old book.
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

		// Here the lock follows only the book's rotatable flag.
		mRotateLocked = !mBook.isRotatable();

		mToolbar.setReverseDirection(mBook.isReverseDirection());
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
		// The location is set only after the views have reloaded for the new book.
		setLocation(location, false);

		updateContentsButtons();
		// History is cleared so Back cannot jump to a location in the previous book.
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

		String message = getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);
		// A message is shown only when the episode has a title.
		if (message != null)
			showMessage(message);
	}

	public void setCurrentPage(int page, boolean animated)
	{
		// The page is absolute. The book view indexes from the start of the page range. With a
		// range starting at 10, page 13 becomes index 3. Setting is skipped when already on that
		// index.
		int pageIndex = (page - (int)mPageRange.location);
		if (pageIndex != mBookView.getCurrentPage())
			mBookView.setCurrentPage(pageIndex, animated);
	}

}
