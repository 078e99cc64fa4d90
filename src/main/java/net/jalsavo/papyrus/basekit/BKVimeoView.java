/*
 * Plays a Vimeo video in a web video view by building the player URL from a video ID, and keeps
 * that ID.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;

import net.jalsavo.papyrus.sbml.Rect;

public class BKVimeoView extends BKWebVideoView {
    private String mVideoID;

    public BKVimeoView(Context context) {
        super(context);
    }

    public BKVimeoView(Context context, Rect rect) {
        super(context, rect);
    }

    public String getVideoID() {
        return mVideoID;
    }

    public void loadWithVideoID(String videoID, BKMediaTime startTime) {
        mVideoID = videoID;
        // The ID is stored before loading, so getVideoID reports it even while the load runs.
        loadWithURL(getURLForVideoID(videoID), startTime);
    }

    protected Uri getURLForVideoID(String videoID) {
        return Uri.parse(String.format("https://player.vimeo.com/video/%s", videoID));
    }
}
