/*
 * Adapts the book view controller for stories. It picks a tablet or phone layout, always opens at
 * location 0, and makes the toolbar, thumbnails, settings panel and status bar show and hide
 * together.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusStoryViewController extends PapyrusBookViewController implements PapyrusThumbnailsView.Delegate {
    protected String getXmlName() {
        if (BaseKit.isTablet()) {
            return "storyview_controller_tablet";
        }
        return "storyview_controller_phone";
    }

    /**
     * The location and the ignoreLocation flag from callers are ignored: a story always opens at
     * location 0 with the location ignored.
     */
    public void initWithBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        // Forcing location 0 and ignoreLocation true here, and again in setBook, means stories
        // restart from the beginning whichever entry point is used.
        super.initWithBook(book, episode, (long)0, true);
    }

    public void initAttributes() {
        super.initAttributes();
    }

    protected void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);
        mThumbnailsView.setShowsScrollIndicator(false);
    }

    // PapyrusBookViewController

    public void setBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        super.setBook(book, episode, (long)0, true);
    }

    public void setToolbarVisible(final boolean visible, boolean animated) {
        // The three extra panels take the same visible flag and animation flag as the toolbar, so
        // they appear and disappear as one group.
        super.setToolbarVisible(visible, animated);
        setThumbnailsViewVisible(visible, animated);
        setSettingsViewVisible(visible, animated);
        setStatusBarVisible(visible, animated);
    }

    public boolean isToolbarVisible() {
        // Visibility means alpha is exactly 1. While a fade is running this returns false.
        return mTitleBar.getAlpha() == 1.0f;
    }

    public void setSettingsViewVisible(final boolean visible, boolean animated) {
        // The call does nothing when the panel is already in the requested state. A panel that is
        // part-way through a fade counts as hidden, so a request to show it runs again.
        if (isSettingsViewVisible() != visible) {
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    public void run() {
                        mSettingsView.setAlpha(visible ? 1.0f : 0.0f);
                    }
                });
            } else {
                mSettingsView.setAlpha(visible ? 1.0f : 0.0f);
            }
        }
    }

    public boolean isSettingsViewVisible() {
        return mSettingsView.getAlpha() == 1.0f;
    }
}
