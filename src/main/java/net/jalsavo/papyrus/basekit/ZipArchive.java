/*
 * Wraps zip4j to extract a whole archive or to compress a folder's contents. Both methods print
 * the stack trace and return false on any exception instead of throwing.
 */
package net.jalsavo.papyrus.basekit;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class ZipArchive {

    public static boolean unzipFileAtPath(String zipPath, String destPath) {
        try {
            ZipFile zipFile = new ZipFile(zipPath);
            zipFile.extractAll(destPath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean createZipFileAtPath(String destPath, String srcPath) {
        try {
            ZipFile zipFile = new ZipFile(destPath);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            // Entries are stored relative to srcPath itself. For example, a folder "notes" holding
            // a.txt yields the entry "a.txt" rather than "notes/a.txt".
            parameters.setIncludeRootFolder(false);
            zipFile.addFolder(new File(srcPath), parameters);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
