/*
 * Loads encrypted files from the app's assets and decrypts them with
 * PapyrusEncryptedData.decryptComplexData using a caller-supplied password. The decrypted bytes
 * are then decoded either as a string or as an image whose format comes from the file extension; a
 * null result from loading or decryption gives null at each level.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;

public class PapyrusAssetEncryptedData extends PapyrusEncryptedData {

    public static byte[] getDataWithContentsOfFile(String filePath, byte[] password) {
        byte[] encrypted = BKAssetManager.getDataWithContentsOfFile(filePath);

        if (encrypted != null) {
            return PapyrusEncryptedData.decryptComplexData(encrypted, password);
        }

        return null;
    }

    public static String getStringWithContentsOfFile(String filePath, byte[] password) {
        byte[] raw = PapyrusAssetEncryptedData.getDataWithContentsOfFile(filePath, password);

        if (raw != null) {
            return NSString.getStringWithData(raw);
        }

        return null;
    }

    public static UIImage getImageWithContentsOfFile(String filePath, byte[] password) {
        byte[] raw = PapyrusAssetEncryptedData.getDataWithContentsOfFile(filePath, password);

        if (raw != null) {
            String pathExtension = NSString.getPathExtension(filePath);
            // The extension of the asset path, e.g. "png" for "a/b.png", is passed as the image
            // format.
            return UIImage.getImageWithPresentation(raw, pathExtension);
        }

        return null;
    }

}
