package net.jalsavo.storebase;
import android.view.View;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * Fans each refresh, update and lookup out to the header, footer, toolbar, empty view, search
 * intro view and visible cells, always in that order. The header and footer are reached only when
 * they are the Showcase subclasses; any other header or footer type is skipped silently.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource,
                BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    protected ShowcaseObjectViewImpl mImpl;
    /**
     * Gates toolbar animation; when false, show and hide always move the frame without animating.
     */
    private boolean mAnimatesToolbar;
    /**
     * Duration passed to BKAnimator when the toolbar is shown or hidden with animation.
     */
    protected long mToolbarAnimateDuration;
    /**
     * Decides whether the toolbar is placed along the top or the bottom edge when shown or hidden.
     */
    protected BKGeometry.BKGravity mToolbarPosition;

    /**
     * The toolbar, empty view and search intro view may each be null, and every fan-out checks
     * them before use.
     */
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;

    /**
     * Returns true at the first part that needs inquiring points, so later parts are not asked.
     * False only when no part, and no visible cell, needs them.
     */
    @Override
    public boolean needsInquiringPoints() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            if (((ShowcaseHeaderView) mImpl.getHeaderView()).needsInquiringPoints()) return true;
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            if (((ShowcaseFooterView) mImpl.getFooterView()).needsInquiringPoints()) return true;
        }
        if (mToolbarView != null) {
            if (mToolbarView.needsInquiringPoints()) return true;
        }
        if (mEmptyView != null) {
            if (mEmptyView.needsInquiringPoints()) return true;
        }
        if (mSearchIntroView != null) {
            if (mSearchIntroView.needsInquiringPoints()) return true;
        }
        // Every visible cell is cast to ShowcaseViewCell, so a cell of any other type throws
        // ClassCastException here and in every fan-out below. Only cells on screen are asked.
        for (View cellView: mImpl.getVisibleCells()) {
            if (((ShowcaseViewCell) cellView).needsInquiringPoints()) return true;
        }
        return false;
    }

    /**
     * Each reload and update method below follows the same pattern: every part present gets the
     * call, then each visible cell gets it. Nothing is returned or short-circuited.
     */
    @Override
    public void reloadMyBooksView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).reloadMyBooksView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).reloadMyBooksView();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadMyBooksView();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadMyBooksView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadMyBooksView();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).reloadMyBooksView();
        }
    }

    @Override
    public void reloadReadingsView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).reloadReadingsView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).reloadReadingsView();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadReadingsView();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadReadingsView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadReadingsView();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).reloadReadingsView();
        }
    }

    @Override
    public void reloadPurchasesView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).reloadPurchasesView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).reloadPurchasesView();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadPurchasesView();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadPurchasesView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadPurchasesView();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).reloadPurchasesView();
        }
    }

    @Override
    public void reloadPackagesView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).reloadPackagesView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).reloadPackagesView();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadPackagesView();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadPackagesView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadPackagesView();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).reloadPackagesView();
        }
    }

    @Override
    public void reloadWorksView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).reloadWorksView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).reloadWorksView();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadWorksView();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadWorksView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadWorksView();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).reloadWorksView();
        }
    }

    /**
     * The same package object is passed unchanged to every part and visible cell.
     */
    @Override
    public void updatePackagesViewForPackage(PapyrusPackage packageObj) {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updatePackagesViewForPackage(packageObj);
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).updatePackagesViewForPackage(packageObj);
        }
        if (mToolbarView != null) {
            mToolbarView.updatePackagesViewForPackage(packageObj);
        }
        if (mEmptyView != null) {
            mEmptyView.updatePackagesViewForPackage(packageObj);
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updatePackagesViewForPackage(packageObj);
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).updatePackagesViewForPackage(packageObj);
        }
    }

    @Override
    public void updateExpiryLabels() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateExpiryLabels();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).updateExpiryLabels();
        }
        if (mToolbarView != null) {
            mToolbarView.updateExpiryLabels();
        }
        if (mEmptyView != null) {
            mEmptyView.updateExpiryLabels();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateExpiryLabels();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).updateExpiryLabels();
        }
    }

    @Override
    public void updateDateLabels() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateDateLabels();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).updateDateLabels();
        }
        if (mToolbarView != null) {
            mToolbarView.updateDateLabels();
        }
        if (mEmptyView != null) {
            mEmptyView.updateDateLabels();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateDateLabels();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).updateDateLabels();
        }
    }

    @Override
    public void updateMediaViews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateMediaViews();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).updateMediaViews();
        }
        if (mToolbarView != null) {
            mToolbarView.updateMediaViews();
        }
        if (mEmptyView != null) {
            mEmptyView.updateMediaViews();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateMediaViews();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).updateMediaViews();
        }
    }

    @Override
    public void updateTimeViews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateTimeViews();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).updateTimeViews();
        }
        if (mToolbarView != null) {
            mToolbarView.updateTimeViews();
        }
        if (mEmptyView != null) {
            mEmptyView.updateTimeViews();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateTimeViews();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).updateTimeViews();
        }
    }

    @Override
    public void showToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            // The target frame is captured in final locals before animating, so the runnable uses
            // sizes from the time of the call.
            final float x = mToolbarView.getFrame().x;
            // A top toolbar is pinned at y = 0; otherwise it sits flush with the bottom edge. With
            // a bounds height of 600 and a toolbar 50 high, y = 550. The x, width and height stay
            // as they are.
            final float y = BKGeometry.BKGravity.isTop(mToolbarPosition) ? 0 : (getBounds().height - mToolbarView.getBounds().height);
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;
            // Animates only when both the caller asks for it and mAnimatesToolbar is set;
            // otherwise the frame jumps at once.
            if (animated && mAnimatesToolbar) {
                BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                    public void run() {
                        mToolbarView.setFrame(new Rect(x, y, w, h));
                    }
                });
            } else {
                mToolbarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    @Override
    public void hideToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            final float x = mToolbarView.getFrame().x;
            // Moves the toolbar fully off screen: a top toolbar goes to y = -50 (for a 50-high
            // bar), just above the view, and a bottom toolbar goes to y = 600, just below a
            // 600-high view.
            final float y = BKGeometry.BKGravity.isTop(mToolbarPosition) ? -mToolbarView.getBounds().height : getBounds().height;
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;
            if (animated && mAnimatesToolbar) {
                BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                    public void run() {
                        mToolbarView.setFrame(new Rect(x, y, w, h));
                    }
                });
            } else {
                mToolbarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    @Override
    public boolean isToolbarVisible() {
        // False when there is no toolbar at all, not only when it is hidden.
        return mToolbarView != null && mToolbarView.isVisible();
    }

    /**
     * The first non-null form data wins, searched in the fan-out order, so a header match hides
     * the same identifier in a cell. The superclass is consulted only when no part returns data.
     */
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        HashMap<String, Object> formData = null;
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            formData = ((ShowcaseHeaderView) mImpl.getHeaderView()).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            formData = ((ShowcaseFooterView) mImpl.getFooterView()).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        if (mToolbarView != null) {
            formData = mToolbarView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        if (mEmptyView != null) {
            formData = mEmptyView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        if (mSearchIntroView != null) {
            formData = mSearchIntroView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        for (View cellView: mImpl.getVisibleCells()) {
            formData = ((ShowcaseViewCell) cellView).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        return super.getFormDataForIdentifier(identifier);
    }

    /**
     * Every part must accept the identifier. The first rejection stops the check, and the
     * superclass is asked last, only when all parts pass.
     */
    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            if (!((ShowcaseHeaderView) mImpl.getHeaderView()).validateFormDataForIdentifier(identifier)) return false;
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            if (!((ShowcaseFooterView) mImpl.getFooterView()).validateFormDataForIdentifier(identifier)) return false;
        }
        if (mToolbarView != null) {
            if (!mToolbarView.validateFormDataForIdentifier(identifier)) return false;
        }
        if (mEmptyView != null) {
            if (!mEmptyView.validateFormDataForIdentifier(identifier)) return false;
        }
        if (mSearchIntroView != null) {
            if (!mSearchIntroView.validateFormDataForIdentifier(identifier)) return false;
        }
        for (View cellView: mImpl.getVisibleCells()) {
            if (!((ShowcaseViewCell) cellView).validateFormDataForIdentifier(identifier)) return false;
        }
        return super.validateFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // The part search runs under this object's lock; returning from inside the block releases
        // it. The superclass fallback runs after the lock is released.
        synchronized (this) {
            PapyrusObjectView objectView = null;
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                objectView = ((ShowcaseHeaderView) mImpl.getHeaderView()).getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                objectView = ((ShowcaseFooterView) mImpl.getFooterView()).getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
            if (mToolbarView != null) {
                objectView = mToolbarView.getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
            if (mEmptyView != null) {
                objectView = mEmptyView.getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
            if (mSearchIntroView != null) {
                objectView = mSearchIntroView.getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
            for (View cellView: mImpl.getVisibleCells()) {
                objectView = ((ShowcaseViewCell) cellView).getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
        }
        return super.getObjectViewForIdentifier(identifier);
    }


    /**
     * Supplies the parts shown for a display unit: header, footer, toolbar, empty view, search
     * intro view, and a cell for each index.
     */
    public interface DataSource {

        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
    }

    /**
     * Receives selection and long-press events for a cell, identified by its index, in addition to
     * the scroll view callbacks it inherits.
     */
    public interface Delegate extends UIScrollView.Delegate {

        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }
}
