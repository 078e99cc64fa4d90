/*
 * Shows YouTube channels, playlists and videos in a store view, set up by the object's channel,
 * playlist and filter properties. reloadData fetches the single channel or playlist that heads the
 * view. updateDisplayUnitsForRange (browsing) and searchDisplayUnitsForRange (keyword search)
 * fetch pages of resources through the shared YouTubeStore. Each page callback sorts the page when
 * the view is sortable. On the main thread it then clears mItems if the page starts at location 0,
 * appends the page and calls the caller's handler. The count and unit getters read mItems and turn
 * each raw resource map into a cached DisplayUnit, whose data dictionary holds flat keys such as
 * title, thumbnail.high or playlist.<name> for templates.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Random;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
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
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.vendors.youtube.YouTubeStore;

/**
 * Relies on inherited state and helpers: mKeywordToSearch, mSearchResults and mReloadingData,
 * isSearchMode, isSortable, getSortRule, the display unit cache and getStringFromTime. The
 * overrides here supply the YouTube data behind the superclass's paging and search flow.
 */
public class YouTubeObjectView extends MediaObjectView
{
    /**
     * Store obtained from YouTubeStore.getMainStore() in initAttributes; every query in this view
     * goes through it.
     */
    protected YouTubeStore mYoutubeStore;
    /**
     * Raw resource maps (channel, playlist or video dictionaries) in display order, used for both
     * browsing and search results, so index i here is display unit i. A page whose range starts at
     * 0 replaces the contents; later pages append.
     */
    protected ArrayList<Object> mItems;
    /**
     * Channel identifier from the "channel" property, or null. With mPlaylist it picks the mode:
     * channel set and playlist null browses that channel's playlists, the reverse browses that
     * playlist's videos.
     */
    private String mChannel;
    /**
     * Playlist identifier from the "playlist" property, or null; reloadData and
     * updateDisplayUnitsForRange read it only when mChannel is null.
     */
    private String mPlaylist;
    /**
     * Search filter from the "filter" property, with "all" as the default passed in. With a
     * channel set, only "all", "playlist" and "video" start a query; without one, "channel" does
     * as well.
     */
    private String mFilter;

    public YouTubeObjectView(Context context, Rect rect)
    {
        super(context, rect);
    }

    /**
     * Creates the store reference and the empty item list after the superclass sets up its own
     * attributes. The page callbacks and the count and unit getters below need both.
     */
    @Override
    public void initAttributes()
    {
        super.initAttributes();
        this.mYoutubeStore = YouTubeStore.getMainStore();
        this.mItems = new ArrayList<Object>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        // The superclass is updated first, so the object and helper are in place before
        // valueForProperty reads the YouTube properties.
        super.setObject(object, objectHelper);
        // Read YouTube specific attributes
        this.mChannel = this.valueForProperty("channel", null);
        this.mPlaylist = this.valueForProperty("playlist", null);
        this.mFilter = this.valueForProperty("filter", "all");
        // In search mode a missing keyword becomes an empty string, so the keyword handed to the
        // store search methods is not null.
        if (this.isSearchMode() && this.mKeywordToSearch == null)
            this.mKeywordToSearch = "";
    }

    /**
     * Fetches the header resource, meaning the channel or the playlist itself, with a one-item
     * range at location 0. The first result goes to updateSubviewsWithItem on the main thread.
     * When both identifiers or neither are set, no fetch starts.
     */
    @Override
    public void reloadData()
    {
        super.reloadData();
        if (this.mChannel != null && this.mPlaylist == null) {
            this.mYoutubeStore.queryChannelsForIdentifiers(NSArray.getArrayWithObjects(new String[] {
                    this.mChannel
                }), new NSRange(0L, 1L), new RunBlock() {
                @Override
                public void run(Object object)
                {
                    HashMap channel = null;
                    // safeArray wraps the callback result before use. An empty result, or no
                    // dictionary at index 0, leaves the subviews as they are.
                    final ArrayList channels = NSArray.safeArray((ArrayList)object);
                    if (channels.size() > 0) channel = NSArray.getDictionaryAtIndex(channels, 0);
                    if (channel != null) {
                        final HashMap finalChannel = channel;
                        // The subview update is posted to the main thread instead of running
                        // inside the store callback, whose thread this code does not assume.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                YouTubeObjectView.this.updateSubviewsWithItem(finalChannel);
                            }
                        });
                    }
                }
            });
        }
        else if (this.mChannel == null && this.mPlaylist != null) {
            // Same flow as the channel branch, for the single playlist named by mPlaylist.
            this.mYoutubeStore.queryPlaylistsForIdentifiers(NSArray.getArrayWithObjects(new String[] {
                    this.mPlaylist
                }), new NSRange(0L, 1L), new RunBlock() {
                @Override
                public void run(Object object)
                {
                    HashMap playlist = null;
                    final ArrayList playlists = NSArray.safeArray((ArrayList)object);
                    if (playlists.size() > 0) playlist = NSArray.getDictionaryAtIndex(playlists, 0);
                    if (playlist != null) {
                        final HashMap finalPlaylist = playlist;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                YouTubeObjectView.this.updateSubviewsWithItem(finalPlaylist);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void searchKeyword(String keyword, ArrayList<String> categoryNames)
    {
        // After the superclass records the new keyword, mSearchResults is cleared. This view keeps
        // its results in mItems, which the range search refills page by page.
        super.searchKeyword(keyword, categoryNames);
        this.mSearchResults = null;
    }

    @Override
    protected void searchDisplayUnits()
    {
        // Results come from the store per page, so no local filtering happens here; reloading the
        // cells is the only step.
        this.reloadCells();
    }

    /**
     * Left empty because sorting happens per page inside the query callbacks, through
     * getSortedItems.
     */
    @Override
    protected void sortDisplayUnits()
    {

    }

    @Override
    protected void resetMoreData()
    {
        // Emptying mItems also empties what getNumberOfDisplayUnits and the unit getters read.
        this.mItems.clear();
    }

    /**
     * Fetches one browsing page. With only a channel set it lists the channel's playlists. With
     * only a playlist set it lists the playlist items, collects their contentDetails.videoId
     * values and fetches those as full video resources. Each page is merged into mItems on the
     * main thread and handler.run(null) signals completion. The page data reaches the caller
     * through mItems, not through the handler argument.
     */
    @Override
    protected void updateDisplayUnitsForRange(final NSRange range, final RunBlock handler)
    {
        if (this.mChannel != null && this.mPlaylist == null) {
            this.mYoutubeStore.queryPlaylistsForChannel(this.mChannel, range, new RunBlock() {
                @Override
                public void run(Object object)
                {
                    ArrayList<Object> items = (ArrayList<Object>)object;
                    // Sorting runs before the hop to the main thread, so only the merge into
                    // mItems happens there.
                    if (YouTubeObjectView.this.isSortable())
                        items = YouTubeObjectView.this.getSortedItems(items);
                    final ArrayList<Object> pageItems = items;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Location 0 marks the first page. A page at (0, 20) replaces the old
                            // list, and a following page at (20, 20) is appended after it.
                            if (range.location == 0) YouTubeObjectView.this.mItems.clear();
                            Iterator iter = NSArray.safeArray(pageItems).iterator();
                            while (iter.hasNext()) {
                                Object item = iter.next();
                                YouTubeObjectView.this.mItems.add(item);
                            }
                            // The handler runs after the merge, so the caller already sees the new
                            // mItems size when it is notified.
                            handler.run(null);
                        }
                    });
                }
            });
        }
        else if (this.mChannel == null && this.mPlaylist != null) {
            this.mYoutubeStore.queryPlaylistItemsForPlaylist(this.mPlaylist, range, new RunBlock() {
                @Override
                public void run(Object object)
                {
                    // Playlist items only reference videos. Their ids are gathered so that a
                    // second query returns full video resources for getDisplayUnitForVideo to
                    // read.
                    ArrayList playlistitems = (ArrayList<Object>)object;
                    ArrayList<String> videoIdentifiers = new ArrayList<String>();
                    Iterator iter = NSArray.safeArray(playlistitems).iterator();
                    while (iter.hasNext()) {
                        HashMap playlistitem = (HashMap)iter.next();
                        HashMap contentDetails = NSDictionary.getDictionaryForKey(playlistitem, "contentDetails");
                        // Items without contentDetails are skipped, so the id list can be shorter
                        // than the page of playlist items.
                        if (contentDetails != null)
                            videoIdentifiers.add(NSDictionary.getStringForKey(contentDetails, "videoId"));
                    }
                    // The video query starts inside the first callback, so this page finishes only
                    // after both store round trips.
                    YouTubeObjectView.this.mYoutubeStore.queryVideosForIdentifiers(videoIdentifiers, range, new RunBlock() {
                        @Override
                        public void run(Object object)
                        {
                            ArrayList<Object> items = (ArrayList<Object>) object;
                            if (YouTubeObjectView.this.isSortable())
                                items = YouTubeObjectView.this.getSortedItems(items);
                            final ArrayList<Object> pageItems = items;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (range.location == 0) YouTubeObjectView.this.mItems.clear();
                                    Iterator iter = NSArray.safeArray(pageItems).iterator();
                                    while (iter.hasNext()) {
                                        Object item = iter.next();
                                        YouTubeObjectView.this.mItems.add(item);
                                    }
                                    handler.run(null);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches one search page for mKeywordToSearch. With a channel set, the filter picks between
     * that channel's resources, playlists or videos; without one, between all resources, channels,
     * playlists or videos. Video searches collect id.videoId from each hit and then fetch the full
     * videos, like the playlist branch of updateDisplayUnitsForRange. Every branch merges into
     * mItems on the main thread and then calls the handler.
     */
    @Override
    protected void searchDisplayUnitsForRange(final NSRange range, final RunBlock handler)
    {
        // order is null when the view is not sortable or the rule's key has no mapping. For
        // example, sort key "view-count" gives "viewCount".
        String order = this.isSortable() ? this.getOrderForSortRule(this.getSortRule()) : null;
        if (this.mChannel != null) {
            if (this.mFilter.equals("all")) {
                this.mYoutubeStore.searchResourcesForChannelByKeyword(this.mChannel, this.mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object object)
                    {
                        ArrayList<Object> items = (ArrayList<Object>)object;
                        // The order string shapes the store's result as a whole. This local sort
                        // only reorders the items inside this one page, and only for rules that
                        // have a comparator.
                        if (YouTubeObjectView.this.isSortable())
                            items = YouTubeObjectView.this.getSortedItems(items);
                        final ArrayList<Object> pageItems = items;
                        // Update cell
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                // As in browsing, the first page at location 0 replaces the
                                // earlier results instead of appending to them.
                                if (range.location == 0) YouTubeObjectView.this.mItems.clear();
                                Iterator iter = NSArray.safeArray(pageItems).iterator();
                                while (iter.hasNext()) {
                                    Object item = iter.next();
                                    YouTubeObjectView.this.mItems.add(item);
                                }
                                handler.run(null);
                            }
                        });
                    }
                });
            }
            else if (this.mFilter.equals("playlist")) {
                this.mYoutubeStore.searchPlaylistsForChannelByKeyword(this.mChannel, this.mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object object)
                    {
                        // Playlist search results are stored as returned, sorted locally only when
                        // a comparator applies.
                        ArrayList<Object> items = (ArrayList<Object>)object;
                        if (YouTubeObjectView.this.isSortable())
                            items = YouTubeObjectView.this.getSortedItems(items);
                        final ArrayList<Object> pageItems = items;
                        // Update cell
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (range.location == 0) YouTubeObjectView.this.mItems.clear();
                                Iterator iter = NSArray.safeArray(pageItems).iterator();
                                while (iter.hasNext()) {
                                    Object item = iter.next();
                                    YouTubeObjectView.this.mItems.add(item);
                                }
                                handler.run(null);
                            }
                        });
                    }
                });
            }
            else if (this.mFilter.equals("video")) {
                this.mYoutubeStore.searchVideosForChannelByKeyword(this.mChannel, this.mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object object)
                    {
                        // Video search hits carry the identifier under id.videoId instead of full
                        // video data, so ids are gathered for a follow-up query.
                        ArrayList searchitems = (ArrayList<Object>)object;
                        ArrayList<String> videoIdentifiers = new ArrayList<String>();
                        Iterator iter = NSArray.safeArray(searchitems).iterator();
                        while (iter.hasNext()) {
                            HashMap searchitem = (HashMap)iter.next();
                            HashMap identifier = NSDictionary.getDictionaryForKey(searchitem, "id");
                            // Hits without an id dictionary are skipped, so fewer ids than hits
                            // can reach the video query.
                            if (identifier != null)
                                videoIdentifiers.add(NSDictionary.getStringForKey(identifier, "videoId"));
                        }
                        YouTubeObjectView.this.mYoutubeStore.queryVideosForIdentifiers(videoIdentifiers, range, new RunBlock() {
                            @Override
                            public void run(Object object)
                            {
                                ArrayList<Object> items = (ArrayList<Object>) object;
                                if (YouTubeObjectView.this.isSortable())
                                    items = YouTubeObjectView.this.getSortedItems(items);
                                final ArrayList<Object> pageItems = items;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        if (range.location == 0) YouTubeObjectView.this.mItems.clear();
                                        Iterator iter = NSArray.safeArray(pageItems).iterator();
                                        while (iter.hasNext()) {
                                            Object item = iter.next();
                                            YouTubeObjectView.this.mItems.add(item);
                                        }
                                        handler.run(null);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
        else {
            if (this.mFilter.equals("all")) {
                // Without a channel, "all" searches every resource type; each hit is later routed
                // by its id.kind in getDisplayUnitForCellWithItem.
                this.mYoutubeStore.searchResourcesByKeyword(this.mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object object)
                    {
                        ArrayList<Object> items = (ArrayList<Object>)object;
                        if (YouTubeObjectView.this.isSortable())
                            items = YouTubeObjectView.this.getSortedItems(items);
                        final ArrayList<Object> pageItems = items;
                        // Update cells
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (range.location == 0) YouTubeObjectView.this.mItems.clear();
                                Iterator iter = NSArray.safeArray(pageItems).iterator();
                                while (iter.hasNext()) {
                                    Object item = iter.next();
                                    YouTubeObjectView.this.mItems.add(item);
                                }
                                handler.run(null);
                            }
                        });
                    }
                });
            }
            else if (this.mFilter.equals("channel")) {
                // The "channel" filter exists only on this branch.
                this.mYoutubeStore.searchChannelsByKeyword(this.mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object object)
                    {
                        ArrayList<Object> items = (ArrayList<Object>)object;
                        if (YouTubeObjectView.this.isSortable())
                            items = YouTubeObjectView.this.getSortedItems(items);
                        final ArrayList<Object> pageItems = items;
                        // Update cells
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (range.location == 0) YouTubeObjectView.this.mItems.clear();
                                Iterator iter = NSArray.safeArray(pageItems).iterator();
                                while (iter.hasNext()) {
                                    Object item = iter.next();
                                    YouTubeObjectView.this.mItems.add(item);
                                }
                                handler.run(null);
                            }
                        });
                    }
                });
            }
            else if (this.mFilter.equals("playlist")) {
                this.mYoutubeStore.searchPlaylistsByKeyword(this.mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object object)
                    {
                        ArrayList<Object> items = (ArrayList<Object>)object;
                        if (YouTubeObjectView.this.isSortable())
                            items = YouTubeObjectView.this.getSortedItems(items);
                        final ArrayList<Object> pageItems = items;
                        // Update cells
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (range.location == 0) YouTubeObjectView.this.mItems.clear();
                                Iterator iter = NSArray.safeArray(pageItems).iterator();
                                while (iter.hasNext()) {
                                    Object item = iter.next();
                                    YouTubeObjectView.this.mItems.add(item);
                                }
                                handler.run(null);
                            }
                        });
                    }
                });
            }
            else if (this.mFilter.equals("video")) {
                // Same two-step video search as the channel branch, without the channel
                // restriction.
                this.mYoutubeStore.searchVideosByKeyword(this.mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object object)
                    {
                        ArrayList searchitems = (ArrayList<Object>)object;
                        ArrayList<String> videoIdentifiers = new ArrayList<String>();
                        Iterator iter = NSArray.safeArray(searchitems).iterator();
                        while (iter.hasNext()) {
                            HashMap searchitem = (HashMap)iter.next();
                            HashMap identifier = NSDictionary.getDictionaryForKey(searchitem, "id");
                            if (identifier != null)
                                videoIdentifiers.add(NSDictionary.getStringForKey(identifier, "videoId"));
                        }
                        // The second query turns the collected ids into full video resources
                        // before the page is merged.
                        YouTubeObjectView.this.mYoutubeStore.queryVideosForIdentifiers(videoIdentifiers, range, new RunBlock() {
                            @Override
                            public void run(Object object)
                            {
                                ArrayList<Object> items = (ArrayList<Object>) object;
                                if (YouTubeObjectView.this.isSortable())
                                    items = YouTubeObjectView.this.getSortedItems(items);
                                final ArrayList<Object> pageItems = items;
                                // Update cells
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        if (range.location == 0) YouTubeObjectView.this.mItems.clear();
                                        Iterator iter = NSArray.safeArray(pageItems).iterator();
                                        while (iter.hasNext()) {
                                            Object item = iter.next();
                                            YouTubeObjectView.this.mItems.add(item);
                                        }
                                        handler.run(null);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected int getNumberOfDisplayUnits()
    {
        // Reports zero while mReloadingData is set, so no cells are built from a list that is
        // being replaced.
        if (this.mReloadingData) return 0;
        return this.mItems.size();
    }

    /**
     * index must lie in 0 to mItems.size() - 1, and it maps straight to the stored resource map.
     */
    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index)
    {
        // Get YouTube resource by index
        HashMap object = (HashMap)this.mItems.get(index);
        return this.getDisplayUnitForCellWithItem(object);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range)
    {
        // NSRange is location plus length, so range (5, 3) covers items 5, 6 and 7, and all of
        // them must already be in mItems.
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop)
            {
                // Get YouTube resource by index
                HashMap object = (HashMap)YouTubeObjectView.this.mItems.get(index);
                // Each unit goes through the same cache-backed builder as getDisplayUnitAtIndex,
                // so a repeated identifier yields the cached unit.
                displayUnits.add(YouTubeObjectView.this.getDisplayUnitForCellWithItem(object));
            }
        });
        return displayUnits;
    }

    @Override
    protected int getNumberOfSearchResults()
    {
        // Search results live in the same mItems list, so their count is the display unit count.
        return this.getNumberOfDisplayUnits();
    }

    /**
     * Builds the header unit from the item fetched in reloadData and applies it only when a unit
     * came back.
     */
    protected void updateSubviewsWithItem(HashMap<String, Object> object)
    {
        DisplayUnit displayUnit = this.getDisplayUnitForSubviewWithItem(object);
        if (displayUnit != null) this.updateSubviewsWithDisplayUnit(displayUnit);
    }

    /**
     * Resolves the resource kind. Search hits carry it in id.kind, while directly fetched
     * resources carry a top-level kind, so id.kind is checked first. For example, a hit whose id
     * holds kind "youtube#video" goes to getDisplayUnitForVideo. Kinds other than channel,
     * playlist or video give null.
     */
    private DisplayUnit getDisplayUnitForCellWithItem(HashMap<String, Object> aObject)
    {
        HashMap id = NSDictionary.getDictionaryForKey(aObject, "id");
        String kind = id != null ? NSDictionary.getStringForKey(id, "kind") : null;
        if (kind == null) kind = NSDictionary.getStringForKey(aObject, "kind");
        if (kind.equals("youtube#channel"))
            return this.getDisplayUnitForChannel(aObject);
        else if (kind.equals("youtube#playlist"))
            return this.getDisplayUnitForPlaylist(aObject);
        else if (kind.equals("youtube#video"))
            return this.getDisplayUnitForVideo(aObject);
        return null;
    }

    private DisplayUnit getDisplayUnitForSubviewWithItem(HashMap<String, Object> aObject)
    {
        // The header unit follows the view's mode, not the item's kind: whenever mChannel is set,
        // the item is built as a channel.
        if (this.mChannel != null) return this.getDisplayUnitForChannel(aObject);
        else if (this.mPlaylist != null) return this.getDisplayUnitForPlaylist(aObject);
        return null;
    }

    /**
     * Builds a channel unit. A plain string id is used as the identifier when present; otherwise
     * id.channelId from a search hit is used. The data dictionary gets title, description,
     * published date, thumbnails, related playlist ids and banner urls when those sections exist.
     */
    private DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> aObject)
    {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String key = NSDictionary.getStringForKey(aObject, "id");
        if (key == null) {
            HashMap id = NSDictionary.getDictionaryForKey(aObject, "id");
            key = NSDictionary.getStringForKey(id, "channelId");
        }
        // The cache lookup comes before any field is read. A unit already built for this
        // identifier is returned unchanged, and newer data for the same channel does not replace
        // it.
        DisplayUnit cachedUnit = this.getCachedDisplayUnitForIdentifier(key);
        if (cachedUnit != null) {
            return cachedUnit;
        }
        else {
            String template = "channel";
            dataDict.put("id", key);
            dataDict.put("template", template);
            dataDict.put("channel", key);
        }
        HashMap snippet = NSDictionary.getDictionaryForKey(aObject, "snippet");
        if (snippet != null) {
            String titleText = NSDictionary.getStringForKey(snippet, "title");
            String descriptionText = NSDictionary.getStringForKey(snippet, "description");
            // Title and description go through getStringByEscapingCharacters, which puts a
            // backslash before each quote character.
            dataDict.put("title", this.getStringByEscapingCharacters(titleText));
            dataDict.put("description", this.getStringByEscapingCharacters(descriptionText));
            dataDict.put("published-at", NSDictionary.getStringForKey(snippet, "publishedAt"));
            HashMap thumbnails = NSDictionary.getDictionaryForKey(snippet, "thumbnails");
            if (thumbnails != null) {
                HashMap thumbnailDataDict = this.getDataDictForThumbnails(thumbnails);
                dataDict.putAll(thumbnailDataDict);
            }
        }
        HashMap contentDetails = NSDictionary.getDictionaryForKey(aObject, "contentDetails");
        if (contentDetails != null) {
            HashMap relatedPlaylists = NSDictionary.getDictionaryForKey(contentDetails, "relatedPlaylists");
            if (relatedPlaylists != null) {
                // Each related playlist id becomes its own playlist.<name> key, merged into the
                // unit's data.
                HashMap playlistDataDict = this.getDataDictForPlaylists(relatedPlaylists);
                dataDict.putAll(playlistDataDict);
            }
        }
        HashMap brandingSettings = NSDictionary.getDictionaryForKey(aObject, "brandingSettings");
        if (brandingSettings != null) {
            HashMap image = NSDictionary.getDictionaryForKey(brandingSettings, "image");
            if (image != null) {
                // Adds banner.image and banner.mobile only for the urls the image section
                // provides.
                HashMap bannerDataDict = this.getDataDictForBanners(image);
                dataDict.putAll(bannerDataDict);
            }
        }
        // key is both the unit identifier and the cache key checked above, so later lookups for
        // this channel hit this unit.
        DisplayUnit channelUnit = new DisplayUnit(key, "showcase", "youtube", dataDict);
        this.cacheDisplayUnit(channelUnit);
        return channelUnit;
    }

    /**
     * Builds a playlist unit. The identifier falls back to id.playlistId for search hits. It adds
     * the owning channel's title and id, the item count and the privacy status to the usual title,
     * description, date and thumbnails.
     */
    private DisplayUnit getDisplayUnitForPlaylist(HashMap<String, Object> aObject)
    {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String key = NSDictionary.getStringForKey(aObject, "id");
        if (key == null) {
            HashMap id = NSDictionary.getDictionaryForKey(aObject, "id");
            key = NSDictionary.getStringForKey(id, "playlistId");
        }
        // A cached playlist unit returns before the new resource is read, so its item count and
        // status keep the values from when it was first built.
        DisplayUnit cachedUnit = this.getCachedDisplayUnitForIdentifier(key);
        if (cachedUnit != null) {
            return cachedUnit;
        }
        else {
            String template = "playlist";
            dataDict.put("id", key);
            dataDict.put("template", template);
            dataDict.put("playlist", key);
        }
        HashMap snippet = NSDictionary.getDictionaryForKey(aObject, "snippet");
        if (snippet != null) {
            String titleText = NSDictionary.getStringForKey(snippet, "title");
            String descriptionText = NSDictionary.getStringForKey(snippet, "description");
            String channelTitleText = NSDictionary.getStringForKey(snippet, "channelTitle");
            dataDict.put("title", this.getStringByEscapingCharacters(titleText));
            dataDict.put("description", this.getStringByEscapingCharacters(descriptionText));
            dataDict.put("channel.title", this.getStringByEscapingCharacters(channelTitleText));
            dataDict.put("channel", NSDictionary.getStringForKey(snippet, "channelId"));
            dataDict.put("published-at", NSDictionary.getStringForKey(snippet, "publishedAt"));
            HashMap thumbnails = NSDictionary.getDictionaryForKey(snippet, "thumbnails");
            if (thumbnails != null) {
                HashMap thumbnailDataDict = this.getDataDictForThumbnails(thumbnails);
                dataDict.putAll(thumbnailDataDict);
            }
        }
        HashMap contentDetails = NSDictionary.getDictionaryForKey(aObject, "contentDetails");
        if (contentDetails != null) {
            Number itemCount = NSDictionary.getNumberForKey(contentDetails, "itemCount");
            if (itemCount != null)
                dataDict.put("item-count", NSString.getStringWithInteger(itemCount.intValue()));
        }
        HashMap statusDict = NSDictionary.getDictionaryForKey(aObject, "status");
        if (statusDict != null)
            dataDict.put("status", NSDictionary.getStringForKey(statusDict, "privacyStatus"));
        DisplayUnit playlistUnit = new DisplayUnit(key, "showcase", "youtube", dataDict);
        this.cacheDisplayUnit(playlistUnit);
        return playlistUnit;
    }

    /**
     * Builds a video unit. The identifier falls back to id.videoId for search hits. It adds
     * channel details, a formatted duration, dimension, definition and any view, like, dislike or
     * favorite counts that are present.
     */
    private DisplayUnit getDisplayUnitForVideo(HashMap<String, Object> aObject)
    {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String key = NSDictionary.getStringForKey(aObject, "id");
        if (key == null) {
            HashMap id = NSDictionary.getDictionaryForKey(aObject, "id");
            key = NSDictionary.getStringForKey(id, "videoId");
        }
        DisplayUnit cachedUnit = this.getCachedDisplayUnitForIdentifier(key);
        if (cachedUnit != null) {
            return cachedUnit;
        }
        else {
            String template = "video";
            dataDict.put("id", key);
            dataDict.put("template", template);
            dataDict.put("video-id", key);
        }
        HashMap snippet = NSDictionary.getDictionaryForKey(aObject, "snippet");
        if (snippet != null) {
            String titleText = NSDictionary.getStringForKey(snippet, "title");
            String descriptionText = NSDictionary.getStringForKey(snippet, "description");
            String channelTitleText = NSDictionary.getStringForKey(snippet, "channelTitle");
            dataDict.put("title", this.getStringByEscapingCharacters(titleText));
            dataDict.put("description", this.getStringByEscapingCharacters(descriptionText));
            dataDict.put("channel.title", this.getStringByEscapingCharacters(channelTitleText));
            dataDict.put("channel", NSDictionary.getStringForKey(snippet, "channelId"));
            dataDict.put("published-at", NSDictionary.getStringForKey(snippet, "publishedAt"));
            HashMap thumbnails = NSDictionary.getDictionaryForKey(snippet, "thumbnails");
            if (thumbnails != null) {
                HashMap thumbnailDataDict = this.getDataDictForThumbnails(thumbnails);
                dataDict.putAll(thumbnailDataDict);
            }
        }
        HashMap contentDetails = NSDictionary.getDictionaryForKey(aObject, "contentDetails");
        if (contentDetails != null) {
            String durationStr = NSDictionary.getStringForKey(contentDetails, "duration");
            // The duration string is first turned into milliseconds, then into display text by the
            // inherited getStringFromTime. For example, "PT4M13S" gives 253,000 ms.
            long timeInMilliSeconds = this.getTimeFromDuration(durationStr);
            String timeStr = this.getStringFromTime(timeInMilliSeconds);
            dataDict.put("duration", timeStr);
            dataDict.put("dimension", NSDictionary.getStringForKey(contentDetails, "dimension"));
            dataDict.put("definition", NSDictionary.getStringForKey(contentDetails, "definition"));
        }
        HashMap statistics = NSDictionary.getDictionaryForKey(aObject, "statistics");
        if (statistics != null) {
            String viewCount = NSDictionary.getStringForKey(statistics, "viewCount");
            String likeCount = NSDictionary.getStringForKey(statistics, "likeCount");
            String dislikeCount = NSDictionary.getStringForKey(statistics, "dislikeCount");
            String favoriteCount = NSDictionary.getStringForKey(statistics, "favoriteCount");
            // Each statistic is copied as its string value only when present; an absent count
            // leaves no key in the dictionary.
            if (viewCount != null) dataDict.put("view-count", NSDictionary.getStringForKey(statistics, "viewCount"));
            if (likeCount != null) dataDict.put("like-count", NSDictionary.getStringForKey(statistics, "likeCount"));
            if (dislikeCount != null) dataDict.put("dislike-count", NSDictionary.getStringForKey(statistics, "dislikeCount"));
            if (favoriteCount != null) dataDict.put("favorite-count", NSDictionary.getStringForKey(statistics, "favoriteCount"));
        }
        // Cached under the video identifier, so the same video met again in another page or search
        // reuses this unit.
        DisplayUnit videoUnit = new DisplayUnit(key, "showcase", "youtube", dataDict);
        this.cacheDisplayUnit(videoUnit);
        return videoUnit;
    }

    /**
     * Copies the url of the default, medium, high and standard thumbnails into thumbnail.<size>
     * keys as absolute strings. Sizes that are missing, or have no url, add no key. Callers merge
     * the result into their own data dictionary.
     */
    private HashMap<String, Object> getDataDictForThumbnails(HashMap<String, Object> thumbnails)
    {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        Uri defaultThumb = null;
        Uri mediumThumb = null;
        Uri highThumb = null;
        Uri standardThumb = null;
        HashMap<String, Object> defaultThumbEntry = NSDictionary.getDictionaryForKey(thumbnails, "default");
        if (defaultThumbEntry != null) defaultThumb = NSDictionary.getURLForKey(defaultThumbEntry, "url");
        if (defaultThumb != null) dataDict.put("thumbnail.default", NSURL.getAbsoluteString(defaultThumb));
        HashMap<String, Object> mediumThumbEntry = NSDictionary.getDictionaryForKey(thumbnails, "medium");
        if (mediumThumbEntry != null) mediumThumb = NSDictionary.getURLForKey(mediumThumbEntry, "url");
        if (mediumThumb != null) dataDict.put("thumbnail.medium", NSURL.getAbsoluteString(mediumThumb));
        HashMap<String, Object> highThumbEntry = NSDictionary.getDictionaryForKey(thumbnails, "high");
        if (highThumbEntry != null) highThumb = NSDictionary.getURLForKey(highThumbEntry, "url");
        if (highThumb != null) dataDict.put("thumbnail.high", NSURL.getAbsoluteString(highThumb));
        HashMap<String, Object> standardThumbEntry = NSDictionary.getDictionaryForKey(thumbnails, "standard");
        if (standardThumbEntry != null) standardThumb = NSDictionary.getURLForKey(standardThumbEntry, "url");
        if (standardThumb != null) dataDict.put("thumbnail.standard", NSURL.getAbsoluteString(standardThumb));
        return dataDict;
    }

    private HashMap<String, Object> getDataDictForBanners(HashMap<String, Object> image)
    {
        // Missing banner urls add no key, so templates see only the banner variants the channel
        // provides.
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        Uri imageUrl = NSDictionary.getURLForKey(image, "bannerImageUrl");
        if (imageUrl != null) dataDict.put("banner.image", NSURL.getAbsoluteString(imageUrl));
        Uri mobileUrl = NSDictionary.getURLForKey(image, "bannerMobileImageUrl");
        if (mobileUrl != null) dataDict.put("banner.mobile", NSURL.getAbsoluteString(mobileUrl));
        return dataDict;
    }

    /**
     * Prefixes every related playlist name with "playlist.". A key k with value v becomes
     * playlist.k mapped to v, and values are read back as strings.
     */
    private HashMap<String, Object> getDataDictForPlaylists(HashMap<String, Object> playlists)
    {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        Iterator iter = playlists.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            String itemKey = String.format("playlist.%s", key);
            dataDict.put(itemKey, NSDictionary.getStringForKey(playlists, key));
        }
        return dataDict;
    }

    /**
     * Returns a new sorted list when the current rule has a comparator, otherwise the same list
     * unchanged. Only the RANDOM sort order has one, so for other rules the page keeps the store's
     * order.
     */
    private ArrayList<Object> getSortedItems(final ArrayList<Object> items)
    {
        Comparator<Object> comparator = this.getComparatorForSortRule(this.getSortRule());
        if (comparator != null) {
            ArrayList<Object> sortedItems = NSArray.getSortedArrayUsingComparator(items, comparator);
            return sortedItems;
        }
        return items;
    }

    private Comparator<Object> getComparatorForSortRule(CatalogSortRule rule)
    {
        // A fresh Random and key map are made for each call, so every page is shuffled on its own.
        if (rule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM){
            final Random random = new Random();
            // Keys are held by object identity, so two resource maps with equal contents still get
            // separate random keys. Each object keeps its key for the whole sort, which keeps the
            // comparator consistent while the sort runs.
            final IdentityHashMap<Object, Integer> randomKeys = new IdentityHashMap<Object, Integer>();
            Comparator<Object> comparator = new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2)
                {
                    // Each item gets one random key per sort and items are ordered by it, so the
                    // same page can come out in a different order on every sort.
                    Integer k1 = randomKeys.get(o1);
                    if (k1 == null) { k1 = random.nextInt(); randomKeys.put(o1, k1); }
                    Integer k2 = randomKeys.get(o2);
                    if (k2 == null) { k2 = random.nextInt(); randomKeys.put(o2, k2); }
                    // Compared explicitly rather than by subtracting, because k1 - k2 can overflow
                    // for arbitrary random ints and flip the sign.
                    return k1 < k2 ? -1 : (k1 > k2 ? 1 : 0);
                }
            };
            return comparator;
        }
        return null;
    }

    /**
     * Maps catalog sort keys to the store's order names: "date", "rating" and "relevance" pass
     * through, "video-count" becomes "videoCount" and "view-count" becomes "viewCount". A null key
     * is treated as empty, and it or any unknown key gives null.
     */
    private String getOrderForSortRule(CatalogSortRule rule)
    {
        String key = (rule.sortKey != null) ? rule.sortKey : "";
        if (key.equals("date")) {
            return "date";
        }
        else if (key.equals("rating")) {
            return "rating";
        }
        else if (key.equals("relevance")) {
            return "relevance";
        }
        else if (key.equals("video-count")) {
            return "videoCount";
        }
        else if (key.equals("view-count")) {
            return "viewCount";
        }
        return null;
    }

    private String getStringByEscapingCharacters(String string)
    {
        // Puts a backslash before each double and single quote. For example, Rock 'n' Roll becomes
        // Rock \'n\' Roll.
        return string.replace("\"", "\\\"").replace("'", "\\'");
    }

    /**
     * Reads an ISO 8601 style duration of the form PT#H#M#S. Capture groups 2, 4 and 6 of the
     * pattern are the digit runs for hours, minutes and seconds. A part that is absent stays zero,
     * so "PT45S" gives 45,000 ms.
     */
    private long getTimeFromDuration(String duration)
    {
        String hourStr = NSString.searchStringWithPattern(duration, "PT(([0-9]+)H)?(([0-9]+)M)?(([0-9]+)S)?", 2);
        String minuteStr = NSString.searchStringWithPattern(duration, "PT(([0-9]+)H)?(([0-9]+)M)?(([0-9]+)S)?", 4);
        String secondStr = NSString.searchStringWithPattern(duration, "PT(([0-9]+)H)?(([0-9]+)M)?(([0-9]+)S)?", 6);
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (hourStr != null) hour = NSString.integerValue(hourStr);
        if (minuteStr != null) minute = NSString.integerValue(minuteStr);
        if (secondStr != null) second = NSString.integerValue(secondStr);
        // For "PT1H2M3S", hour 1, minute 2 and second 3 give 3,600,000 + 120,000 + 3,000 =
        // 3,723,000 ms.
        long timeInMilliSeconds = (hour * 60 * 60 * 1000) + (minute * 60 * 1000) + (second * 1000);
        return timeInMilliSeconds;
    }
}
