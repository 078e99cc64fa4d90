/*
 * Loads an RSS feed from the view's data URL through the shared loader and shows it as display
 * units. The parsed feed is a tree of dictionaries in which each child element is an array of
 * dictionaries, element text sits under "__text__" and attributes under "__attrs__". Only the
 * first channel is used. Its items are copied into mItems on the main thread, and the count and
 * index lookups read them from there. The channel and each item are turned into DisplayUnits that
 * are cached by an MD5 identifier, so a unit is built once per identifier and later looked up.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKRssLoader;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class RssMediaView extends MediaObjectView {

    /**
     * Raw item dictionaries from the last load that had items, in feed order. Display unit index i
     * is built from element i, so the count and range lookups below depend on this list alone.
     */
    protected ArrayList<Object> mItems;

    public RssMediaView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Created here so the unit count is zero, not a null dereference, before the first load
        // finishes.
        mItems = new ArrayList<Object>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
    }

    @Override
    protected void updateDisplayUnitsForRange(NSRange range, final RunBlock handler) {
        // Receives the parsed feed, or null when nothing was loaded. Even with null, the caller's
        // handler still runs and the view is still marked as having no more cells.
        RunBlock internalHandler = new RunBlock() {
            public void run(Object param) {

                HashMap<String, Object> rss = (HashMap<String, Object>)param;
                if ( rss != null ) {
                    HashMap<String, Object> rssElem = NSDictionary.getDictionaryForKey(rss, "rss");
                    // The block keeps channel final so the main-thread Runnable can capture it. A
                    // missing "rss" element, a missing "channel" array or an empty one all give a
                    // null channel.
                    final HashMap<String, Object> channel; {
                        ArrayList<Object> channels = (rssElem!=null) ? NSDictionary.getArrayForKey(rssElem, "channel") : null;
                        channel = (channels!=null&&channels.size()>0) ? NSArray.getDictionaryAtIndex(channels, 0) : null;
                    }
                    {
                        // A null channel leaves items null, so mItems keeps its previous contents.
                        final ArrayList<Object> items = (channel!=null) ? NSDictionary.getArrayForKey(channel, "item") : null;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                // mItems is replaced only when the feed has items, on the main
                                // thread. A failed load or an empty feed keeps the previous items.
                                if ( items != null && items.size() > 0 ) {
                                    NSArray.setArray(mItems, items);
                                }
                                // Skipped once the view is destroyed, so a load that finishes
                                // after teardown does not touch subviews.
                                if ( channel != null &&  ! destroyed() ) {
                                    updateSubviewsWithChannel(channel);
                                }
                            }
                        });
                    }
                }

                // The caller's handler always gets null, whether the load worked or not. It is
                // queued after the item update block, so a handler that reads the count is meant
                // to see the new items.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        handler.run(null);
                    }
                });
                // Set after every load. Each call loads the whole feed, so there is never a
                // further page to request.
                mNoMoreCell = true;
            }
        };
        // The requested range is not used. The full feed at getDataURL() is requested each time,
        // with the namespace map and the current reloading flag.
        BKRssLoader.getSharedLoader().loadRssAtURL(getDataURL(), getNamespaces(), mReloadingData, internalHandler);
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        // Counts only what the last non-empty load stored, and is zero before any load.
        return mItems.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must lie within mItems. The unit comes from the cache when its identifier was
        // built before.
        HashMap<String, Object> dict = NSArray.getDictionaryAtIndex(mItems, index);
        return getDisplayUnitForItem(dict);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Each index in the range is turned into a unit in ascending order, so the range has to
        // stay within mItems.size().
        IndexSet set = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        set.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            public void run(int index, BooleanPtr stop) {
                HashMap<String, Object> dict = NSArray.getDictionaryAtIndex(mItems, index);
                DisplayUnit displayUnit = getDisplayUnitForItem(dict);
                displayUnits.add(displayUnit);
            }
        });
        return displayUnits;
    }

    protected void updateSubviewsWithChannel(HashMap<String, Object> channel) {
        // A cached channel unit is reused as-is, so changed channel fields with the same link are
        // not reread.
        DisplayUnit displayUnit = getDisplayUnitForChannel(channel);
        if ( displayUnit != null ) {
            updateSubviewsWithDisplayUnit(displayUnit);
        }
        // Runs even when no channel unit came back, so the controls are refreshed after every
        // channel update.
        configureControls();
    }

    @Override
    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
        // When the subview already shows a unit, the new unit's data is handed to that unit
        // through prependDataDict, and the old unit object stays attached. The disappear, set,
        // appear order brackets the change, so the subview treats it like a fresh display.
        DisplayUnit oldDisplayUnit = subview.getDisplayUnit();
        if ( oldDisplayUnit != null ) {
            oldDisplayUnit.prependDataDict(displayUnit.getDataDict());
            displayUnit = oldDisplayUnit;
        }
        subview.didDisappear();
        subview.setDisplayUnit(displayUnit, subview.getCatalog());
        subview.didAppear();
    }

    /**
     * Checks the cache before parsing, so a channel's fields are read only the first time its
     * identifier is seen.
     */
    protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        String identifier = getIdentifierForChannel(channel);
        DisplayUnit cachedDisplayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if ( cachedDisplayUnit != null )
            return cachedDisplayUnit;
        data.put("id", identifier);
        {
            ArrayList<Object> title = null;
            // Each channel field takes the "__text__" of the first element with that tag only.
            // Tags that are absent or have no text are left out of data.
            if ( ( title = NSDictionary.getArrayForKey(channel, "title") ) != null ) {
                String titleText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "title").get(0), "__text__");
                if ( titleText != null ) {
                    data.put("title", titleText);
                }
            }
        }
        {
            ArrayList<Object> link = null;
            if ( ( link = NSDictionary.getArrayForKey(channel, "link") ) != null ) {
                String linkText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "link").get(0), "__text__");
                if ( linkText != null ) {
                    data.put("link", linkText);
                }
            }
        }
        {
            ArrayList<Object> description = null;
            if ( ( description = NSDictionary.getArrayForKey(channel, "description") ) != null ) {
                String descriptionText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "description").get(0), "__text__");
                if ( descriptionText != null ) {
                    data.put("description", descriptionText);
                }
            }
        }
        {
            ArrayList<Object> copyright = null;
            if ( ( copyright = NSDictionary.getArrayForKey(channel, "copyright") ) != null ) {
                String copyrightText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "copyright").get(0), "__text__");
                if ( copyrightText != null ) {
                    data.put("copyright", copyrightText);
                }
            }
        }
        {
            ArrayList<Object> pubDate = null;
            if ( ( pubDate = NSDictionary.getArrayForKey(channel, "pubDate") ) != null ) {
                String pubDateText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "pubDate").get(0), "__text__");
                if ( pubDateText != null ) {
                    // Stored under "published-at" as the raw feed text, without parsing the date.
                    data.put("published-at", pubDateText);
                }
            }
        }
        {
            // Only the first image element is read. Its url, title and link go into flat keys with
            // an "image." prefix, for example "image.url".
            ArrayList<Object> image = null;
            if ( ( image = NSDictionary.getArrayForKey(channel, "image") ) != null ) {
                HashMap<String, Object> rssImage = (HashMap<String, Object>)image.get(0);
                {
                    ArrayList<Object> url = null;
                    if ( ( url = NSDictionary.getArrayForKey(rssImage, "url") ) != null ) {
                        String str = NSDictionary.getStringForKey((HashMap<String, Object>)url.get(0), "__text__");
                        if ( str != null ) {
                            data.put("image.url", str);
                        }
                    }
                }
                {
                    ArrayList<Object> title = null;
                    if ( ( title = NSDictionary.getArrayForKey(rssImage, "title") ) != null ) {
                        String str = NSDictionary.getStringForKey((HashMap<String, Object>)title.get(0), "__text__");
                        if ( str != null ) {
                            data.put("image.title", str);
                        }
                    }
                }
                {
                    ArrayList<Object> link = null;
                    if ( ( link = NSDictionary.getArrayForKey(rssImage, "link") ) != null ) {
                        String str = NSDictionary.getStringForKey((HashMap<String, Object>)link.get(0), "__text__");
                        if ( str != null ) {
                            data.put("image.link", str);
                        }
                    }
                }
            }
        }
        // Cached before it is returned, so the next call with the same channel identifier skips
        // all the parsing above.
        DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", "rss", data);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /**
     * Same pattern as the channel: a cache lookup by identifier, then one flat data dictionary
     * filled from the first element of each known tag.
     */
    protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        String identifier = getIdentifierForItem(item);
        DisplayUnit cachedDisplayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if ( cachedDisplayUnit != null )
            return cachedDisplayUnit;
        data.put("id", identifier);
        {
            ArrayList<Object> title = null;
            if ( ( title = NSDictionary.getArrayForKey(item, "title") ) != null ) {
                String titleText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "title").get(0), "__text__");
                if ( titleText != null ) {
                    data.put("title", titleText);
                }
            }
        }
        {
            ArrayList<Object> description = null;
            if ( ( description = NSDictionary.getArrayForKey(item, "description") ) != null ) {
                String descriptionText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "description").get(0), "__text__");
                if ( descriptionText != null ) {
                    data.put("description", descriptionText);
                }
            }
        }
        {
            ArrayList<Object> author = null;
            if ( ( author = NSDictionary.getArrayForKey(item, "author") ) != null ) {
                String authorText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "author").get(0), "__text__");
                if ( authorText != null ) {
                    data.put("author", authorText);
                }
            }
        }
        {
            ArrayList<Object> category = null;
            if ( ( category = NSDictionary.getArrayForKey(item, "category") ) != null ) {
                String categoryText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "category").get(0), "__text__");
                if ( categoryText != null ) {
                    data.put("category", categoryText);
                }
            }
        }
        {
            ArrayList<Object> link = null;
            if ( ( link = NSDictionary.getArrayForKey(item, "link") ) != null ) {
                String linkText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "link").get(0), "__text__");
                if ( linkText != null ) {
                    data.put("link", linkText);
                }
            }
        }
        {
            ArrayList<Object> comments = null;
            if ( ( comments = NSDictionary.getArrayForKey(item, "comments") ) != null ) {
                String commentsText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "comments").get(0), "__text__");
                if ( commentsText != null ) {
                    data.put("comments", commentsText);
                }
            }
        }
        {
            ArrayList<Object> enclosure = null;
            if ( ( enclosure = NSDictionary.getArrayForKey(item, "enclosure") ) != null ) {
                // Only the first enclosure is used, and only its attributes, not its text.
                HashMap<String, Object> rssEnclosure = (HashMap<String, Object>)enclosure.get(0);
                HashMap<String, Object> attrs = NSDictionary.getDictionaryForKey(rssEnclosure, "__attrs__");
                if ( attrs != null ) {
                    // A type of "audio/mpeg" splits into ["audio", "mpeg"], which sets template
                    // and media.type to "audio" and media.subtype to "mpeg". A type without
                    // exactly one slash sets none of the three.
                    ArrayList<String> typearr = NSString.getComponentsSeparatedByString(NSDictionary.getStringForKey(attrs, "type"), "/");
                    if ( typearr.size() == 2 ) {
                        data.put("template", typearr.get(0));
                        data.put("media.type", typearr.get(0));
                        data.put("media.subtype", typearr.get(1));
                    }
                    // The URL is stored in absolute form, with a filename derived from it, only
                    // when the url attribute yields a Uri.
                    Uri url = NSDictionary.getURLForKey(attrs, "url");
                    if ( url != null ) {
                        data.put("url", NSURL.getAbsoluteString(url));
                        data.put("filename", getFilenameForURL(url));
                    }
                    // The whole attribute dictionary is merged into data using the "enclosure."
                    // prefix argument. This keeps the raw attribute values next to the derived
                    // keys above.
                    NSDictionary.addEntriesFromDictionary(data, attrs, "enclosure.");
                }
            }
        }
        {
            ArrayList<Object> guid = null;
            if ( ( guid = NSDictionary.getArrayForKey(item, "guid") ) != null ) {
                String guidText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "guid").get(0), "__text__");
                if ( guidText != null ) {
                    data.put("guid", guidText);
                }
            }
        }
        {
            ArrayList<Object> pubDate = null;
            if ( ( pubDate = NSDictionary.getArrayForKey(item, "pubDate") ) != null ) {
                String pubDateText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "pubDate").get(0), "__text__");
                if ( pubDateText != null ) {
                    // Kept as the raw pubDate text, the same key the channel uses.
                    data.put("published-at", pubDateText);
                }
            }
        }
        {
            ArrayList<Object> contentEncoded = null;
            if ( ( contentEncoded = NSDictionary.getArrayForKey(item, "content:encoded") ) != null ) {
                String contentEncodedText = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "content:encoded").get(0), "__text__");
                if ( contentEncodedText != null ) {
                    // For content such as <p><img class="a" src="pic.jpg"></p>, the first pattern
                    // matches the whole img tag. Group 1 of the second pattern then gives pic.jpg,
                    // which is stored as "content.image".
                    String img = null;
                    String imgSrc = null;
                    // Use the source of the first <img> tag in the content as the item's image.
                    if ( ( img = NSString.searchStringWithPattern(contentEncodedText, "<img [^>]+>", 0) ) != null &&
                         ( imgSrc = NSString.searchStringWithPattern(img, "src=['\"]?([^'\"]+)['\"]?", 1) ) != null) {
                        data.put("content.image", imgSrc);
                    }
                    // The HTML content is stored whether or not an image source was found.
                    data.put("content.encoded", contentEncodedText);
                }
            }
        }
        // Cached under the item identifier. For items with a guid or link, later range lookups
        // return this same object.
        DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", "rss", data);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /**
     * The channel identifier is the MD5 of its link text. Without a link it comes from the current
     * time, so such a channel generally misses the cache and is rebuilt on each update.
     */
    protected String getIdentifierForChannel(HashMap<String, Object> channel) {
        ArrayList<Object> link = null;
        if ( ( link = NSDictionary.getArrayForKey(channel, "link") ) != null ) {
            String str = NSDictionary.getStringForKey((HashMap<String, Object>)link.get(0), "__text__");
            if ( str != null ) {
                return NSString.md5String(str);
            }
        }
        return NSString.md5String(NSDate.getStringValue(new Date()));
    }

    /**
     * The identifier is the MD5 of the guid, then of the link, and only then of the current time
     * and a random UUID. Items without guid or link get a new identifier on every call.
     */
    protected String getIdentifierForItem(HashMap<String, Object> item) {
        ArrayList<Object> guid = null;
        if ( ( guid = NSDictionary.getArrayForKey(item, "guid") ) != null ) {
            String str = NSDictionary.getStringForKey((HashMap<String, Object>)guid.get(0), "__text__");
            if ( str != null ) {
                return NSString.md5String(str);
            }
        }
        ArrayList<Object> link = null;
        if ( ( link = NSDictionary.getArrayForKey(item, "link") ) != null ) {
            String str = NSDictionary.getStringForKey((HashMap<String, Object>)link.get(0), "__text__");
            if ( str != null ) {
                return NSString.md5String(str);
            }
        }
        // The random UUID keeps two items without guid or link distinct even when the time string
        // is the same for both.
        return NSString.md5String(NSDate.getStringValue(new Date()) + UUID.randomUUID().toString());
    }

    protected HashMap<String, String> getNamespaces() {
        // Builds the string map passed to the loader at load time from the "namespaces" property
        // of this view.
        return NSDictionary.toVariables(paramsForProperty("namespaces"));
    }
}
