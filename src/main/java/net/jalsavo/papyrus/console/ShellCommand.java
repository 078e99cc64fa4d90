/*
 * A base shell command whose name, help and execution all return null; subclasses are meant to
 * override the three methods.
 */
package net.jalsavo.papyrus.console;

import java.util.ArrayList;

public class ShellCommand {

    public String getCommand() {
        return null;
    }

    public String getHelp() {
        return null;
    }

    public String executeWithArgs(ArrayList<String> args) {
        return null;
    }
}
