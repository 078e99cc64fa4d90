package net.jalsavo.papyrus.basekit;

/**
 * What a remote command handler receives; subclasses carry the command's values.
 */
public class MPRemoteCommandEvent {

    private MPRemoteCommand mCommand;

    public MPRemoteCommandEvent() {
    }

    public MPRemoteCommandEvent(MPRemoteCommand command) {
        mCommand = command;
    }

    /**
     * Null for an event made without a command.
     */
    public MPRemoteCommand getCommand() {
        return mCommand;
    }
}
