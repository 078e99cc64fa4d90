/*
 * Resource lookups for a single bundle object, which getMainBundle creates on its first call. Its
 * methods hand file checks and reads to BKAssetManager and the version query to BaseKit.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

public class NSBundle {

    //
    // Class members
    //

    private static NSBundle sMainBundle = null;

    //
    // Class methods
    //

    public static NSBundle getMainBundle() {
        if (sMainBundle == null) {
            sMainBundle = new NSBundle();
        }
        return sMainBundle;
    }

    @SuppressWarnings("unused")
    public HashMap<String, Object> getDictionaryWithContentsOfFile(String path) {
        HashMap<String, Object> object = BKAssetManager.getDictionaryWithContentsOfFile(path);
        return object != null ? object : null;
    }

    @SuppressWarnings("unused")
    public String getPathForResourceOfType(String name, String extension) {
        String path = NSString.getStringByAppendingPathExtension(name, extension);
        // Returns the joined name only when BKAssetManager reports that the path exists; otherwise
        // it returns null.
        return BKAssetManager.fileExistsAtPath(path) ? path : null;
    }

    public String getBundleVersion() {
        return BaseKit.getAppVersion();
    }
}
