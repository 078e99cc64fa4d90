package net.jalsavo.papyrus.basekit;

/**
 * A stream that is written to.
 */
public interface NSOutputStream extends NSStream {
    /**
     * Writes length bytes from the start of buffer and returns how many were written, or -1 on
     * error.
     */
    int write(byte[] buffer, int length);
}
