/*
 * Creates and caches fonts for the sbml layout code. Factories are shared through a static map
 * keyed by loader, base size and scale; each factory caches fonts by family, size, weight and
 * style. createFont tries each comma-separated family, first through the loader's custom faces and
 * then the shared fonts map, and falls back to a system font.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontFactory;

public class PapyrusFontFactory extends FontFactory
{
    private static DispatchOnce sSharedCacheOnce = new DispatchOnce();
    /**
     * Created once through sSharedCacheOnce inside getSharedCache; read it only through that
     * method.
     */
    private static HashMap<String, PapyrusFontFactory> sSharedCache;

    private PapyrusFontLoader mFontLoader;
    /**
     * Per-factory cache from createFont's key to the font built for it, including system-font
     * fallbacks.
     */
    private final HashMap<String, PapyrusFont> mFontMap;
    private float mFontScale;
    private float mBaseSize;

    public PapyrusFontFactory(PapyrusFontLoader fontLoader, float baseSize, float fontScale)
    {
        super();
        mFontMap = new HashMap<String, PapyrusFont>();
        mBaseSize = baseSize;
        mFontScale = fontScale;
        mFontLoader = fontLoader;
    }

    public static PapyrusFontFactory getFontFactoryWithFontLoader(PapyrusFontLoader fontLoader, float baseSize, float fontScale)
    {
        String identifier;
        HashMap<String, PapyrusFontFactory> cache;
        PapyrusFontFactory fontFactory;

        cache = getSharedCache();

        // A null loader is keyed as __DEFAULT__; sizes are formatted to three decimals, so values
        // equal to three places share one factory.
        identifier = String.format("%s:%.3f:%.3f", fontLoader != null ? fontLoader.getIdentifier() : "__DEFAULT__", baseSize, fontScale);
        fontFactory = cache.get(identifier);
        if (fontFactory == null) {
            fontFactory = new PapyrusFontFactory(fontLoader, baseSize, fontScale);
            cache.put(identifier, fontFactory);
        }

        return fontFactory;
    }

    public void release()
    {
        // do nothing
    }

    @Override
    public Font createFont(String familyName, float size, int weight, int style, boolean bypassBaseSize)
    {
        float sizeInPoints;
        PapyrusFont font;
        String uniqueKey;
        String[] familyNames;

        // bypassBaseSize drops only the font scale: size 1, base 14, scale 1.5 gives 21 points, or
        // 14 when bypassing.
        sizeInPoints = size * mBaseSize * (bypassBaseSize ? 1.0f : mFontScale);
        if (familyName == null || familyName.length() == 0) familyName = "serif";
        // Weight and style are packed into one number, e.g. weight 4 with style 1 gives 4 << 16 +
        // 1 = 262145.
        uniqueKey = String.format(Locale.US, "%s_%.3f_%d", familyName, sizeInPoints, ((weight << 16) + style));

        if ((font = mFontMap.get(uniqueKey)) == null) {
            // Families are tried left to right, trimmed, and the first that yields a font wins.
            familyNames = familyName.split(",");
            for (int i = 0; i < familyNames.length; i++) {
                font = createFontWithFamily(familyNames[i].trim() /* familyName */, sizeInPoints, weight, style, bypassBaseSize);
                if (font != null) break;
            }
            // When no family matches, a system font of the computed size is used and cached like
            // any other.
            if (font == null) {
                font = createFontWithSize(sizeInPoints, weight, style);
            }
            mFontMap.put(uniqueKey, font);
        }

        return font;
    }

    protected PapyrusFont createFontWithFamily(String familyName, float size, int weight, int style, boolean bypassBaseSize)
    {
        PapyrusFont font;

        // Any weight at or above WEIGHT_BOLD counts as bold for the shared fonts map.
        boolean isBold = (weight >= Font.WEIGHT_BOLD);
        boolean isItalic = ((style & Font.STYLE_ITALIC) != 0);

        font = null;

        // Custom faces from the loader are tried first; a face whose file failed to register gives
        // a null name and is skipped.
        if (mFontLoader != null) {
            PapyrusFontFace fontFace = mFontLoader.getFontFaceWithFontFamily(familyName, weight, style);
            String fontName;
            if (fontFace != null)
                fontName = mFontLoader.getFontNameForFontFace(fontFace);
            else
                fontName = null;
            if (fontName != null) {
                final float fontSize = size;
                UIFont uiFont = UIFont.getFontWithName(fontName, fontSize);
                if (uiFont != null)
                    font = new PapyrusFont(uiFont);
            }
        }

        if (font == null) {
            // Then each name the shared fonts map lists for this family and these bold and italic
            // flags is tried in order until UIFont can create one.
            for (Object fontName: NSArray.safeArray(PapyrusFontsMap.getSharedFontsMap().getFontsNamesWithFamily(familyName, isBold, isItalic))) {
                final float fontSize = size;
                UIFont uiFont = UIFont.getFontWithName((String) fontName, fontSize);
                if (uiFont != null) {
                    font = new PapyrusFont(uiFont);
                    break;
                }
            }
        }

        return font;
    }

    protected PapyrusFont createFontWithSize(float size, int weight, int style)
    {
        PapyrusFont font;

        boolean isBold = (weight >= Font.WEIGHT_BOLD);
        boolean isItalic = ((style & Font.STYLE_ITALIC) != 0);

        // Italic is checked first, so bold italic requests get the italic system font.
        if (isItalic) {
            font = new PapyrusFont(UIFont.getItalicSystemFontOfSize(size));
        }
        else if (isBold) {
            font = new PapyrusFont(UIFont.getBoldSystemFontOfSize(size));
        }
        else {
            font = new PapyrusFont(UIFont.getSystemFontOfSize(size));
        }

        return font;
    }

    protected static HashMap<String, PapyrusFontFactory> getSharedCache()
    {
        // dispatchOnce makes the map creation happen once; later calls return the same map.
        sSharedCacheOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
                sSharedCache = new HashMap<String, PapyrusFontFactory>();
            }
        });
        return sSharedCache;
    }

    public static float getDefaultFontSize()
    {
        return 14.0f;
    }
}
