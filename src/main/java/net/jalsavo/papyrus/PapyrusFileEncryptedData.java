/*
 * Static helpers that read a file's bytes, decrypt them with the inherited decryptComplexData
 * using the given key, and return them as bytes, text or an image.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;

public class PapyrusFileEncryptedData extends PapyrusEncryptedData
{
    public static byte[] getDataWithContentsOfFile(String path, byte[] cipherKey)
    {
        byte[] data;

        data = BKFileManager.getDataWithContentsOfFile(path);
        // A file that cannot be read gives null, and the string and image helpers then also return
        // null.
        if (data != null) {
            data = decryptComplexData(data, cipherKey);
        }

        return data;
    }

    public static String getStringWithContentsOfFile(String path, byte[] cipherKey)
    {
        byte[] data = getDataWithContentsOfFile(path, cipherKey);
        if (data != null) return NSString.getStringWithData(data);
        return null;
    }

    public static UIImage getImageWithContentsOfFile(String path, byte[] cipherKey)
    {
        byte[] data = getDataWithContentsOfFile(path, cipherKey);
        // The path's extension is passed along to guide image decoding.
        if (data != null)
            return UIImage.getImageWithPresentation(data, NSString.getPathExtension(path));
        return null;
    }
}
