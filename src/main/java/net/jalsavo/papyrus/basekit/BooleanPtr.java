package net.jalsavo.papyrus.basekit;

/**
 * A boolean passed by reference, such as the stop flag of an enumeration: the callee sets it and
 * the caller reads it back after the call.
 */
public class BooleanPtr {

    private boolean mValue;

    public BooleanPtr() {
        this(false);
    }

    public BooleanPtr(boolean value) {
        mValue = value;
    }

    public void set(boolean value) {
        mValue = value;
    }

    public boolean get() {
        return mValue;
    }
}
