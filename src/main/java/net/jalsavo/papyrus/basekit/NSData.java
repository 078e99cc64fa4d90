/*
 * Byte-array helpers. They read whole files or URIs, and convert between byte arrays and base64,
 * URL-safe base64, hex and lists of unsigned ints. They also compute MD5 and SHA-256 digests and
 * write to disk. Reading and decoding failures become null, while writeToFile fails without any
 * signal. Stream reading goes to DataUtils and hashing to BKHash.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class NSData {

    //
    // Class methods
    //
    
    public static byte[] getDataWithContentsOfFile(String path) {
        try {
            FileInputStream fis = new FileInputStream(path);
            return DataUtils.getDataWithStream(fis);
        } catch (Exception exception) {
        }
        return null;
    }
    
    public static byte[] getDataWithContentsOfURL(Uri uri) {
        try {
            InputStream is = URLUtils.getInputStream(uri);
            return DataUtils.getDataWithStream(is);
        } catch (Exception exception) {
        }
        return null;
    }
    
    public static byte[] getDataFromByteArray(ArrayList<Integer> byteArray) {
        byte[] data = new byte[byteArray.size()];
        for (int index = 0; index < byteArray.size(); index ++) {
            // Only the low 8 bits of each int are kept, so 255 becomes the byte -1 and 256 becomes
            // 0. byteArray does the reverse mapping.
            data[index] = (byte)(byteArray.get(index) & 0xff);
        }
        return data;
    }

    public static byte[] getDataWithBytesNoCopy(byte[] bytes, int length) {
        try {
            // Returns a new array of exactly length bytes. A shorter length cuts the input, a
            // longer one pads with zeros, and a negative length ends in null.
            byte[] newBuffer = Arrays.copyOf(bytes, length);
            return newBuffer;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getDataFromBase64String(String string) {
        try {
            // NO_WRAP means no line breaks are expected. Malformed input throws
            // IllegalArgumentException, which becomes null.
            byte[] data = Base64.decode(string, Base64.NO_WRAP);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getDataFromBase64UrlString(String string) {
        try {
            byte[] data = Base64.decode(string, Base64.NO_WRAP | Base64.URL_SAFE);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getDataFromHexString(String string) {
        // Each pair of hex characters makes one byte, high digit first, e.g. "1f" gives 0x1f. The
        // string length must be even.
        byte[] bytes = new byte[string.length() / 2];
        int[] values = new int[2];

        for (int i = 0; i < string.length(); i += 2) {
            values[0] = Character.digit(string.charAt(i + 0), 16);
            values[1] = Character.digit(string.charAt(i + 1), 16);
            bytes[i / 2] = (byte) ((values[0] << 4) + values[1]);
        }

        return bytes;
    }

    public static String base64String(byte[] data) {
        String base64String = Base64.encodeToString(data, Base64.NO_WRAP);
        return base64String;
    }

    public static String base64UrlString(byte[] data) {
        String base64String = Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
        return base64String;
    }

    public static String hexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // %02x prints a byte as two lowercase digits and treats negative bytes as unsigned,
            // e.g. -1 prints "ff".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static byte[] md5Hash(byte[] data) {
        BKHash hash = BKHash.getHashWithAlgorithm(BKHash.BKHashAlgorithm.MD5);
        hash.updateData(data);
        return hash.digest();
    }

    public static String md5String(byte[] data) {
        // Empty input gives null rather than the digest of no bytes; sha256String does the same.
        if (data.length > 0) {
            byte[] hash = NSData.md5Hash(data);
            return NSData.hexString(hash);
        }
        return null;
    }

    public static byte[] sha256Hash(byte[] data) {
        BKHash hash = BKHash.getHashWithAlgorithm(BKHash.BKHashAlgorithm.SHA256);
        hash.updateData(data);
        return hash.digest();
    }

    public static String sha256String(byte[] data) {
        if (data.length > 0) {
            byte[] hash = NSData.sha256Hash(data);
            return NSData.hexString(hash);
        }
        return null;
    }

    public static ArrayList<Integer> byteArray(byte[] data) {
        ArrayList<Integer> byteArray = new ArrayList<Integer>(data.length);
        for (byte theByte : data) {
            byteArray.add(theByte & 0xff);
        }
        return byteArray;
    }

    public static void writeToFile(byte[] data, String path, boolean atomically) {
        try {
            // Uses the same temporary-file scheme as NSArray.writeToFile, but does not create the
            // parent directory and ignores failures without returning a result.
            String tmpPath = atomically ? String.format("%s.tmp", path) : path;
            try (FileOutputStream fos = new FileOutputStream(tmpPath)) {
                fos.write(data);
                fos.flush();
            }

            if (atomically) {
                BKFileManager.moveItemAtPath(tmpPath, path);
            }
        } catch (Exception ignored) {
        }
    }

    public static byte[] safeData(byte[] data) {
        // A null array becomes a new zero-length array.
        return data != null ? data : new byte[] {};
    }
}
