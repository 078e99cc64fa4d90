/*
 * Holds no state; a JSContext only stores and returns the instance it was given.
 */
package net.jalsavo.papyrus.basekit;

public class JSVirtualMachine {

    // NOOP

    public JSVirtualMachine() {
        // NOOP
    }

}
