/*
 * An event that carries a playback rate as a float, set and read through its accessors;
 * invokeHandler runs the handler with a null argument and returns its status.
 */
package net.jalsavo.papyrus.basekit;

public class MPChangePlaybackRateCommandEvent extends MPRemoteCommandEvent {

    private float mPlaybackRate;

    public void setPlaybackRate(float playbackRate) {
        this.mPlaybackRate = playbackRate;
    }

    public float getPlaybackRate() {
        return this.mPlaybackRate;
    }

    protected MPRemoteCommand.MPRemoteCommandHandlerStatus invokeHandler(MPRemoteCommand.MPRemoteCommandHandler handler)
    {
        return handler.run(null);
    }

}
