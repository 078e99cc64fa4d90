/*
 * Runs one line of shell input. The line is split on whitespace, the first word picks a registered
 * ShellCommand, and the command's output is returned as text. Commands are stored in a map keyed
 * by the name each command reports.
 */
package net.jalsavo.papyrus.console;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSCharacterSet;
import net.jalsavo.papyrus.basekit.NSString;

public class ConsoleShell {

    protected HashMap<String, ShellCommand> mCommand = new HashMap<String, ShellCommand>();


    public String executeCommand(String command) {
        // Splitting on whitespace makes "help  --help" produce the words "help" and "--help", if
        // empty pieces are dropped.
        ArrayList<String> args = NSString.getComponentsSeparatedByCharactersInSet(command, NSCharacterSet.getWhitespaceCharacterSet());
        if (args.size() > 0) {
            ShellCommand shellCommand = mCommand.get(NSArray.getStringAtIndex(args, 0));
            if (shellCommand != null) {
                // "--help" is only recognised as the second word. For example, "ls -l --help" is
                // passed to the command as ordinary arguments.
                if (args.size() > 1 && NSArray.getStringAtIndex(args, 1).equals("--help")) {
                    return shellCommand.getHelp();
                }
                // The whole word list is passed on, including the command name at index 0.
                return shellCommand.executeWithArgs(args);
            }
        }
        // The usage text is returned for an unknown command and for input with no words.
        return getUsage();
    }

    public void registerCommand(ShellCommand shellCommand) {
        String command = shellCommand.getCommand();
        // Registering a second command with the same name replaces the first.
        mCommand.put(command, shellCommand);
    }

    public void unregisterCommand(ShellCommand shellCommand) {
        String command = shellCommand.getCommand();
        mCommand.remove(command);
    }


    protected String getUsage() {
        StringBuilder usage = new StringBuilder();
        usage.append("Following commands are supported:\n");
        // HashMap gives no fixed order, so the command list may appear in any order.
        for (String command : mCommand.keySet()) {
            usage.append(command).append("\t\n");
        }
        usage.append("\n\n");
        usage.append("To show help message, use --help option with each command.");
        return usage.toString();
    }
}
