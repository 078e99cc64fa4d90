/*
 * Single shared source of theme settings and theme images. On first use it parses themes/theme.bon
 * into a map from theme name to that theme's dictionary; the color and status-bar getters read one
 * entry of that dictionary and fall back to transparent or Default when it is missing. Images are
 * looked up through image registries cached per theme and per subdirectory, and a name not found
 * in the requested theme is retried in the Paper theme.
 */
package net.jalsavo.papyrus;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.AssetUtils;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIImage;

public class PapyrusThemeData {
    private static PapyrusThemeData sSharedData;
    private static DispatchOnce sSharedDataOnce = new DispatchOnce();

    public static PapyrusThemeData getSharedData() {
        // The instance is built inside the dispatchOnce block and the same static field is
        // returned afterwards.
        sSharedDataOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sSharedData = new PapyrusThemeData();
            }
        });
        return sSharedData;
    }

    /**
     * Outer key is the theme name, inner key the image subdirectory; entries are created on demand
     * and kept for the life of the shared instance.
     */
    private HashMap<String, HashMap<String, PapyrusImageRegistry>> mImageRegistries;
    private HashMap<String, Object> mThemeInfo;

    private PapyrusThemeData() {
        mImageRegistries = new HashMap<>();
        loadThemeInfo();
    }

    public int getTextColorForTheme(String theme) {
        // A missing theme or key yields a null string and the transparent fallback.
        String colorString = NSDictionary.getStringForKey(NSDictionary.getSafeDictionaryForKey(mThemeInfo, theme), "text-color");
        if (colorString != null) {
            return UIColor.getColorFromString(colorString);
        }
        return Color.TRANSPARENT;
    }

    public int getBackgroundColorForTheme(String theme) {
        String colorString = NSDictionary.getStringForKey(NSDictionary.getSafeDictionaryForKey(mThemeInfo, theme), "background-color");
        if (colorString != null) {
            return UIColor.getColorFromString(colorString);
        }
        return Color.TRANSPARENT;
    }

    public int getLabelColorForTheme(int index, String theme) {
        String colorString = null;
        // The index picks one entry of the theme's label-colors array; with no array or no string
        // at that index the color is transparent.
        ArrayList<Object> array = NSDictionary.getArrayForKey(NSDictionary.getSafeDictionaryForKey(mThemeInfo, theme), "label-colors");
        if (array != null) {
            colorString = NSArray.getStringAtIndex(array, index);
        }
        if (colorString != null) {
            return UIColor.getColorFromString(colorString);
        }
        return Color.TRANSPARENT;
    }

    public int getMenuColorForTheme(int index, String theme) {
        String colorString = null;
        ArrayList<Object> array = NSDictionary.getArrayForKey(NSDictionary.getSafeDictionaryForKey(mThemeInfo, theme), "menu-colors");
        if (array != null) {
            colorString = NSArray.getStringAtIndex(array, index);
        }
        if (colorString != null) {
            return UIColor.getColorFromString(colorString);
        }
        return Color.TRANSPARENT;
    }

    public UIImage getImageNamed(String imageName, String theme, String subDirectory) {
        // This overload always asks for non-opaque images. An image missing from theme Dark, for
        // example, is retried in theme Paper with the same subdirectory; when the theme is already
        // Paper there is no second try and null may be returned.
        UIImage image = loadImageNamed(imageName, theme, subDirectory, false);
        if (image == null) {
            if (!theme.equals("Paper"))
                image = loadImageNamed(imageName, "Paper", subDirectory, false);
        }
        return image;
    }

    public UIImage getImageNamed(String imageName, String theme, String subDirectory, boolean opaque) {
        UIImage image = loadImageNamed(imageName, theme, subDirectory, opaque);
        if (image == null) {
            // The Paper fallback asks for the same opaque flag that was asked of the requested
            // theme.
            if (!theme.equals("Paper"))
                image = loadImageNamed(imageName, "Paper", subDirectory, opaque);
        }
        return image;
    }

    public UIApplication.UIStatusBarStyle getStatusBarStyleForTheme(String theme) {
        UIApplication.UIStatusBarStyle style = UIApplication.UIStatusBarStyle.Default;
        String styleString = NSDictionary.getStringForKey(NSDictionary.getSafeDictionaryForKey(mThemeInfo, theme), "statusbar-style");
        if (styleString != null) {
            // Only the exact string LightContent changes the style; any other value keeps Default.
            if (styleString.equals("LightContent")) {
                style = UIApplication.UIStatusBarStyle.LightContent;
            }
        }
        return style;
    }

    protected void loadThemeInfo() {
        String string = BKAssetManager.getStringWithContentsOfFile("themes/theme.bon");
        Object object = BKBonParser.parseText(string);
        // If the file does not parse to a map, mThemeInfo stays null and every getter takes its
        // fallback.
        if (object instanceof HashMap) {
            mThemeInfo = (HashMap<String, Object>)object;
        }
    }

    private UIImage loadImageNamed(String imageName, String theme, String subDirectory, boolean opaque) {
        PapyrusImageRegistry imageRegistry = getImageRegistry(theme, subDirectory);
        // A null spec means the registry has no such image, and null is returned so callers can
        // fall back to Paper.
        PapyrusImageSpec imageSpec = imageRegistry.selectImageNamed(imageName, opaque, false);
        if (imageSpec != null) {
            String imageFilePath = NSString.getStringByAppendingPathComponent(imageRegistry.getBasePath(), imageSpec.fileName);
            UIImage image = AssetUtils.getImageWithContentsOfFile(imageFilePath);
            // The image is rewrapped when the loaded file's scale differs from the scale the spec
            // names, so callers get the spec's scale.
            if (image != null && image.getScale() != imageSpec.scale) {
                image = new UIImage(image.getDrawable(), imageSpec.scale);
            }
            return image;
        }
        return null;
    }

    protected PapyrusImageRegistry getImageRegistry(String theme, String subDirectory) {
        HashMap<String, PapyrusImageRegistry> registriesForTheme = mImageRegistries.get(theme);
        // Both levels are filled lazily: the first request for a theme adds its inner map, and the
        // first for a subdirectory builds an asset registry rooted at that theme's image path.
        if (registriesForTheme == null) {
            registriesForTheme = new HashMap<>();
            mImageRegistries.put(theme, registriesForTheme);
        }
        PapyrusImageRegistry imageRegistry = registriesForTheme.get(subDirectory);
        if (imageRegistry == null) {
            String basePath = getImagePathForTheme(theme, subDirectory);
            imageRegistry = new PapyrusAssetImageRegistry(basePath);
            registriesForTheme.put(subDirectory, imageRegistry);
        }
        return imageRegistry;
    }

    protected String getImagePathForTheme(String theme, String subDirectory) {
        // Joins themes, the theme name and the subdirectory as path components.
        String imagePath = NSString.getStringByAppendingPathComponent("themes", theme);
        imagePath = NSString.getStringByAppendingPathComponent(imagePath, subDirectory);
        return imagePath;
    }
}
