/*
 * Resolves a book's files by checking the writable data directory first and the book's own
 * resources second, so a file in the data directory takes precedence over the packaged one. The
 * resources come from assets for embedded books and from a file directory otherwise. The
 * constructor steps must run in order: migrate a non-embedded book, derive a cipher key when the
 * book info has "p-code", build both loaders with that key, load the image size table, then create
 * the server cache when a key exists. With a key present, file URLs go through per-directory
 * PapyrusMediaRelayServer instances.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.errs.KeyGenerator;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBookResourceLoader extends PapyrusResourceLoader {

    protected PapyrusBook mBook;
    protected PapyrusResourceLoader mResourceLoader;
    protected PapyrusResourceLoader mDataLoader;
    /**
     * Keyed by directory path, and created only when a cipher key exists.
     */
    protected HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;

    /**
     * Parsed from imap.bon in the resources; stays null if that file is absent or does not parse
     * to a map.
     */
    private HashMap<String, Object> mImageSizeMap;
    /**
     * Null when the book info has no "p-code" entry; both loaders then receive a null key.
     */
    private byte[] mCipherKey;

    public PapyrusBookResourceLoader(
        PapyrusBook book, String productKey
    ) {
        mBook = book;

        // Migration runs first so later steps read migrated files, and the key must exist before
        // the loaders are built because they receive it.
        migrateBookIfNeeded();
        initCipherKey(productKey);
        initResourceLoaders();
        initImageSizeMap();
        initMediaRelayServers();
    }

	private void initCipherKey(String productKey) {
		HashMap<String, Object> infoDict = mBook.getInfoDict();
		if (infoDict.containsKey("p-code")) {
			KeyGenerator keyGenerator = new KeyGenerator(productKey);
			HashMap<String, String> infoDict2 = new HashMap<>();
			// Only String values reach the key generator; entries of any other type are dropped.
			for (String key : infoDict.keySet()) {
				Object value = infoDict.get(key);
				if (value instanceof String) {
					infoDict2.put(key, (String)value);
				}
			}
			mCipherKey = keyGenerator.generateKey(infoDict2);
		}
	}

    private void initResourceLoaders() {
        if (mBook.isEmbedded()) {
            mResourceLoader = new PapyrusAssetResourceLoader(mBook.getAssetPath(), mCipherKey);
        } else {
            mResourceLoader = new PapyrusFileResourceLoader(mBook.getResourcePath(), mCipherKey);
        }
        // The data loader is always file-based, even for embedded books.
        mDataLoader = new PapyrusFileResourceLoader(mBook.getDataPath(), mCipherKey);
    }

    private void initImageSizeMap() {
        // Read through the resource loader only, so an imap.bon in the data directory is not used
        // here.
        String relPath = mResourceLoader.getResourcePathWithName("imap.bon");
        if (relPath != null) {
            String text = mResourceLoader.getStringWithContentsOfFile(relPath);
            Object object = BKBonParser.parseText(text);
            if (object instanceof HashMap) {
                mImageSizeMap = (HashMap<String, Object>)object;
            }
        }
    }

    private void initMediaRelayServers() {
        if (mCipherKey != null) {
            mMediaRelayServers = new HashMap<>();
        }
    }

    private void migrateBookIfNeeded() {
		// If the book is embedded, there is no need to migrate the book.
        if (!mBook.isEmbedded()) {
            if (PapyrusBookMigrator.isMigrationRequiredForBookAtPath(mBook.getResourcePath())) {
                PapyrusBookMigrator.migrateBookDataAtPath(mBook.getResourcePath());
            }
        }
    }

    public byte[] getCipherKey() {
        return mCipherKey;
    }

    public String getResourcePathWithName(String name) {
        // The resources are consulted only when the data directory has no match; the lookups below
        // follow the same order.
        String path = mDataLoader.getResourcePathWithName(name);
        if (path == null) {
            path = mResourceLoader.getResourcePathWithName(name);
        }
        return path;
    }

    public String getResourcePathWithName(String name, String directory) {
        String path = mDataLoader.getResourcePathWithName(name, directory);
        if (path == null) {
            path = mResourceLoader.getResourcePathWithName(name, directory);
        }
        return path;
    }

    public String getDataPathWithName(String name) {
        // Builds the path without checking or creating anything on disk.
        String targetPath = mBook.getDataPath();
        return NSString.getStringByAppendingPathComponent(targetPath, name);
    }

    public String getDataPathWithName(String name, String directory) {
        String baseDir = mBook.getDataPath();
        baseDir = NSString.getStringByAppendingPathComponent(baseDir, directory);

        String path = NSString.getStringByAppendingPathComponent(baseDir, name);
        // Creates the directory if missing, but never the file itself.
        if (!BKFileManager.directoryExistsAtPath(baseDir)) {
            BKFileManager.createDirectoryAtPath(baseDir, true);
        }
        return path;
    }

    public Uri getResourceURLWithName(String name) {
        Uri url = mDataLoader.getResourceURLWithName(name);
        // Try to load the resource from the book's resource path.
        if (url == null) {
            String path = mResourceLoader.getResourcePathWithName(name);
            if (path != null) {
                // Goes through this class's getFileURLWithPath, so a book with a cipher key can
                // get a relay server URL instead of a plain file URL.
                url = getFileURLWithPath(path);
            }
        }
        return url;
    }

    public Uri getResourceURLWithName(String name, String directory) {
        Uri url = mDataLoader.getResourceURLWithName(name, directory);
        // Try to load the resource from the book's resource path.
        if (url == null) {
            String path = mResourceLoader.getResourcePathWithName(name, directory);
            if (path != null) {
                url = getFileURLWithPath(path);
            }
        }
        return url;
    }

    public Uri getFileURLWithPath(String path) {
        // Example: for "img/a.png" the server is keyed by "img" and asked for "a.png"; if no
        // server starts, the plain file URL from the superclass is returned.
        if (mCipherKey != null) {
            String basePath = NSString.getStringByDeletingLastPathComponent(path);
            PapyrusMediaRelayServer server = getMediaRelayServerForBasePath(basePath);
            if (server != null) {
                String filename = NSString.getLastPathComponent(path);
                return server.getURLWithFilename(filename);
            }
        }
        return super.getFileURLWithPath(path);
    }

    public String getStringWithContentsOfFile(String filename) {
        String data = mDataLoader.getStringWithContentsOfFile(filename);
        if (data == null) {
            data = mResourceLoader.getStringWithContentsOfFile(filename);
        }
        return data;
    }

    public byte[] getDataWithContentsOfFile(String filename) {
        byte[] data = mDataLoader.getDataWithContentsOfFile(filename);
        if (data == null) {
            data = mResourceLoader.getDataWithContentsOfFile(filename);
        }
        return data;
    }

    public UIImage loadImageNamed(String name, boolean landscaped, boolean highResolution) {
        UIImage image = mDataLoader.loadImageNamed(name, landscaped, highResolution);
        if (image == null) {
            image = mResourceLoader.loadImageNamed(name, landscaped, highResolution);
        }
        return image;
    }

    public PapyrusImageSpec selectImageNamed(String name, boolean landscaped, boolean highResolution) {
        PapyrusImageSpec spec = mDataLoader.selectImageNamed(name, landscaped, highResolution);
        if (spec == null) {
            spec = mResourceLoader.selectImageNamed(name, landscaped, highResolution);
        }
        return spec;
    }

    public Size getSizeForImageNamed(String name, boolean landscaped, boolean highResolution) {
        Size size = mDataLoader.getSizeForImageNamed(name, landscaped, highResolution);
        // Expects a non-null Size from the data loader, where 0 x 0 means not found. Example: if
        // imap.bon maps the resource's file name to ["320", "480"], the result is 320 x 480.
        boolean empty = size.equals(new Size(0, 0));
        if (empty) {
            PapyrusImageSpec spec = mResourceLoader.selectImageNamed(name, landscaped, highResolution);
            if (spec != null && mImageSizeMap != null) {
                ArrayList dimensions = NSDictionary.getArrayForKey(mImageSizeMap, spec.fileName);
                // Entries without exactly two values are ignored, and the lookup falls through to
                // the resource loader.
                if (dimensions != null && dimensions.size() == 2) {
                    float w = NSString.floatValue(NSArray.getStringAtIndex(dimensions, 0));
                    float h = NSString.floatValue(NSArray.getStringAtIndex(dimensions, 1));
                    size = new Size(w, h);
                }
            }
        }
        // Checked again because the table lookup can also leave the size at 0 x 0.
        empty = size.equals(new Size(0, 0));
        if (empty) {
            size = mResourceLoader.getSizeForImageNamed(name, landscaped, highResolution);
        }
        return size;
    }

    public PapyrusImageRegistry getImageRegistry() {
        // The registry comes from the data loader alone.
        return mDataLoader.getImageRegistry();
    }

    public String getUniqueKey() {
        return mBook.getIdentifier();
    }

    private PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        // Servers are cached per directory; one that fails to start is not cached, so the next
        // request for that directory tries again.
        PapyrusMediaRelayServer server = mMediaRelayServers.get(basePath);
        if (server == null) {
            server = new PapyrusMediaRelayServer(basePath, mCipherKey);
            if (server.start()) {
                mMediaRelayServers.put(basePath, server);
            } else {
                server = null;
            }
        }
        return server;
    }
}
