package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.CGAffineTransform;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
A base class of views that provides basic showcase objects functionality.
@see ShowcaseTileView
@see DataSource
@see Delegate
 */
public class ShowcaseObjectView extends StoreObjectView implements
		BKTileView.DataSource,
		BKTileView.Delegate,
		BKGridView.DataSource,
		BKGridView.Delegate
{

	/**
	 * Supplies the cell and auxiliary views for each display unit.
	 */
	public interface DataSource {
		ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit, int index);
		ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
		ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
		ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
		ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
		ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
	}

	/**
	 * Receives selection and long-press events by cell index.
	 */
	public interface Delegate extends UIScrollView.Delegate {
		void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView view, int index);
		void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView view, int index);
	}

	protected ShowcaseObjectViewImpl mImpl;
	protected UIView mLoadMoreView, mReloadView;
	protected ShowcaseEmptyView mEmptyView;
	protected boolean mReloadingData, mNoMoreCell, mLoadingCells,
			mSearchingKeyword, mFocusingInitially;
	protected int mActualNumberOfCells;
	protected ArrayList<DisplayUnit> mCachedDisplayUnits;
	protected ArrayList<Boolean> mSelectedArray;
	protected ArrayList<PapyrusObject> mObjectCache;
	protected boolean mHasPageControl, mUsesCollection;
	protected String mKeywordToSearch;
	protected ShowcaseToolbarView mToolbarView;
	protected BKGeometry.BKGravity mToolbarPosition;
	private int mMaxCellCount;
	private int mMoreCount, mFirstCell;
	private String mName, mFilename;
	private float mToolbarHeight;
	private boolean mAutoHidesToolbar, mClearWhenSearch,
			mLoadsMore, mSearchMode, mPagingEnabled;
	private boolean mEagerLoading;
	private StoreCatalog mCatalog;
	private UIImage mDividerImage;
	protected ShowcaseSearchIntroView mSearchIntroView;

	protected void reloadSubviews() {
		reloadDataForImpl();

		if (mToolbarView != null)
			mToolbarView.reloadData();

		if (mEmptyView != null)
			mEmptyView.reloadData();

		if (mSearchIntroView != null)
			mSearchIntroView.reloadData();
	}

	protected void resetMoreData() {
		// Collections and showcases are reset through separate catalog calls keyed by mName.
		if (mUsesCollection)
			mCatalog.resetCollectionOfName(mName);
		else
			mCatalog.resetShowcaseOfName(mName);
	}

	protected void reloadCells() {
		// The request is deferred so it runs after the flags below are set, and requestMoreCells
		// then sees mReloadingData and restarts from index 0.
		BaseKit.performBlockAfterDelay(10, new Runnable() {
			@Override
			public void run() {
				requestMoreCells();
			}
		});
		mReloadingData = true;
		mNoMoreCell = false;

		performActionWhenReload();
		performScriptWhenReload();
	}

	protected void requestMoreCells() {
		// Keyword search runs only without mFilename; otherwise, with mClearWhenSearch, the next
		// branch shows units already held without fetching.
		if (mSearchMode && mKeywordToSearch != null && mFilename == null) {
			int s = mReloadingData ? 0 : getNumberOfSearchResults();
			// Only the first batch of a fresh load is enlarged by mFirstCell. With mFirstCell 5
			// and mMoreCount 20, a reload asks for NSRange(0, 25), and the next call, after 25
			// results, asks for NSRange(25, 20).
			int c = (s == 0) ? mFirstCell + mMoreCount : mMoreCount;
			final NSRange r = new NSRange(s, c);
			searchDisplayUnitsForRange(r, new RunBlock() {
				@Override
				public void run(Object object) {
					// A null result skips the update, and mLoadingCells and mSearchingKeyword stay
					// set.
					ArrayList<DisplayUnit> newUnits = (ArrayList<DisplayUnit>)object;
					if (newUnits != null)
						didSearchDisplayUnits(newUnits, r);
				}
			});
			mLoadingCells = true;
			mSearchingKeyword = true;
			return;
		}

		if (mSearchMode && mClearWhenSearch) {
			loadMoreCells();
			return;
		}

		int s = mReloadingData ? 0 : getNumberOfDisplayUnits();
		// The range rule is the same as for search: start at 0 while reloading, otherwise append
		// after the units already held.
		int c = (s == 0) ? mFirstCell + mMoreCount : mMoreCount;
		final NSRange r = new NSRange(s, c);
		updateDisplayUnitsForRange(r, new RunBlock() {
			@Override
			public void run(Object object) {
				didUpdateDisplayUnits(r);
			}
		});
		mLoadingCells = true;
	}
	
	protected void resetMoreCells() {
		// The caches are emptied before the impl reloads so no stale unit or selection is read for
		// the new rows.
		mCachedDisplayUnits.clear();
		mSelectedArray.clear();

		reloadDataForImpl();

		BKAnimator.animateWithDuration(200, new Runnable() {
			@Override
			public void run() {
				mImpl.getContentView().setTransform(CGAffineTransform.identity());
			}
		}, new RunBlock() {
			@Override
			public void run(Object object) {
				// The reload view switches to its "reload" state only after the content transform
				// has animated back to identity.
				if (mLoadsMore)
					loadReloadViewForType("reload");
			}
		});

		if (mLoadsMore)
			loadLoadMoreViewForType("loadmore");
		
		if (mLoadMoreView != null)
			mLoadMoreView.setHidden(false);

		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				playSoundForType("reloaded");
			}
		});

		// This is cleared last so that later requests append instead of restarting at 0.
		mReloadingData = false;
	}

	protected void loadMoreCells() {
		int n = mSearchMode ? getNumberOfSearchResults() : getNumberOfDisplayUnits();

		boolean anim = mActualNumberOfCells > 0;
		// A positive mMaxCellCount caps the cells shown; zero or less leaves the count uncapped.
		if (mMaxCellCount > 0)
			n = Math.min(mMaxCellCount, n);
		int delta = n - mActualNumberOfCells;
		// While the impl has no cells, mFirstCell is taken off the first insertion. With 25 units,
		// none shown and mFirstCell 5, delta is 20, so cells 0 to 19 are inserted.
		if (mImpl.getNumberOfCells() == 0)
			delta -= mFirstCell;

		if (delta > 0) {
			IndexSet indices = IndexSet.getIndexSetWithIndexesInRange(
					new NSRange(mActualNumberOfCells, delta));

			mActualNumberOfCells += delta;

			// Both caches grow by delta with null placeholders so they stay index-aligned with the
			// cells.
			NSArray.addObjectForCount(mCachedDisplayUnits, null, delta);
			NSArray.addObjectForCount(mSelectedArray, null, delta);

			// Insertions are posted one by one to the main thread only when cells already exist;
			// the first batch goes in at once.
			if (anim) {
				indices.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
					@Override
					public void run(final int index, BooleanPtr stop) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run() {
								mImpl.insertCellAtIndex(index, false);
							}
						});
					}
				});
			}
			else
				mImpl.insertCellsAtIndexes(indices, false);

			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Content that does not fill the view cannot be scrolled to trigger another
					// load, so it is treated as the end of the list.
					if (mImpl.isScrollable() == false) {
						if (mLoadsMore)
							loadLoadMoreViewForType("nomore");
						mNoMoreCell = true;
					}
				}
			});
		}
		else {
			// No new units means the source has nothing more to give.
			if (mLoadsMore)
				loadLoadMoreViewForType("nomore");
			mNoMoreCell = true;
		}

		if (mLoadMoreView != null)
			mLoadMoreView.setHidden(false);

		if (mHasPageControl)
			updatePageControl();

		updateEmptyView();
		updateSearchIntroView();
	}

	protected void cacheObjects() {
		mObjectCache = new ArrayList<PapyrusObject>();

		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
			mObjectCache.addAll(headerView.getReusableObjects());
		}

		for (View view : mImpl.getVisibleCells()) {
			// Every visible cell must be a ShowcaseViewCell or this cast fails.
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			mObjectCache.addAll(cell.getReusableObjects());
		}

		for (PapyrusObject object : NSArray.safeArray(mObjectCache)) {
			PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
			// Views that ask to be suspended on reuse are paused while cached.
			if (objectView != null && objectView.suspendsWhenReuse())
				objectView.suspend();
		}
	}

	protected void purgeCachedObjects() {
		for (PapyrusObject object : NSArray.safeArray(mObjectCache)) {
			PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
			if (objectView != null) {
				// Each view is torn down in this order, then the object is detached from it and
				// the cache is dropped.
				objectView.deactivate();
				objectView.removeFromSuperview();
				objectView.release();
			}

			object.setView(null);
		}

		mObjectCache = null;
	}

	protected void scrollToFocusedCell() {
		int i = getIndexOfFocusedCell();
		// 2147483646 marks that no cell is focused
		if (i == 2147483646 || mImpl.isScrolling())
			return;

		DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
		String position = getPositionWhenFocusForDisplayUnit(displayUnit);
		boolean animates = animatesWhenFocusForDisplayUnit(displayUnit);

		ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(i);

		// The "@start" property overrides the animation flag once, for the first focus only.
		if (mFocusingInitially) {
			animates = boolValueForProperty("animates-when-focus@start", true);
			mFocusingInitially = false;
		}

		// The "-auto" positions only nudge a cell that is already visible and move it to the named
		// edge otherwise; any unknown position just scrolls the cell into view.
		if (position.equals("top-auto")) {
			if (cell != null && mImpl.isViewForCellVisible(cell, true))
				mImpl.scrollCellAtIndexToVisible(i, animates);
			else
				mImpl.scrollCellAtIndexToTop(i, animates);
		}
		else if (position.equals("top"))
			mImpl.scrollCellAtIndexToTop(i, animates);
		else if (position.equals("bottom-auto")) {
			if (cell != null && mImpl.isViewForCellVisible(cell, true))
				mImpl.scrollCellAtIndexToVisible(i, animates);
			else
				mImpl.scrollCellAtIndexToBottom(i, animates);
		}
		else if (position.equals("bottom"))
			mImpl.scrollCellAtIndexToBottom(i, animates);
		else if (position.equals("center-auto")) {
			if (cell != null && mImpl.isViewForCellVisible(cell, true))
				mImpl.scrollCellAtIndexToVisible(i, animates);
			else
				mImpl.scrollCellAtIndexToCenter(i, animates);
		}
		else if (position.equals("center"))
			mImpl.scrollCellAtIndexToCenter(i, animates);
		else
			mImpl.scrollCellAtIndexToVisible(i, animates);
	}

	protected String getPositionWhenFocusForDisplayUnit(DisplayUnit displayUnit) {
		// The lookup order is the unit's own "position-when-focus", then
		// "position-when-focus@<template>", then the generic property, defaulting to "center".
		String position = NSDictionary.getStringForKey(displayUnit.getDataDict(),
				"position-when-focus", "");

		if (position.length() == 0) {
			String type = getTemplateForDisplayUnit(displayUnit);
			if (type != null && type.length() > 0) {
				String property = String.format("position-when-focus@%s", type);
				position = valueForProperty(property, "");
			}

			if (position.length() == 0)
				position = valueForProperty("position-when-focus", "center");
		}

		return position;
	}

	protected boolean animatesWhenFocusForDisplayUnit(DisplayUnit displayUnit) {
		// The lookup order matches the focus position, with "yes" as the final default.
		String animates = NSDictionary.getStringForKey(displayUnit.getDataDict(),
				"animates-when-focus", "");

		if (animates.length() == 0) {
			String type = getTemplateForDisplayUnit(displayUnit);
			if (type != null && type.length() > 0) {
				String property = String.format("animates-when-focus@%s", type);
				animates = valueForProperty(property, "");
			}

			if (animates.length() == 0)
				animates = valueForProperty("animates-when-focus", "yes");
		}

		return PapyrusObject.boolForValue(animates);
	}

	protected void loadImplForObject(PapyrusObject object, PapyrusObjectHelper helper) {
		String displayType = helper.valueForProperty("display-type", "tile");
		// Any value other than "grid" builds a tile view.
		if (displayType.equals("grid"))
			loadGridViewWithHelper(helper);
		else
			loadTileViewWithHelper(helper);
	}

	protected void loadTileViewWithHelper(PapyrusObjectHelper helper) {
		ShowcaseTileView tileView = new ShowcaseTileView(getContext(), getBounds());
		tileView.setNumberOfRows(intValueForProperty("row-count", 0));
		tileView.setNumberOfColumns(intValueForProperty("column-count", 0));
		tileView.setTileSize(helper.resolveSizeForProperty("cell-size"));
		tileView.setTileSpacing(helper.resolveLengthForProperty("cell-spacing"));
		tileView.setHeaderSpacing(helper.resolveLengthForProperty("header-spacing"));
		tileView.setFooterSpacing(helper.resolveLengthForProperty("footer-spacing"));
		tileView.setMargin(helper.resolveSideForProperty("content-margin"));
		tileView.setPreloadCount(intValueForProperty("preload-count", 0));
		tileView.setKeepCount(intValueForProperty("keep-count", 0));
		tileView.setScrollEnabled(boolValueForProperty("scroll-enabled", true));
		tileView.setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
		tileView.setHeaderFloating(boolValueForProperty("header-floating", false));
		tileView.setFooterFloating(boolValueForProperty("footer-floating", false));
		tileView.setDividerImage(mDividerImage);
		tileView.setDividerSize(helper.resolveSizeForProperty("divider-size"));
		tileView.setDividerGravity(gravityForProperty("divider-gravity", BKGeometry.BKGravity.Center));
		tileView.setKeepsOffscreenTiles(boolValueForProperty("keeps-offscreen-cells", false));
		tileView.setBounces(boolValueForProperty("bounces", true));

		// Paging forces bounces off regardless of the "bounces" property.
		if (mPagingEnabled) {
			tileView.setPagingEnabled(true);
			tileView.setBounces(false);
		}

		if (mEagerLoading)
			tileView.setEagerLoading(true);

		if (mLoadsMore || boolValueForProperty("reloads-when-pull", false))
			tileView.setRefreshMode(true);

		// A zero more-count takes the tile view's default batch size for all later ranges.
		if (mMoreCount == 0)
			mMoreCount = tileView.getDefaultMoreCount();

		tileView.setDataSource(this);
		tileView.setDelegate(this);
		addView(tileView);

		// mImpl is set only after the view is added; layout, toolbar and empty-view code read it.
		mImpl = tileView;
	}

	protected void loadLoadMoreViewForType(String type) {
		ShowcaseMoreView moreView = (ShowcaseMoreView)mLoadMoreView;
		// didDisappear and didAppear bracket the type change, and mLoadMoreView must be a
		// ShowcaseMoreView.
		moreView.didDisappear();
		moreView.setType(type, mCatalog);
		moreView.sizeToFit();
		moreView.didAppear();
	}

	protected void loadReloadViewForType(String type) {
		ShowcaseMoreView refreshView = (ShowcaseMoreView)mReloadView;
		refreshView.didDisappear();
		refreshView.setType(type, mCatalog);
		refreshView.sizeToFit();
		refreshView.didAppear();
	}

	protected void playSoundForType(String type) {
		// For example, "reloaded" plays the sound set by "sound-when-reloaded".
		playSoundForProperty(String.format("sound-when-%s", type));
	}

	protected void reloadToolbarView() {
		if (mToolbarView != null)
			unloadToolbarView();
		loadToolbarView();
	}

	protected void loadToolbarView() {
		ShowcaseToolbarView toolbarView = getDataSource().showcaseViewGetToolbarViewForDisplayUnit(this, getToolbarDisplayUnit());
		boolean isTop = BKGeometry.BKGravity.isTop(mToolbarPosition);

		float x = 0;
		float y = isTop ? 0 : getBounds().height - toolbarView.getBounds().height;
		float w = toolbarView.getBounds().width;
		float h = toolbarView.getBounds().height;
		toolbarView.setFrame(new Rect(x, y, w, h));

		// With auto-hide off, the impl is shrunk by the toolbar height. For a 600-high view with a
		// 44-high bottom toolbar, the toolbar sits at y 556 and the impl spans 0 to 556.
		if (mAutoHidesToolbar == false) {
			float implY = isTop ? toolbarView.getBounds().height : 0;
			float implH = getBounds().height - toolbarView.getBounds().height;
			mImpl.setFrame(new Rect(0, implY, getBounds().width, implH));
		}

		// The toolbar is placed directly above mImpl among the children.
		addView(toolbarView, indexOfChild((View)mImpl) + 1);
		mToolbarView = toolbarView;

		// mToolbarView과 mToolbarView.mCatalog가 둘 다 존재해야 didAppear()를 호출한다.
		if (mToolbarView.getCatalog() != null)
			mToolbarView.didAppear();
	}

	protected void unloadToolbarView() {
		// mToolbarView must be non-null here.
		mToolbarView.didDisappear();
		mToolbarView.removeFromSuperview();
		mToolbarView.release();
		mToolbarView = null;
	}

	protected void layoutToolbarView() {
		boolean isTop = BKGeometry.BKGravity.isTop(mToolbarPosition);
		// Without a loaded toolbar, mToolbarHeight still reserves the space.
		float toolbarHeight = mToolbarView != null ? mToolbarView.getBounds().height : mToolbarHeight;

		float x = 0;
		float y = isTop ? 0 : getBounds().height - toolbarHeight;
		float w = getBounds().width;
		float h = toolbarHeight;

		if (mToolbarView != null)
			mToolbarView.setFrame(new Rect(x, y, w, h));

		if (mAutoHidesToolbar == false) {
			float implY = isTop ? toolbarHeight : 0;
			float implH = getBounds().height - toolbarHeight;
			mImpl.setFrame(new Rect(0, implY, getBounds().width, implH));
		}
	}

	protected void updateEmptyView() {
		int n = getNumberOfDisplayUnitsForImpl();
		// The empty view is held back while a search is pending.
		if (n == 0 && !isWaitingToSearch()) {
			if (mEmptyView == null) {
				ShowcaseEmptyView emptyView = getDataSource().showcaseViewGetEmptyViewForDisplayUnit(this, getEmptyDisplayUnit());
				// 비어있을 때 보여 줄 컨텐츠가 없으면 addView()를 해 주지 않는다.
				if (emptyView.getCatalog() == null ||
						emptyView.hasValidContents())
					addView(emptyView, indexOfChild((View)mImpl) + 1);
				// mEmptyView is kept even when it was not added, so the data source is not asked
				// again while the list stays empty.
				mEmptyView = emptyView;
				// mEmptyView가 추가되었고, mEmptyView.mCatalog가 존재할 때만 didAppear()를 호출한다.
				if (mEmptyView.getParent() != null && mEmptyView.getCatalog() != null)
					mEmptyView.didAppear();
			}
			else
				mEmptyView.reloadData();
		}
		else {
			// Any nonzero count removes the empty view, calling didDisappear before removal and
			// release.
			if (mEmptyView != null) {
				mEmptyView.didDisappear();
				mEmptyView.removeFromSuperview();
				mEmptyView.release();
				mEmptyView = null;
			}
		}
	}
}
