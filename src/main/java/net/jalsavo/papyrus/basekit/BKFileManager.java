/*
 * Static file-system helpers built on java.io.File for creating, copying, moving, removing,
 * measuring and listing paths. Copy, move and remove recurse through directories depth first, and
 * each returns false at the first child that fails. Anything already copied, moved or removed by
 * then stays that way. The plural forms work on the entries inside a directory and leave the
 * directory itself in place.
 */
package net.jalsavo.papyrus.basekit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BKFileManager {

    /**
     * Creates an empty file only if none exists; an existing file or any exception gives false.
     */
    public static boolean createFileAtPath(String filePath, InputStream inputStream) {
        try {
            File file = new File(filePath);
            return file.createNewFile();
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * mkdirs also creates missing parents, while mkdir fails when the parent is absent; both
     * return false if the directory already exists.
     */
    public static boolean createDirectoryAtPath(String dirPath, boolean createIntermediates) {
        if (createIntermediates) {
            return new File(dirPath).mkdirs();
        }
        else {
            return new File(dirPath).mkdir();
        }
    }

    /**
     * Copy file or directory
     */
    public static boolean copyItemAtPath(String fromPath, String toPath) {
        File fromDir = new File(fromPath);
        File toDir = new File(toPath);
        // A directory is recreated at the destination and filled child by child; a file gets its
        // parent directories made first and is then streamed across.
        if (fromDir.isDirectory()) {
            if (!toDir.exists()) {
                toDir.mkdirs();
            }
            String files[] = fromDir.list();
            for (String file : files) {
                String fromFilePath = new File(fromDir, file).getPath();
                String toFilePath = new File(toDir, file).getPath();
                if (!copyItemAtPath(fromFilePath, toFilePath)) {
                    return false;
                }
            }
        }
        else {
            if (!toDir.getParentFile().exists()) {
                toDir.getParentFile().mkdirs();
            }
            // A missing source makes FileInputStream throw, which copyItem turns into false.
            if (!copyItem(fromPath, toPath)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Move file or directory
     */
    public static boolean moveItemAtPath(String fromPath, String toPath) {
        File fromDir = new File(fromPath);
        File toDir = new File(toPath);
        // Each child is moved, then the emptied source directory is removed. A child that fails to
        // move stops the move, so the source keeps it.
        if (fromDir.isDirectory()) {
            if (!toDir.exists()) {
                toDir.mkdirs();
            }
            String files[] = fromDir.list();
            for (String file : files) {
                String fromFilePath = new File(fromDir, file).getPath();
                String toFilePath = new File(toDir, file).getPath();
                if (!moveItemAtPath(fromFilePath, toFilePath)) {
                    return false;
                }
            }
            if (!removeItemAtPath(fromPath)) {
                return false;
            }
        }
        else {
            if (!toDir.getParentFile().exists()) {
                toDir.getParentFile().mkdirs();
            }
            // renameTo returns false when the platform can't rename, for example across mounts,
            // and the file stays at the source.
            if (!fromDir.renameTo(toDir)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Move files in directory
     */
    public static boolean moveItemsAtPath(String fromDirPath, String toDirPath) {
        // list() gives null for a path that isn't a readable directory, so it passes through
        // safeArray with an empty fallback array.
        String[] files = ArrayUtils.safeArray(new File(fromDirPath).list(), new String[] {});
        for (String file : files) {
            String fromFilePath = new File(fromDirPath, file).getPath();
            String toFilePath = new File(toDirPath, file).getPath();
            if (!moveItemAtPath(fromFilePath, toFilePath)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove file or directory
     */
    public static boolean removeItemAtPath(String path) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            String files[] = dir.list();
            for (String file : files) {
                String filePath = new File(dir, file).getPath();
                if (!removeItemAtPath(filePath)) {
                    return false;
                }
            }
        }
        if (!dir.delete()) {
            return false;
        }
        return true;
    }

    /**
     * Remove files in directory
     */
    public static boolean removeItemsAtPath(String path) {
        String[] files = ArrayUtils.safeArray(new File(path).list(), new String[] {});
        for (String file : files) {
            String filePath = new File(path, file).getPath();
            if (!removeItemAtPath(filePath)) {
                return false;
            }
        }
        return true;
    }

    public static boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

    public static boolean directoryExistsAtPath(String path) {
        return new File(path).isDirectory();
    }

    public static String[] getContentsOfDirectoryAtPath(String directory) {
        File dir = new File(directory);
        return dir.list();
    }

    /**
     * File.length gives 0 for a missing file and an unspecified value for a directory.
     */
    public static long getFileSizeAtPath(String filePath) {
        File file = new File(filePath);
        return file.length();
    }

    /**
     * Sums file lengths recursively; directory entries add only their contents, and an unreadable
     * or missing directory counts as 0.
     */
    public static long getDirectorySizeAtPath(String directory) {
        long size = 0;
        File file[] = new File(directory).listFiles();
        if (file == null) {
            return size;
        }
        for (File f : file) {
            size += f.isDirectory() ?
                getDirectorySizeAtPath(f.getPath()) : f.length();
        }
        return size;
    }

    public static Date getModifiedDateAtPath(String path) {
        File file = new File(path);
        // Null when the path doesn't exist, rather than a date built from a zero timestamp.
        return file.exists() ? new Date(file.lastModified()) : null;
    }

    /**
     * Lists only files, as paths relative to the given directory, recursing into subdirectories. A
     * tree holding a.txt and sub/b.txt gives "a.txt" and "sub/b.txt", in list() order; empty
     * directories add nothing.
     */
    public static ArrayList<String> enumerateItemsAtPath(String directory) {
        ArrayList<String> paths = new ArrayList<>();
        enumerateItems(paths, directory, null);
        return paths;
    }

    private static void enumerateItems(ArrayList<String> paths, String basePath, String relativePath) {
        // A null relativePath marks the top level, where names are added without a prefix.
        String path = relativePath != null ? new File(basePath, relativePath).getPath() : basePath;
        String[] files = getContentsOfDirectoryAtPath(path);
        for (String file : ArrayUtils.safeArray(files, new String[] {})) {
            // Relative paths grow one segment per level, while the existence checks use the
            // absolute path.
            String filePath = relativePath != null ? new File(relativePath, file).getPath() : file;
            if (new File(path, file).isDirectory()) {
                enumerateItems(paths, basePath, filePath);
            }
            else {
                paths.add(filePath);
            }
        }
    }

    public static HashMap<String, Object> getDictionaryWithContentsOfFile(String filePath) {
        return NSDictionary.getDictionaryWithContentsOfFile(filePath);
    }

    public static byte[] getDataWithContentsOfFile(String path) {
        return NSData.getDataWithContentsOfFile(path);
    }

    public static String getStringWithContentsOfFile(String path) {
        return NSString.getStringWithContentsOfFile(path);
    }

    private static boolean copyItem(String fromPath, String toPath) {
        try (InputStream inputStream = new FileInputStream(fromPath);
                OutputStream outputStream = new FileOutputStream(toPath)) {
            // Copies in 1024-byte chunks. FileOutputStream truncates an existing destination, and
            // a failure part way leaves a partial file there.
            byte buf[] = new byte[1024];
            int size;
            while ((size = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, size);
            }
            inputStream.close();
            outputStream.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
