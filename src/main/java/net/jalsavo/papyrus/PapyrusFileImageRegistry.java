/*
 * Lists the image files under the registry's base path for PapyrusImageRegistry by walking the
 * directory tree depth first. Returned paths are relative to the base path; entries whose
 * extension is in getAvailableExtensions() are collected and every other entry is searched as a
 * subdirectory.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSString;

public class PapyrusFileImageRegistry extends PapyrusImageRegistry
{
    /* constructor */
    PapyrusFileImageRegistry(String basePath)
    {
        super(basePath);
    }

    @Override
    protected ArrayList<String> enumerateImageFiles()
    {
        ArrayList<String> filePaths = new ArrayList<String>();

        // A missing base directory is created, so a new registry walks an empty directory.
        if (!BKFileManager.directoryExistsAtPath(this.getBasePath()))
            BKFileManager.createDirectoryAtPath(this.getBasePath(), true /* intermediateDirectories */);

        this.enumerateImageFiles(filePaths, this.getBasePath(), null);

        return filePaths;
    }

    /**
     * path is relative to basePath and is null for the base itself; results accumulate in
     * filePaths.
     */
    private void enumerateImageFiles(ArrayList<String> filePaths, String basePath, String path)
    {
            String realPath;
            if (path != null) {
                realPath = NSString.getStringByAppendingPathComponent(basePath, path);
            }
            else {
                realPath = basePath;
            }

            String[] filePathsFound = BKFileManager.getContentsOfDirectoryAtPath(realPath);

            ArrayList<String> availableExtensions = getAvailableExtensions();

            // A null listing is replaced by an empty array, so that branch adds nothing.
            for (String filePath: ArrayUtils.safeArray(filePathsFound, new String[] {})) {
                String extension = NSString.getPathExtension(filePath);
                // Prefixing keeps results relative: base/sub/a.png is listed as sub/a.png when png
                // is an available extension.
                if (path != null) filePath = NSString.getStringByAppendingPathComponent(path, filePath);
                // entries without an image extension are treated as subdirectories
                if (extension.length() == 0 || !availableExtensions.contains(extension))
                    this.enumerateImageFiles(filePaths, basePath, filePath);
                else
                    filePaths.add(filePath);
            }
    }
}
