package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

/**
 * Process-wide holder of what is playing ("Title", "Artist", "AlbumTitle", "Artwork",
 * "PlaybackDuration", "ElapsedPlaybackTime", "PlaybackRate"), the media counterpart of
 * BKNowWorkingInfoCenter. The last info is kept, so a media service attached later shows it at
 * once. Detaching does not clear the info.
 */
public class MPNowPlayingInfoCenter {

    private static MPNowPlayingInfoCenter sDefaultCenter;
    private static DispatchOnce sDefaultCenterOnce = new DispatchOnce();

    private MediaService mMediaService;
    private HashMap<String, Object> mNowPlayingInfo;

    public static MPNowPlayingInfoCenter getDefaultCenter() {
        sDefaultCenterOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object ctx) {
                sDefaultCenter = new MPNowPlayingInfoCenter();
            }
        });
        return sDefaultCenter;
    }

    private MPNowPlayingInfoCenter() {
    }

    public synchronized void setNowPlayingInfo(HashMap<String, Object> info) {
        mNowPlayingInfo = info;
        if (mMediaService != null) {
            mMediaService.setNowPlayingInfo(info);
        }
    }

    public synchronized HashMap<String, Object> getNowPlayingInfo() {
        return mNowPlayingInfo;
    }

    public synchronized void attachMediaService(MediaService mediaService) {
        mMediaService = mediaService;
        if (mNowPlayingInfo != null) {
            mediaService.setNowPlayingInfo(mNowPlayingInfo);
        }
    }

    public synchronized void detachMediaService() {
        mMediaService = null;
    }
}
