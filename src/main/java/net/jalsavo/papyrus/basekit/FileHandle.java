package net.jalsavo.papyrus.basekit;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * File output for downloads, which may resume into a partly written file.
 */
public class FileHandle {

    /**
     * Opens the file for appending, creating it when missing, so new data goes after what an
     * earlier attempt left. Returns null when the file cannot be opened.
     */
    public static OutputStream getFileHandleForUpdatingAtPath(String path) {
        try {
            return new FileOutputStream(path, true);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns false when the write fails or there is no handle.
     */
    public static boolean writeData(OutputStream fileHandle, byte[] data, int offset, int length) {
        if (fileHandle == null) {
            return false;
        }
        try {
            fileHandle.write(data, offset, length);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * A null handle or a failing close is ignored.
     */
    public static void closeFile(OutputStream fileHandle) {
        if (fileHandle != null) {
            try {
                fileHandle.close();
            } catch (Exception ignored) {
            }
        }
    }
}
