/*
 * Configures the webtoon reading screen. It picks a tablet or phone layout, uses the Webtoon
 * theme, does not reload when settings change, and toggles the reader's interface when the book
 * view reports reaching either end of the book.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusWebtoonViewController extends PapyrusBookViewController {
    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "webtoonview_controller_tablet" : "webtoonview_controller_phone";
    }

    @Override
    protected String getThemeForBook() {
        return "Webtoon";
    }

    @Override
    public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
        // Reaching the start toggles the interface: active elements are hidden, or, when none are
        // active, the toolbar and status bar are shown with animation. Visible objects are then
        // suspended or resumed to match the new state.
        if (hasActiveUserInterfaceElements()) {
            hideAllUserInterfaceElementsAnimated(true);
        } else {
            setToolbarVisible(true, true);
            setStatusBarVisible(true, true);
        }
        suspendOrResumeVisibleObjects();
    }

    @Override
    public void bookViewDidReachEndOfLastPage(BKBookView bookView) {
        if (hasActiveUserInterfaceElements()) {
            hideAllUserInterfaceElementsAnimated(true);
        } else {
            setToolbarVisible(true, true);
            setStatusBarVisible(true, true);
        }
        suspendOrResumeVisibleObjects();
    }

    @Override
    protected boolean reloadsWhenChangeSettings() {
        return false;
    }
}
