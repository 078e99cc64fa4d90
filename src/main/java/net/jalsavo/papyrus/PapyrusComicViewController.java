/*
 * Configures the comic reader controller: it picks a tablet or phone layout resource, applies the
 * Comic theme and does not reload when settings change.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusComicViewController extends PapyrusBookViewController {

    //--------------------------------------------------------------------------------
    // PapyrusBookViewController Overrides
    //--------------------------------------------------------------------------------

    @Override
    protected String getXmlName() {
        // The choice follows BaseKit.isTablet, not the current orientation.
        if (BaseKit.isTablet()) {
            return "comicview_controller_tablet";
        } else {
            return "comicview_controller_phone";
        }
    }

    @Override
    protected String getThemeForBook() {
        return "Comic";
    }

    @Override
    protected boolean reloadsWhenChangeSettings() {
        return false;
    }
}
