/*
 * Wraps an sbml Page together with its orientation, font factory and resource loader, and answers
 * questions about that page for the rest of the code. Resource paths, URLs, image loads and
 * downloads are passed straight to the loader. Page size, layout units, the background and the
 * skips-drawing and lazy-unloading flags are read from the page's layout, boxes and document.
 * Every style lookup goes through getStyleNamed, which reads the document's style map, so the
 * style getters return null and the setters do nothing when the map or the named style is absent.
 */
package net.jalsavo.papyrus;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Box;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageBackgroundContext;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.Style;

public class PapyrusPage {
    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    /**
     * The wrapped page; every query on layout, boxes, background and the document goes through it.
     */
    protected Page mImpl;
    protected Orientation mOrientation;
    protected PapyrusFontFactory mFontFactory;
    protected PapyrusResourceLoader mResourceLoader;

    //------------------------------------------------------------------------
    // Initializing
    //------------------------------------------------------------------------

    public PapyrusPage(Page page, Orientation orientation,
                       PapyrusFontFactory fontFactory,
                       PapyrusResourceLoader resourceLoader) {
        mImpl = page;
        mOrientation = orientation;
        mFontFactory = fontFactory;
        mResourceLoader = resourceLoader;
    }

    //------------------------------------------------------------------------
    // Accessing base properties
    //------------------------------------------------------------------------

    public Page getImpl() {
        return mImpl;
    }
    public Orientation getOrientation() {
        return mOrientation;
    }
    public PapyrusFontFactory getFontFactory() {
        return mFontFactory;
    }
    public PapyrusResourceLoader getResourceLoader() {
        return mResourceLoader;
    }
    /**
     * Builds a new, empty map on each call, so a caller can fill it without affecting any other
     * caller.
     */
    public static HashMap<String,String> getBaseProperties() {
        return new HashMap<>();
    }
    public Size getPageSize() {
        // Takes the layout's full width and height, not contentWidth and contentHeight;
        // resolveLayoutUnit exposes those separately as cw and ch.
        float pageWidth = mImpl.getLayout().width;
        float pageHeight = mImpl.getLayout().height;
        return new Size(pageWidth, pageHeight);
    }
    public String getResourcePathWithName(String name) {
        return mResourceLoader.getResourcePathWithName(name);
    }
    public String getResourcePathWithName(String name, String directory) {
        return mResourceLoader.getResourcePathWithName(name, directory);
    }
    public String getDataPathWithName(String name) {
        return mResourceLoader.getDataPathWithName(name);
    }
    public String getDataPathWithName(String name, String directory) {
        return mResourceLoader.getDataPathWithName(name, directory);
    }
    public Uri getResourceURLWithName(String name) {
        return mResourceLoader.getResourceURLWithName(name);
    }
    public Uri getResourceURLWithName(String name, String directory) {
        return mResourceLoader.getResourceURLWithName(name, directory);
    }
    public UIImage getImageNamed(String name) {
        return mResourceLoader.loadImageNamed(name);
    }
    public UIImage getImageNamed(String name, boolean landscaped) {
        return mResourceLoader.loadImageNamed(name, landscaped);
    }
    public UIImage getThumbnailImageNamed(String name, Size thumbnailSize) {
        return mResourceLoader.loadThumbnailImageNamed(name, thumbnailSize);
    }
    public boolean downloadImageNamed(String name) {
        return mResourceLoader.downloadImageNamed(name);
    }
    public boolean downloadImageNamed(String name, boolean checksTimestamp) {
        return mResourceLoader.downloadImageNamed(name, checksTimestamp);
    }

    //------------------------------------------------------------------------
    // Accessing section nodes
    //------------------------------------------------------------------------

    public Section getSectionNodeForIdentifier(String identifier) {
        // Searches the whole document by identifier, so the section need not be laid out on this
        // page.
        return mImpl.getDocument().findSectionById(identifier);
    }

    //------------------------------------------------------------------------
    // Accessing properties
    //------------------------------------------------------------------------

    public Drawable getBackgroundColor() {
        // A background is produced only when the page has no boxes or its first box belongs to the
        // document node itself; if the first box belongs to any other section, the method returns
        // null.
        if (mImpl.getBoxCount() > 0 &&
                mImpl.getBoxAt(0).getSection().equals(mImpl.getDocument()) == false)
            return null;
        PageBackgroundContext background = mImpl.getBackgroundContext();
        // An image background takes precedence over a color, and if the image cannot be loaded the
        // color is tried next.
        if (background != null && background.imageName != null) {
            UIImage image = this.getImageNamed(background.imageName);
            if (image != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)image.getDrawable();
                // With type stretch the bitmap is returned unchanged; any other type sets both
                // axes to repeat, so the image tiles across the page.
                if (background.imageType.equals("stretch"))
                    return bitmapDrawable;
                bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                return bitmapDrawable;
            }
        }

        // A color of 0 counts as unset, so fully transparent black never yields a ColorDrawable
        // and null is returned instead.
        if (background != null && background.color != 0)
            return new ColorDrawable(background.color);

        return null;
    }

    public boolean skipsDrawing() {
        // The flag is read from the first child section of the first box's section. A page without
        // boxes, or without such a child, reports false, and only the exact value yes turns the
        // flag on.
        if (mImpl.getBoxCount() > 0) {
            Box box = mImpl.getBoxAt(0);
            if (box.getSection().getChildSectionCount() > 0) {
                Section contentSection = box.getSection().getChildSectionAt(0);
                String skipsDrawing = contentSection.getProperty("skips-drawing");
                if (skipsDrawing != null && skipsDrawing.equals("yes"))
                    return true;
            }
        }
        return false;
    }

    public boolean isLazyUnloading() {
        // Same lookup as skipsDrawing, applied to the lazy-unloading property.
        if (mImpl.getBoxCount() > 0) {
            Box box = mImpl.getBoxAt(0);
            if (box.getSection().getChildSectionCount() > 0) {
                Section contentSection = box.getSection().getChildSectionAt(0);
                String lazyUnloading = contentSection.getProperty("lazy-unloading");
                if (lazyUnloading != null && lazyUnloading.equals("yes"))
                    return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------------------
    // Controlling style nodes
    //------------------------------------------------------------------------

    public String getValueForProperty(String name, String style) {
        String value = null;
        Style styleNode = getStyleNamed(style);
        if (styleNode != null)
            value = styleNode.getProperty(name);
        return value;
    }

    public void setValueForProperty(String value, String name, String style) {
        Style styleNode = getStyleNamed(style);
        if (styleNode != null)
            styleNode.setProperty(name, value);
    }

    public void removeProperty(String name, String style) {
        Style styleNode = getStyleNamed(style);
        if (styleNode != null)
            styleNode.removeProperty(name);
    }

    public HashMap<String,Object> getParamsForStyle(String style) {
        // Copies every property of the style into a new map, so later edits to the map do not
        // touch the style; an unknown style gives an empty map.
        HashMap<String, Object> paramsForStyle = new HashMap<>();
        Style styleNode = getStyleNamed(style);
        if (styleNode != null) {
            PropMap props = styleNode.getProperties();
            for (Iterator<String> iter = props.keyIterator(); iter.hasNext();) {
                String name = iter.next();
                paramsForStyle.put(name, props.get(name));
            }
        }
        return paramsForStyle;
    }

    public String getStyleForProperty(String name, Point point) {
        String styleName = null;
        // Asks the page which style supplies the property at the point, within BaseKit's default
        // tolerance, and returns that style's name, or null when no style matches.
        Style style = mImpl.queryStyleForProperty(name, point.x, point.y, BaseKit.getDefaultTolerance());
        if (style != null)
            styleName = style.getName();
        return styleName;
    }

    //------------------------------------------------------------------------
    // Resolving layout attributes
    //------------------------------------------------------------------------

    public float resolveLayoutUnit(String units) {
        // Maps a unit name to the size of one unit taken from the page layout: pw and ph give the
        // page width and height, cw and ch the content size, mt, mr, mb and ml the margins, sbh
        // the status bar height and eb the bottom edge. Any other name, including an empty one,
        // returns 1.
        Page.Layout layout = mImpl.getLayout();
        if (units.equals("pw"))
            return layout.width;
        if (units.equals("ph"))
            return layout.height;
        if (units.equals("cw"))
            return layout.contentWidth();
        if (units.equals("ch"))
            return layout.contentHeight();
        if (units.equals("mt"))
            return layout.marginTop;
        if (units.equals("mr"))
            return layout.marginRight;
        if (units.equals("mb"))
            return layout.marginBottom;
        if (units.equals("ml"))
            return layout.marginLeft;
        if (units.equals("sbh"))
            return layout.statusBarHeight;
        if (units.equals("eb"))
            return layout.edgeBottom;
        return 1.f;
    }

    private Style getStyleNamed(String name) {
        Style styleNode = null;
        // Returns null when the document has no style map or the map has no style of that name.
        Map<String,Style> stylesheet = this.getImpl().getDocument().getStyleMap();
        if (stylesheet != null)
            styleNode = stylesheet.get(name);
        return styleNode;
    }
}
