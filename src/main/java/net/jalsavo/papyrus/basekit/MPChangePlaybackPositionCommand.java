/*
 * Overrides invokeHandler to run the handler with a null argument and return its status.
 */
package net.jalsavo.papyrus.basekit;

public class MPChangePlaybackPositionCommand extends MPRemoteCommand {

    @Override
    protected MPRemoteCommand.MPRemoteCommandHandlerStatus invokeHandler(MPRemoteCommand.MPRemoteCommandHandler handler)
    {
        return handler.run(null);
    }

}
