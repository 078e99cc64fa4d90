/*
 * An event that carries a playback position as a long, set and read through its accessors;
 * invokeHandler runs the handler with a null argument and returns its status.
 */
package net.jalsavo.papyrus.basekit;

public class MPChangePlaybackPositionCommandEvent extends MPRemoteCommandEvent {

    private long mPositionTime;

    public void setPositionTime(long positionTime) {
        this.mPositionTime = positionTime;
    }

    public long getPositionTime() {
        return this.mPositionTime;
    }

    protected MPRemoteCommand.MPRemoteCommandHandlerStatus invokeHandler(MPRemoteCommand.MPRemoteCommandHandler handler)
    {
        return handler.run(null);
    }

}
