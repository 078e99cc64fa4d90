package net.jalsavo.papyrus.basekit;

import android.content.Context;

/**
 * The playback controls of AVPlayerViewController: android.widget.MediaController, which the
 * player view toggles with a tap and refreshes when the playback state changes.
 */
public class MediaController extends android.widget.MediaController {

    public MediaController(Context context) {
        super(context);
    }

    /**
     * Hides the controls when they show, shows them otherwise.
     */
    public void toggle() {
        if (isShowing()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Brings progress and the play/pause button up to date while the controls show.
     */
    public void update() {
        if (isShowing()) {
            show();
        }
    }
}
