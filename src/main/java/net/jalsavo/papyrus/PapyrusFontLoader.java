/*
 * Holds the custom font faces declared in a list of dictionaries, keyed by lower-cased family,
 * weight and style, and registers a face's font file with UIFont when its name is first asked for.
 * The Delegate maps a face's src to a file path. Names, or a failure marker, are cached per src so
 * registration is tried once per src, and release unregisters every face's file.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.sbml.Font;

public class PapyrusFontLoader
{
    private HashMap<String, PapyrusFontFace> mFontFaces;
    /**
     * Maps src to the registered font name, or to __INVALID__ for files that failed.
     */
    private HashMap<String, Object> mFontNames;
    private Delegate mDelegate;

    public PapyrusFontLoader(Delegate delegate, ArrayList<Object> fontsData)
    {
        mDelegate = delegate;
        mFontFaces = new HashMap<String, PapyrusFontFace>();
        mFontNames = new HashMap<String, Object>();
        this.loadFontFacesWithFontsData(fontsData);
    }

    public void release()
    {
        this.unloadFontFaces();
    }

    public String getIdentifier()
    {
        return null;
    }

    /**
     * Trace for bold italic: tries bold/italic, then normal/italic, then skips phase 2 because
     * style is already italic. For bold upright: bold/0, normal/0, then normal/italic, since the
     * weight change carries over.
     */
    public PapyrusFontFace getFontFaceWithFontFamily(String familyName, int weight, int style)
    {
        PapyrusFontFace fontFace = null;
        int phase;

        // exact match first, then fall back to normal weight, then to italic style
        for (phase = 0; phase < 3; phase++) {
            if (phase == 1) {
                // A phase that would repeat the previous key is skipped.
                if (weight == Font.WEIGHT_NORMAL) continue;
                weight = Font.WEIGHT_NORMAL;
            }
            else if (phase == 2) {
                if (style == Font.STYLE_ITALIC) continue;
                style = Font.STYLE_ITALIC;
            }
            String uniqueKey = this.getUniqueKeyForFontFamily(familyName, weight, style);
            if ((fontFace = mFontFaces.get(uniqueKey)) != null) {
                break;
            }
        }

        return fontFace;
    }

    public String getFontNameForFontFace(PapyrusFontFace fontFace)
    {
        String fontName = NSDictionary.getStringForKey(mFontNames, fontFace.src);
        if (fontName == null) {
            // The delegate is consulted only on a cache miss; a missing path or failed
            // registration is recorded as __INVALID__ so it is not retried.
            String fontPath = mDelegate.fontLoaderGetResourcePathWithName(this, fontFace.src);
            if (fontPath != null) {
                fontName = UIFont.registerCustomFontAtPath(fontPath, fontFace.family);
            }
            if (fontName == null) fontName = "__INVALID__";
            mFontNames.put(fontFace.src, fontName);
        }
        // The marker never leaves this method; callers see null.
        return fontName.equals("__INVALID__") ? null : fontName;
    }

    protected void loadFontFacesWithFontsData(ArrayList<Object> fontsData)
    {
            for (Object object: NSArray.safeArray(fontsData)) {
                // Entries that are not dictionaries or that lack font-family or src are ignored.
                if (!(object instanceof HashMap))
                    continue;
                HashMap<String, Object> dictionary = (HashMap<String, Object>)object;
                String fontFamily = NSDictionary.getStringForKey(dictionary, "font-family");
                String fontSrc = NSDictionary.getStringForKey(dictionary, "src");
                if (fontFamily != null && fontSrc != null) {
                    int fontWeight = Font.WEIGHT_NORMAL;
                    int fontStyle = 0;
                    String fontWeightString = NSDictionary.getStringForKey(dictionary, "font-weight");
                    String fontStyleString = NSDictionary.getStringForKey(dictionary, "font-style");
                    // Only the exact values bold and italic are recognized; anything else means
                    // normal weight and no style.
                    if (NSString.isEqualToString(fontWeightString, "bold"))
                        fontWeight = Font.WEIGHT_BOLD;
                    if (NSString.isEqualToString(fontStyleString, "italic"))
                        fontStyle = Font.STYLE_ITALIC;
                    PapyrusFontFace fontFace = new PapyrusFontFace(fontFamily, fontWeight, fontStyle, fontSrc);
                    String uniqueKey = this.getUniqueKeyForFontFamily(fontFamily, fontWeight, fontStyle);
                    // A later entry with the same family, weight and style replaces an earlier
                    // one.
                    mFontFaces.put(uniqueKey, fontFace);
                }
            }
    }

    protected void unloadFontFaces()
    {
            // Every loaded face is unregistered, resolving its path through the delegate again.
            for (PapyrusFontFace fontFace: mFontFaces.values()) {
                String fontPath = mDelegate.fontLoaderGetResourcePathWithName(this, fontFace.src);
                if (fontPath != null) {
                    UIFont.unregisterCustomFontAtPath(fontPath, fontFace.family);
                }
            }
    }

    protected String getUniqueKeyForFontFamily(String familyName, int weight, int style)
    {
        // Lower-casing the family makes lookups case-insensitive on family name; familyName must
        // not be null.
        return String.format("%s:%d:%d", familyName.toLowerCase(), weight, style);
    }

    public interface Delegate
    {
        public String fontLoaderGetResourcePathWithName(PapyrusFontLoader fontLoader, String resourceName);
    }
}
