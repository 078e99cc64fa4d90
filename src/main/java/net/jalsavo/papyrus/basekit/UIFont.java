/*
 * Fonts are represented as a point size paired with a configured TextPaint. Typefaces are cached
 * by name in one static map shared by every factory. Custom names load from assets as
 * fonts/<name>.ttf, then .otf, while system variants sit under reserved keys.
 * registerCustomFontAtPath places a typeface under a chosen name, so getFontWithName finds it
 * before trying assets. Localized fonts come from a Fonts.json in the main bundle, looked up by
 * language and then by category.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.HashMap;

public class UIFont
{
    /**
     * Returns null when no asset loads. A miss is not cached, so each later call retries the asset
     * loads. Every call builds a new UIFont, even when the typeface comes from the cache.
     */
    public static UIFont getFontWithName(String fontName, float fontSize)
    {
        UIFont font = null;

        Typeface typeface;
        HashMap<String, Typeface> typefaceMap = sTypefaceMap;
        typeface = typefaceMap.get(fontName);
        if (typeface == null)
        {
            typeface = createTypefaceWithName(fontName);
            if (typeface != null)
                typefaceMap.put(fontName, typeface);
        }

        if (typeface != null)
            font = createFontWithTypeface(typeface, fontSize);

        return font;
    }

    public static UIFont getSystemFontOfSize(float fontSize)
    {
        UIFont font = null;

        Typeface typeface;
        HashMap<String, Typeface> typefaceMap = sTypefaceMap;
        // Reserved key; a custom font registered under the same name would replace the system
        // typeface for later calls.
        typeface = typefaceMap.get("__NORMAL__");
        if (typeface == null)
        {
            typeface = createTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            if (typeface != null)
                typefaceMap.put("__NORMAL__", typeface);
        }

        if (typeface != null)
            font = createFontWithTypeface(typeface, fontSize);

        return font;
    }

    public static UIFont getBoldSystemFontOfSize(float fontSize)
    {
        UIFont font = null;

        Typeface typeface;
        HashMap<String, Typeface> typefaceMap = sTypefaceMap;
        typeface = typefaceMap.get("__BOLD__");
        if (typeface == null)
        {
            // Bold comes from the DEFAULT_BOLD base, and the style argument must stay BOLD to keep it.
            typeface = createTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            if (typeface != null)
                typefaceMap.put("__BOLD__", typeface);
        }

        if (typeface != null)
            font = createFontWithTypeface(typeface, fontSize);

        return font;
    }

    public static UIFont getItalicSystemFontOfSize(float fontSize)
    {
        UIFont font = null;

        Typeface typeface;
        HashMap<String, Typeface> typefaceMap = sTypefaceMap;
        typeface = typefaceMap.get("__ITALIC__");
        if (typeface == null)
        {
            // Italic is derived from the plain DEFAULT base with an ITALIC style.
            typeface = createTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            if (typeface != null)
                typefaceMap.put("__ITALIC__", typeface);
        }

        if (typeface != null)
            font = createFontWithTypeface(typeface, fontSize);

        return font;
    }

    /**
     * mSize keeps the unscaled size passed in, while the paint holds the density-scaled pixel
     * size.
     */
    private UIFont(float fontSize, TextPaint paint)
    {
        mSize = fontSize;
        mPaint = paint;
    }

    public float size()
    {
        return mSize;
    }

    public TextPaint getPaint()
    {
        return mPaint;
    }

    /**
     * Paint ascent is negative above the baseline and descent is positive, so with ascent -20 and
     * descent 5, ascender gives 20 and descender gives -5.
     */
    public float ascender()
    {
        return -mPaint.ascent();
    }

    public float descender()
    {
        return -mPaint.descent();
    }

    public static UIFont getLocalizedFontForCategory(String language, String key)
    {
        String fontName;
        Number fontSize;

        HashMap dict1, dict2;
        dict1 = NSDictionary.getDictionaryForKey(getSharedFonts(), language);
        dict2 = NSDictionary.getDictionaryForKey(dict1, key);
        // null is returned only when no category dictionary is found for this language and key.
        if (dict2 != null)
        {
            fontName = NSDictionary.getStringForKey(dict2, "fontName");
            fontSize = NSDictionary.getNumberForKey(dict2, "fontSize");
            // A plain fontSize wins; otherwise tablets read fontSize-p and other devices read
            // fontSize-f.
            if (fontSize == null)
            {
                if (BaseKit.isTablet())
                    fontSize = NSDictionary.getNumberForKey(dict2, "fontSize-p");
                else
                    fontSize = NSDictionary.getNumberForKey(dict2, "fontSize-f");
            }
            // The name "System" selects the cached normal system typeface instead of an asset
            // font.
            if (fontName.equals("System"))
                return getSystemFontOfSize(fontSize.floatValue());
            else
                return getFontWithName(fontName, fontSize.floatValue());
        }

        return null;
    }

    /**
     * A path starting with "/" loads from the file system and any other path loads from assets.
     * Because the second check repeats the prefix test, a failed absolute path does not fall back
     * to assets. Returns name on success, null on failure, and success replaces any typeface
     * cached under that name.
     */
    public static String registerCustomFontAtPath(String path, String name)
    {
        Typeface typeface = null;
        if (path.startsWith("/"))
            typeface = createTypefaceFromFile(path);
        if (typeface == null && !path.startsWith("/"))
            typeface = createTypefaceFromAsset(path);
        if (typeface != null)
            sTypefaceMap.put(name, typeface);
        return typeface == null ? null : name;
    }

    /**
     * Only name is used. Once removed, a later getFontWithName for that name tries
     * fonts/<name>.ttf and .otf in assets again.
     */
    public static void unregisterCustomFontAtPath(String path, String name)
    {
        HashMap<String, Typeface> typefaceMap = sTypefaceMap;
        Typeface typeface = typefaceMap.get(name);
        if (typeface != null)
            typefaceMap.remove(name);
    }

    // private
    private static final HashMap<String, Typeface> sTypefaceMap = new HashMap<String, Typeface>();
    /**
     * Stays null until getSharedFonts runs, and stays null if no Fonts.json path is found.
     */
    private static HashMap<String, Object> sSharedFonts = null;
    private static DispatchOnce sSharedFontsOnce = new DispatchOnce();

    private float mSize;
    private TextPaint mPaint;

    private static HashMap<String, Object> getSharedFonts()
    {
        // The load goes through sSharedFontsOnce, and its result is kept in sSharedFonts for later
        // calls.
        sSharedFontsOnce.dispatchOnce(new RunBlock()
        {

            @Override
            public void run(Object arg)
            {
                String fontsPath = NSBundle.getMainBundle().getPathForResourceOfType("Fonts", "json");
                if (fontsPath != null)
                    sSharedFonts = NSBundle.getMainBundle().getDictionaryWithContentsOfFile(fontsPath);
            }

        });
        return sSharedFonts;
    }

    private static UIFont createFontWithTypeface(Typeface typeface, float fontSize)
    {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(typeface);
        // For example, size 14 with a scaledDensity of 2.0 gives a text size of 28 pixels, while
        // size() still returns 14.
        paint.setTextSize(fontSize * BaseKit.getDisplayMetrics().scaledDensity);
        return new UIFont(fontSize, paint);
    }

    private static Typeface createTypefaceWithName(String typefaceName)
    {
        Typeface typeface;
        // For the name Serif, fonts/Serif.ttf is tried before fonts/Serif.otf.
        typeface = createTypefaceFromAsset("fonts/" + typefaceName + ".ttf");
        if (typeface == null)
            typeface = createTypefaceFromAsset("fonts/" + typefaceName + ".otf");
        return typeface;
    }

    private static Typeface createTypeface(Typeface base, int style)
    {
        Typeface typeface = null;
        // Runtime exceptions become null, so the callers' null checks skip caching a typeface that
        // failed to load.
        try
        {
            typeface = Typeface.create(base, style);
        }
        catch (RuntimeException e)
        {
            /* Could not find or load the typeface */
        }
        return typeface;
    }

    private static Typeface createTypefaceFromAsset(String path)
    {
        Typeface typeface = null;
        try
        {
            typeface = Typeface.createFromAsset(BaseKit.getAssetManager(), path);
        }
        catch (RuntimeException e)
        {
            /* Could not find or load the typeface */
        }
        return typeface;
    }

    private static Typeface createTypefaceFromFile(String path)
    {
        Typeface typeface = null;
        try
        {
            typeface = Typeface.createFromFile(path);
        }
        catch (RuntimeException e)
        {
            /* Could not find or load the typeface */
        }
        return typeface;
    }
}
