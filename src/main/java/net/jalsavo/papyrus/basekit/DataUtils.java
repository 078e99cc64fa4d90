package net.jalsavo.papyrus.basekit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Static helpers over byte[] data.
 */
public class DataUtils {

    /**
     * Returns a new array holding data followed by otherData. A null array counts as empty.
     */
    public static byte[] appendData(byte[] data, byte[] otherData) {
        int length1 = (data != null) ? data.length : 0;
        int length2 = (otherData != null) ? otherData.length : 0;
        byte[] result = new byte[length1 + length2];
        if (length1 > 0) {
            System.arraycopy(data, 0, result, 0, length1);
        }
        if (length2 > 0) {
            System.arraycopy(otherData, 0, result, length1, length2);
        }
        return result;
    }

    /**
     * Copies length bytes from source at sourceOffset into target at targetOffset. Out-of-range
     * offsets throw, as System.arraycopy does.
     */
    public static void copyData(byte[] source, int sourceOffset, int length, byte[] target, int targetOffset) {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }

    /**
     * Returns data cut or zero-padded to length. The same array is returned when it already has
     * that length.
     */
    public static byte[] resizeData(byte[] data, int length) {
        if (data.length == length) {
            return data;
        }
        byte[] result = new byte[length];
        System.arraycopy(data, 0, result, 0, Math.min(length, data.length));
        return result;
    }

    public static byte[] getDataWithArray(ArrayList<Byte> array) {
        byte[] data = new byte[array.size()];
        for (int index = 0; index < data.length; index++) {
            data[index] = array.get(index);
        }
        return data;
    }

    /**
     * Reads the stream to its end and closes it. Returns null if reading fails.
     */
    public static byte[] getDataWithStream(InputStream stream) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int length;
            while ((length = stream.read(buffer)) >= 0) {
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        } catch (Exception exception) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }
}
