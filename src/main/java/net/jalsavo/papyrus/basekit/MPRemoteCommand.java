package net.jalsavo.papyrus.basekit;

/**
 * A command sent from outside the app's screens, such as a media button, that is handed to a
 * handler. Subclasses decide which event the handler receives.
 */
public class MPRemoteCommand {

    public interface MPRemoteCommandHandler {
        MPRemoteCommandHandlerStatus run(MPRemoteCommandEvent event);
    }

    public enum MPRemoteCommandHandlerStatus {
        Success,
        CommandFailed
    }

    public MPRemoteCommand() {
    }

    /**
     * Runs the handler with a plain event for this command and returns its status.
     */
    protected MPRemoteCommandHandlerStatus invokeHandler(MPRemoteCommandHandler handler) {
        return handler.run(new MPRemoteCommandEvent(this));
    }
}
