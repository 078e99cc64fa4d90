package net.jalsavo.papyrus.basekit;

/**
 * A stream that is read from.
 */
public interface NSInputStream extends NSStream {
    /**
     * Reads up to maxLength bytes into buffer and returns how many were read, or -1 at the end.
     */
    int read(byte[] buffer, int maxLength);
}
