/*
 * Shows an RSS feed as showcase display units. updateDisplayUnitsForRange asks the shared
 * BKRssLoader for the feed at the data URL. When the parsed tree comes back, it stores the first
 * channel's items in mItems and refreshes the subviews from that channel on the main thread. The
 * count and index lookups then read mItems, and each item or channel map becomes a DisplayUnit of
 * flat values keyed like "title", "published-at" or "image.url". Parsed elements are lists of maps
 * under the element name, with text under "__text__" and attributes under "__attrs__", and only
 * the first node of each list is read. Units are identified by md5String of a stable field and
 * looked up in the cache before being built, so an entry seen again reuses its cached unit.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKRssLoader;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class RssObjectView extends ShowcaseObjectView
{
    /**
     * Item maps of the first channel from the last load that had items; this class assigns the
     * list only in initAttributes and later refills that same object.
     */
    protected ArrayList<Object> mItems;

    /**
     * Static, so the sequence is shared by every RssObjectView; atomic increments give each
     * time-based item identifier its own number.
     */
    private static final AtomicLong sFallbackSequence = new AtomicLong();

    public RssObjectView(Context context, Rect frame)
    {
        super(context, frame);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();
        // getNumberOfDisplayUnits reads mItems directly, so it must exist before any display-unit
        // query; it starts empty, giving a count of zero until a load delivers items.
        mItems = new ArrayList<Object>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        super.setObject(object, objectHelper);
    }

    protected void updateDisplayUnitsForRange(final NSRange range, final RunBlock handler)
    {
        // The whole feed at getDataURL is requested; getNamespaces supplies the namespace map and
        // mReloadingData is passed straight to the loader.
        final BKRssLoader loader = BKRssLoader.getSharedLoader();

        loader.loadRssAtURL(this.getDataURL(), getNamespaces(), mReloadingData, new RunBlock() {
            @SuppressWarnings("unchecked")
            public void run(final Object result) {
                final HashMap<String, Object> channel;
                final HashMap<String, Object> dataDict;
                // The loader result is taken as the parsed document root; a null result skips to
                // the handler call below.
                dataDict = (HashMap<String, Object>)result;

                if (dataDict != null) {
                    HashMap<String, Object> rss;
                    ArrayList<Object> channels;

                    rss = NSDictionary.getDictionaryForKey(dataDict, "rss");
                    // A missing rss element gives null channels, so nothing in mItems or the
                    // subviews changes.
                    channels = (rss != null) ? NSDictionary.getArrayForKey(rss, "channel") : null;

                    if (channels != null && channels.size() > 0) {
                        // Only the first channel is used; any later channels are ignored.
                        channel = NSArray.getDictionaryAtIndex(channels, 0);
                        final ArrayList<Object> items;

                        items = (channel != null) ? NSDictionary.getArrayForKey(channel, "item") : null;

                        // mItems and the subviews are changed only inside this main-thread block.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                // A missing or empty item list leaves mItems as it was, so earlier
                                // items stay available.
                                if (items != null && items.size() > 0) {
                                    NSArray.setArray(mItems, items);
                                }
                                // destroyed() guards only the subview refresh; mItems is still
                                // updated on a destroyed view.
                                if (channel != null && destroyed() == false) {
                                    updateSubviewsWithChannel(channel);
                                }
                            }
                        });
                    }
                }

                // Posted on every callback, so the handler runs even when the result is null or
                // has no channel; in code order it is scheduled after the update block above.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        handler.run(null);
                    }
                });

                // Set from inside the loader callback after every load, including loads that
                // produced no data.
                mNoMoreCell = true;
            }
        });
    }

    protected int getNumberOfDisplayUnits()
    {
        // Size of the last stored item list, zero before any load delivered items.
        return mItems.size();
    }

    protected DisplayUnit getDisplayUnitAtIndex(int index)
    {
        HashMap<String, Object> dataDict;
        DisplayUnit displayUnit;

        // index must lie within mItems; the map found goes through the cache-aware
        // getDisplayUnitForItem.
        dataDict = NSArray.getDictionaryAtIndex(mItems, index);
        displayUnit = getDisplayUnitForItem(dataDict);

        return displayUnit;
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range)
    {
        final IndexSet indexSet;
        final ArrayList<DisplayUnit> displayUnits;

        // One unit per index in the range, added in enumeration order.
        indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        displayUnits = new ArrayList<DisplayUnit>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            public void run(int index, BooleanPtr stop) {
                HashMap<String, Object> dataDict;
                DisplayUnit displayUnit;

                dataDict = NSArray.getDictionaryAtIndex(mItems, index);
                displayUnit = getDisplayUnitForItem(dataDict);

                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    protected void updateSubviewsWithChannel(HashMap<String, Object> channel)
    {
        DisplayUnit displayUnit;

        // The channel unit comes from the cache when its identifier was seen before;
        // configureControls runs even when no unit is produced.
        displayUnit = getDisplayUnitForChannel(channel);
        if (displayUnit != null) {
            updateSubviewsWithDisplayUnit(displayUnit);
        }

        this.configureControls();
    }

    /**
     * When the subview already shows a unit, the new unit's data dict is passed to prependDataDict
     * on that existing object, which is then set back on the subview; otherwise the new unit is
     * set as is.
     */
    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit)
    {
        DisplayUnit currentDisplayUnit,mergedDisplayUnit;

        currentDisplayUnit = subview.getDisplayUnit();

        if (currentDisplayUnit != null) {
            mergedDisplayUnit = currentDisplayUnit;
            mergedDisplayUnit.prependDataDict(displayUnit.getDataDict());
            displayUnit = mergedDisplayUnit;
        }

        // didDisappear and didAppear bracket setDisplayUnit so the subview runs its disappear and
        // appear hooks around the change; its catalog is kept.
        subview.didDisappear();
        subview.setDisplayUnit(displayUnit, subview.getCatalog());
        subview.didAppear();
    }

    @SuppressWarnings("unchecked")
    protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel)
    {
        HashMap<String, Object> values = new HashMap<String, Object>();

        // A cache hit returns the earlier unit without rereading the channel.
        String identifier = getIdentifierForChannel(channel);
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null)
            return displayUnit;

        ArrayList<Object> nodes;

        // Each field below takes the "__text__" of the first node under its element name and is
        // stored only when present, so absent elements leave no key.
        values.put("id", identifier);

        // Title
        nodes = NSDictionary.getArrayForKey(channel, "title");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("title", text);
        }

        // Link
        nodes = NSDictionary.getArrayForKey(channel, "link");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("link", text);
        }

        // Description
        nodes = NSDictionary.getArrayForKey(channel, "description");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("description", text);
        }

        // Copyright
        nodes = NSDictionary.getArrayForKey(channel, "copyright");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("copyright", text);
        }

        // Published At
        nodes = NSDictionary.getArrayForKey(channel, "pubDate");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            // pubDate is stored as raw text under published-at; no date parsing happens here.
            if (text != null)
                values.put("published-at", text);
        }

        // Image
        nodes = NSDictionary.getArrayForKey(channel, "image");
        if (nodes != null) {
            HashMap<String, Object> node;
            HashMap<String, Object> image;

            // The image element has child elements of its own; its url, title and link are stored
            // with an "image." prefix, e.g. url becomes image.url.
            image = (HashMap<String, Object>)nodes.get(0);

            // Image::URL
            nodes = NSDictionary.getArrayForKey(image, "url");
            if (nodes != null) {
                String text;

                node = (HashMap<String, Object>)nodes.get(0);
                text = NSDictionary.getStringForKey(node, "__text__");
                if (text != null)
                    values.put("image.url", text);
            }

            // Image::Title
            nodes = NSDictionary.getArrayForKey(image, "title");
            if (nodes != null) {
                String text;

                node = (HashMap<String, Object>)nodes.get(0);
                text = NSDictionary.getStringForKey(node, "__text__");
                if (text != null)
                    values.put("image.title", text);
            }

            // Image::Link
            nodes = NSDictionary.getArrayForKey(image, "link");
            if (nodes != null) {
                String text;

                node = (HashMap<String, Object>)nodes.get(0);
                text = NSDictionary.getStringForKey(node, "__text__");
                if (text != null)
                    values.put("image.link", text);
            }
        }

        // The new unit is cached under identifier, so later calls for the same channel return it
        // from the cache.
        displayUnit = new DisplayUnit(identifier, "showcase", "rss", values);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    @SuppressWarnings("unchecked")
    protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item)
    {
        HashMap<String, Object> values = new HashMap<String, Object>();

        String identifier = getIdentifierForItem(item);
        // A cache hit returns the earlier unit; for items with neither guid nor link the
        // identifier is new on every call, so this lookup never finds one and a new unit is built
        // and cached each time.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null)
            return displayUnit;

        ArrayList<Object> nodes;

        values.put("id", identifier);

        // Title
        nodes = NSDictionary.getArrayForKey(item, "title");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("title", text);
        }

        // Description
        nodes = NSDictionary.getArrayForKey(item, "description");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("description", text);
        }

        // Author
        nodes = NSDictionary.getArrayForKey(item, "author");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("author", text);
        }

        // Category
        nodes = NSDictionary.getArrayForKey(item, "category");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("category", text);
        }

        // Link
        nodes = NSDictionary.getArrayForKey(item, "link");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("link", text);
        }

        // Comments
        nodes = NSDictionary.getArrayForKey(item, "comments");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("comments", text);
        }

        // Enclosure
        nodes = NSDictionary.getArrayForKey(item, "enclosure");
        if (nodes != null) {
            HashMap<String, Object> node; // <enclosure>
            HashMap<String, Object> attrs;

            node = (HashMap<String, Object>)nodes.get(0);
            attrs = NSDictionary.getDictionaryForKey(node, "__attrs__");

            if (attrs != null) {
                String type;
                ArrayList<String> components;

                type = NSDictionary.getStringForKey(attrs, "type");
                // The MIME type is split on "/" and used only when it yields two parts:
                // "audio/mpeg" gives template and media.type "audio" and media.subtype "mpeg"; any
                // other part count sets none of the three.
                components = NSString.getComponentsSeparatedByString(type, "/");
                if (components.size() == 2) {
                    values.put("template", components.get(0));
                    values.put("media.type", components.get(0));
                    values.put("media.subtype", components.get(1));
                }

                // When the enclosure has a url attribute, its absolute string and the filename
                // from getFilenameForURL are both stored.
                Uri url = NSDictionary.getURLForKey(attrs, "url");
                if (url != null) {
                    values.put("url", NSURL.getAbsoluteString(url));
                    values.put("filename", getFilenameForURL(url));
                }

                // enclosure.*
                NSDictionary.addEntriesFromDictionary(values, attrs, "enclosure.");
            }
        }

        // GUID
        nodes = NSDictionary.getArrayForKey(item, "guid");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("guid", text);
        }

        // Published At
        nodes = NSDictionary.getArrayForKey(item, "pubDate");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                values.put("published-at", text);
        }

        // Content
        nodes = NSDictionary.getArrayForKey(item, "content:encoded");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null) {
                String tag,src;

                // First <img> tag in the HTML, then its src value from capture group 1; e.g.
                // <p><img src="a.jpg" alt=""></p> gives a.jpg as content.image. The full HTML is
                // stored as content.encoded whether or not an image is found.
                tag = NSString.searchStringWithPattern(text, "<img [^>]+>", 0);
                src = (tag != null) ? NSString.searchStringWithPattern(tag, "src=['\"]?([^'\"]+)['\"]?", 1) : null;
                if (src != null)
                    values.put("content.image", src);

                values.put("content.encoded", text);
            }
        }

        displayUnit = new DisplayUnit(identifier, "showcase", "rss", values);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    @SuppressWarnings("unchecked")
    protected String getIdentifierForChannel(HashMap<String, Object> channel)
    {
        ArrayList<Object> nodes;

        // Link
        nodes = NSDictionary.getArrayForKey(channel, "link");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                return NSString.md5String(text);
        }

        // Fall back to the current time
        Date now = new Date();
        return NSString.md5String(String.valueOf(now.getTime()));
    }

    @SuppressWarnings("unchecked")
    protected String getIdentifierForItem(HashMap<String, Object> item)
    {
        ArrayList<Object> nodes;

        // GUID
        nodes = NSDictionary.getArrayForKey(item, "guid");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                return NSString.md5String(text);
        }

        // Link
        nodes = NSDictionary.getArrayForKey(item, "link");
        if (nodes != null) {
            HashMap<String, Object> node;
            String text;

            node = (HashMap<String, Object>)nodes.get(0);
            text = NSDictionary.getStringForKey(node, "__text__");
            if (text != null)
                return NSString.md5String(text);
        }

        // Fall back to the current time
        Date now = new Date();
        // Time fallback as for channels, with a sequence number added. Items with neither guid
        // nor link get a fresh identifier each call, even within one millisecond.
        return NSString.md5String(String.valueOf(now.getTime()) + "-" + sFallbackSequence.incrementAndGet());
    }

    /**
     * Parameters of the namespaces property, converted by NSDictionary.toVariables into the string
     * map that loadRssAtURL takes.
     */
    protected HashMap<String, String> getNamespaces()
    {
        HashMap<String,Object> params = this.paramsForProperty("namespaces");
        return NSDictionary.toVariables(params);
    }
}
