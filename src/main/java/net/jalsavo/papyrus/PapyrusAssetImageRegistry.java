package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.NSString;

public class PapyrusAssetImageRegistry extends PapyrusImageRegistry {

    public PapyrusAssetImageRegistry(String basePath) {
        super(basePath);
    }

    /**
     * Returns paths relative to the base path, collected from every subdirectory.
     */
    protected ArrayList<String> enumerateImageFiles() {
        ArrayList<String> imageFilePaths = new ArrayList<>();
        this.enumerateImageFiles(imageFilePaths, this.getBasePath(), null);
        return imageFilePaths;
    }

    /**
     * A null subPath means the base directory itself; otherwise paths are joined, e.g. subPath "a"
     * and file "b.png" give "a/b.png".
     */
    private void enumerateImageFiles(ArrayList<String> imageFilePaths, String basePath, String subPath) {
        String searchPath;

        /* Search the base directory itself when no sub path is given. */
        if (subPath == null) {
            searchPath = basePath;
        }
        else {
            searchPath = NSString.getStringByAppendingPathComponent(basePath, subPath);
        }

        String[] filenames = ArrayUtils.safeArray(BKAssetManager.getContentsOfDirectoryAtPath(searchPath), new String[0]);

        /* Enumerate file in the directory. */
        for (String filename : filenames) {
            String pathExtension = NSString.getPathExtension(filename);
            String relativePath;

            if (subPath != null) {
                relativePath = NSString.getStringByAppendingPathComponent(subPath, filename);
            }
            else {
                relativePath = filename;
            }

            /* Check whether it is an image file. */
            if (pathExtension.length() != 0 && this.getAvailableExtensions().contains(pathExtension)) {
                /* If the item is an image file, then put an item into the contents. */
                imageFilePaths.add(relativePath);
            }
            else {
                /* Otherwise, treat the item as a directory and enumerate items in it. */
                this.enumerateImageFiles(imageFilePaths, basePath, relativePath);
            }
        }
    }

}
