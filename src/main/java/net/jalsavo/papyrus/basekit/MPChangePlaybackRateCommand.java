/*
 * A command that holds a list of supported playback rates. The setter keeps the very list it is
 * given, so later changes to that list show through the getter. invokeHandler runs the handler
 * with a null argument and returns its status.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

public class MPChangePlaybackRateCommand extends MPRemoteCommand {

    private ArrayList<Float> mSupportedPlaybackRates;

    public void setSupportedPlaybackRates(ArrayList<Float> supportedPlaybackRates) {
        this.mSupportedPlaybackRates = supportedPlaybackRates;
    }

    public ArrayList<Float> getSupportedPlaybackRates() {
        return this.mSupportedPlaybackRates;
    }

    @Override
    protected MPRemoteCommand.MPRemoteCommandHandlerStatus invokeHandler(MPRemoteCommand.MPRemoteCommandHandler handler)
    {
        return handler.run(null);
    }

}
