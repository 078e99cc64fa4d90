/*
 * Maps a font family plus bold and italic flags to a list of font names, using a dictionary loaded
 * from the bundled FontsMap JSON resource. A shared instance is created on the first
 * getSharedFontsMap call through a DispatchOnce guard, and its constructor loads the map. Every
 * lookup first replaces the family with its entry under "Aliases", if there is one, and then reads
 * that family's style lists.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSBundle;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PapyrusFontsMap {
    private static PapyrusFontsMap sSharedFontsMap;
    /**
     * Guards the one-time creation of sSharedFontsMap, so later calls return the instance built by
     * the first call.
     */
    private static DispatchOnce sSharedFontsMapOnce = new DispatchOnce();
    
    protected HashMap<String,Object> mFontsMap;

    public static PapyrusFontsMap getSharedFontsMap() {
        sSharedFontsMapOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sSharedFontsMap = new PapyrusFontsMap();
            }
        });
        return sSharedFontsMap;
    }

    //
    // Instance Methods
    //

    public PapyrusFontsMap() {
        loadFontsMap();
    }

    /**
     * Tries style keys from most to least specific: with both flags set it tries "bolditalic",
     * then "italic", then "bold", then "normal". For example, a family holding only "bold" and
     * "normal" yields the bold list.
     */
    public ArrayList<Object> getFontsNamesWithFamily(String family, boolean bold, boolean italic) {
        String resolvedFamily = resolveAliasForFamily(family);
        HashMap<String,Object> fonts = NSDictionary.getDictionaryForKey(mFontsMap, resolvedFamily);
        if (fonts != null) {
            ArrayList<Object> fallbacks = null;
            if (bold && italic) {
                fallbacks = NSDictionary.getArrayForKey(fonts, "bolditalic");
                if (fallbacks != null) {
                    return fallbacks;
                }
            }

            if (italic) {
                fallbacks = NSDictionary.getArrayForKey(fonts, "italic");
                if (fallbacks != null) {
                    return fallbacks;
                }
            }

            if (bold) {
                fallbacks = NSDictionary.getArrayForKey(fonts, "bold");
                if (fallbacks != null) {
                    return fallbacks;
                }
            }

            return NSDictionary.getArrayForKey(fonts, "normal");
        }
        // Unmapped families fall back to the family name as given
        return NSArray.getArrayWithObjects(new Object[]{family});
    }

    protected void loadFontsMap() {
        String path = NSBundle.getMainBundle().getPathForResourceOfType("FontsMap", "json");
        if (path != null) {
            // If the resource is not found, mFontsMap stays unset.
            mFontsMap = NSBundle.getMainBundle().getDictionaryWithContentsOfFile(path);
        }
    }

    protected String resolveAliasForFamily(String family) {
        HashMap<String,Object> aliases = NSDictionary.getDictionaryForKey(mFontsMap, "Aliases");
        return (aliases != null) ? NSDictionary.getStringForKey(aliases, family, family) : family;
    }
}
