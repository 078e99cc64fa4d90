/*
 * Upgrades a book directory to a new image naming scheme. It renames every old-style file under
 * Images, writes "old: new" lines to migration.log, then rewrites the keys in imap.bon to the new
 * names. Callers decide whether to run it with isMigrationRequiredForBookAtPath, which compares
 * the sbml-version in book.bon against 2.0. The log file is written before imap.bon and acts as a
 * completion marker: if it exists, the whole migration is skipped.
 */
package net.jalsavo.papyrus;

import java.io.File;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;

public class PapyrusBookMigrator
{
    public static void migrateBookDataAtPath(String path)
    {
        final String kMigrationLogFileName = "migration.log";
        
        String migrationLogFilePath = new File(path, kMigrationLogFileName).getPath();
        
        if (!BKFileManager.fileExistsAtPath(migrationLogFilePath))
        {
            String imagesDir = new File(path, "Images").getPath();
            HashMap<String, String> resultDict = migrateImageFilesAtPath(imagesDir);
            
            StringBuilder sb = new StringBuilder();
            // HashMap iteration gives no fixed order, so log lines follow no file order.
            for (String oldImageName : resultDict.keySet())
            {
                String newImageName = resultDict.get(oldImageName);
                sb.append(String.format("%s: %s\n", oldImageName, newImageName));
            }
            
            // Create log file with migration details.
            NSString.writeToFile(sb.toString(), migrationLogFilePath, true);

            String imapPath = new File(path, "imap.bon").getPath();
            Object object = BKBonParser.parseContentsOfFile(imapPath);
            // imap.bon is rewritten only when it parses to a map; its keys must be Strings for the
            // cast below.
            if (object instanceof HashMap)
            {
                HashMap<?,?> oldDict = (HashMap<?,?>) object;
                HashMap<String,Object> newDict = new HashMap<String, Object>(oldDict.size());
                
                for (Object key : oldDict.keySet())
                {
                    String oldImageName = (String) key;
                    String newImageName = resultDict.get(oldImageName);
                    // Keys with no renamed file keep their old name, and values carry over
                    // unchanged.
                    newImageName = (newImageName != null) ? newImageName : oldImageName;
                    
                    Object value = oldDict.get(key);
                    newDict.put(newImageName, value);
                }
                
                // Save the updated dictionary back to the same file.
                String output = BKJsonWriter.stringWithDict(newDict);
                // Written with BKJsonWriter back over the same imap.bon path.
                NSString.writeToFile(output, imapPath, true);
            }
        }
    }
    
    public static boolean isMigrationRequiredForBookAtPath(String path)
    {
        boolean result = false;
        
        String bookBONFilePath = new File(path, "book.bon").getPath();
        Object object = BKBonParser.parseContentsOfFile(bookBONFilePath);
        // A book.bon that does not parse to a map is reported as needing no migration.
        if (object instanceof HashMap)
        {
            HashMap bookBONFileDict = (HashMap) object;
            // A missing version counts as "1.8", so such books migrate; "1.9" gives true and "2.0"
            // gives false.
            String sbmlVersionString = NSDictionary.getStringForKey(bookBONFileDict, "sbml-version", "1.8");
            result = (NSString.floatValue(sbmlVersionString) < 2.0);
        }
        
        return result;
    }
    
    private static HashMap<String, String> migrateImageFilesAtPath(String path)
    {
        HashMap<String, String> result = new HashMap<String,String>(256);
        
        for (String oldImageName : BKFileManager.enumerateItemsAtPath(path))
        {
            String imageNameWithoutExtension = NSString.getStringByDeletingPathExtension(oldImageName);
            
            // Names already in the new scheme end in "@" plus a one-letter device code, which puts
            // "@" second from the end.
            if (imageNameWithoutExtension.length() >= 2 && imageNameWithoutExtension.charAt(imageNameWithoutExtension.length()-2) == '@')
            {
                // Skip over the file names with the new naming scheme.
                continue;
            }
            
            // Determine deviceType and displayMode.
            String deviceType = null;
            String displayMode = null;
            
            // @2x maps to "x", @3x to "u", and names with no scale suffix to "m"; the
            // three-character suffix is then removed.
            if (imageNameWithoutExtension.endsWith("@2x") || imageNameWithoutExtension.endsWith("@3x"))
            {
                boolean is2x = (imageNameWithoutExtension.charAt(imageNameWithoutExtension.length()-2) == '2');
                deviceType = is2x ? "x" : "u";
                imageNameWithoutExtension = imageNameWithoutExtension.substring(0, imageNameWithoutExtension.length()-3);
            }
            else
            {
                deviceType = "m";
            }
            
            // The branches cannot overlap: "-f" and "-p" need a dash before the final letter, and
            // "-fhp" or "-fhl" do not end in "-fh". Each branch strips exactly the suffix it
            // matched.
            if (imageNameWithoutExtension.endsWith("-f") || imageNameWithoutExtension.endsWith("-p"))
            {
                char orientation = imageNameWithoutExtension.charAt(imageNameWithoutExtension.length()-1);
                // "-f" gives "fuu0" and "-p" gives "puu0".
                displayMode = String.format("%cuu0", orientation);
                imageNameWithoutExtension = imageNameWithoutExtension.substring(0, imageNameWithoutExtension.length()-2);
            }
            else if (imageNameWithoutExtension.endsWith("-fh"))
            {
                displayMode = "fhu0";
                imageNameWithoutExtension = imageNameWithoutExtension.substring(0, imageNameWithoutExtension.length()-3);
            }
            else if (imageNameWithoutExtension.endsWith("-fhp") || imageNameWithoutExtension.endsWith("-fhl"))
            {
                char orientation = imageNameWithoutExtension.charAt(imageNameWithoutExtension.length()-1);
                // The trailing letter becomes the orientation: "-fhl" gives "fhl0".
                displayMode = String.format("fh%c0", orientation);
                imageNameWithoutExtension = imageNameWithoutExtension.substring(0, imageNameWithoutExtension.length()-4);
            }
            else if (imageNameWithoutExtension.endsWith("-fp") || imageNameWithoutExtension.endsWith("-fl") || imageNameWithoutExtension.endsWith("-pp") || imageNameWithoutExtension.endsWith("-pl"))
            {
                char layoutDirection = imageNameWithoutExtension.charAt(imageNameWithoutExtension.length()-2);
                char orientation = imageNameWithoutExtension.charAt(imageNameWithoutExtension.length()-1);
                // Both suffix letters are kept, so "-pl" gives "pul0".
                displayMode = String.format("%cu%c0", layoutDirection, orientation);
                imageNameWithoutExtension = imageNameWithoutExtension.substring(0, imageNameWithoutExtension.length()-3);
            }
            else
            {
                // A name with no known suffix gets the neutral mode "uuu0".
                displayMode = "uuu0";
            }
            
            // Compose a new image name.
            String newImageNameWithoutExtension = String.format("%s-%s@%s", imageNameWithoutExtension, displayMode, deviceType);
            String newImageName = String.format("%s.%s", newImageNameWithoutExtension, NSString.getPathExtension(oldImageName));
            
            // Rename old image.
            String oldImagePath = NSString.getStringByAppendingPathComponent(path, oldImageName);
            String newImagePath = NSString.getStringByAppendingPathComponent(path, newImageName);
            BKFileManager.moveItemAtPath(oldImagePath, newImagePath);
            
            result.put(oldImageName, newImageName);
        }
        
        return result;
    }
}
