/*
 * Shows either the posts of a page or the attachments of a post as showcase display units, loaded
 * from the store. setObject fixes the source from the "page", "post" and "field" properties. A
 * page takes precedence over a post, and a post is queried only when "field" is "attachments".
 * updateDisplayUnitsForRange queries a range, then on the main thread replaces or extends mItems
 * and calls the handler. Display units are built from the raw item maps as they are asked for and
 * are cached by identifier.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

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
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.vendors.facebook.FacebookStore;

public class FacebookObjectView extends ShowcaseObjectView {
    /**
     * Page identifier. When set, items are posts of this page.
     */
    private String mPage;
    /**
     * Post identifier, used only when no page is set.
     */
    private String mPost;
    /**
     * Which part of the post to read. Only "attachments" is queried.
     */
    private String mField;

    /**
     * Raw item dictionaries in display order. Positions in this list are the display-unit indexes.
     */
    protected ArrayList<Object> mItems;
    protected FacebookStore mFacebookStore;

    public FacebookObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    public void initAttributes() {
        super.initAttributes();

        mItems = new ArrayList<>();
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
        mPage = valueForProperty("page", null);
        mPost = valueForProperty("post", null);
        mField = valueForProperty("field", null);
    }

    public void setOwner(UIView owner) {
        super.setOwner(owner);
        // A non-null owner takes the main store. Setting a null owner keeps the store already
        // held.
        mFacebookStore = (owner != null ? FacebookStore.getMainStore() : mFacebookStore);
    }

    public void reloadData() {
        super.reloadData();

        if (mPage != null) {
        }
        else if (mPost != null) {
        }
    }

    protected void resetMoreData() {
        // After clearing, getNumberOfDisplayUnits returns 0 until the next query answers.
        mItems.clear();
    }

    // Store

    protected void updateDisplayUnitsForRange(final NSRange range, final RunBlock handler) {
        if (mPage != null) {
            mFacebookStore.queryPostsForPage(mPage, range, new RunBlock() {
                @Override
                public void run(Object object) {
                    final ArrayList<Object> posts = (ArrayList<Object>)object;

                    // The store answers on its worker thread; the cells are made on the main one.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // A range starting at 0 replaces the list. Any other range is
                            // appended, so a later request at location 20 adds after the items
                            // already held.
                            if (range.location == 0) {
                                mItems.clear();
                            }

                            for (Object obj : NSArray.safeArray(posts)) {
                                mItems.add(obj);
                            }

                            // The handler runs with null and only after mItems has changed, so
                            // code it triggers sees the new count.
                            handler.run(null);
                        }
                    });
                }
            });
        }
        else if (mPost != null && mField != null) {
            if (mField.equals("attachments")) {
                mFacebookStore.queryAttachmentsForPost(mPost, range, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        ArrayList<Object> items = (ArrayList<Object>) object;
                        // Attachments are unfolded on the store's callback thread. Only the
                        // resulting list is handed to the main thread.
                        items = unfoldAttachments(items);
                        // Copied into a final local because the inner Runnable may capture only
                        // effectively final variables.
                        final ArrayList<Object> unfolded = items;

                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (range.location == 0) {
                                    mItems.clear();
                                }

                                for (Object obj : NSArray.safeArray(unfolded)) {
                                    mItems.add(obj);
                                }

                                handler.run(null);
                            }
                        });
                    }
                });
            }
        }
    }

    /* Display Units */

    protected int getNumberOfDisplayUnits() {
        // The count is the number of raw items loaded so far.
        return mItems.size();
    }

    protected DisplayUnit getDisplayUnitAtIndex(final int index) {
        // index must be below getNumberOfDisplayUnits(). The unit comes from the cache or is built
        // from the item.
        HashMap<String, Object> item = (HashMap<String, Object>)mItems.get(index);
        return getDisplayUnitForCellWithItem(item);
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Every index in the range is mapped to a unit in order, so the range must lie within
        // mItems.
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int value, BooleanPtr stop) {
                HashMap<String, Object> item = (HashMap<String, Object>)mItems.get(value);
                DisplayUnit displayUnit = getDisplayUnitForCellWithItem(item);
                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    private DisplayUnit getDisplayUnitForCellWithItem(HashMap<String, Object> item) {
        // Uses the same page-over-post precedence as the query. With neither set it returns null.
        if (mPage != null) {
            return getDisplayUnitForPost(item);
        }
        else if (mPost != null) {
            return getDisplayUnitForAttachment(item);
        }
        return null;
    }

    private ArrayList<Object> unfoldAttachments(ArrayList<Object> items) {
        ArrayList<Object> aItems = items;

        // A list of exactly one attachment holding "subattachments" is replaced by that entry's
        // "data" array, so grouped media show as separate items. Any other list is returned as it
        // is.
        if (aItems != null && aItems.size() == 1) {
            // A single attachment may hold grouped media under 'subattachments'
            HashMap<String, Object> attDict = NSArray.getDictionaryAtIndex(aItems, 0);
            HashMap<String, Object> subAttDict = NSDictionary.getDictionaryForKey(attDict, "subattachments");
            if (subAttDict != null) {
                aItems = NSDictionary.getArrayForKey(subAttDict, "data");
            }
        }

        return aItems;
    }

    private DisplayUnit getDisplayUnitForPost(HashMap<String, Object> item) {
        HashMap<String, Object> dataDict = new HashMap<>();

        String id = NSDictionary.getStringForKey(item, "id");
        // The cache is checked by post id before any field is copied. A cached unit is returned
        // even when the item's fields have changed since.
        DisplayUnit cachedDU = getCachedDisplayUnitForIdentifier(id);
        if (cachedDU != null)
            return cachedDU;

        dataDict.put("id", id);
        dataDict.put("type", NSDictionary.getStringForKey(item, "type"));
        // The post type is stored both as the unit's type and as its template.
        dataDict.put("template", NSDictionary.getStringForKey(item, "type"));
        dataDict.put("created-at", NSDictionary.getStringForKey(item, "created_time"));

        // Optional text fields are copied only when present, so their keys are absent rather than
        // null.
        if (NSDictionary.getStringForKey(item, "message") != null)
            dataDict.put("message", NSDictionary.getStringForKey(item, "message"));
        if (NSDictionary.getStringForKey(item, "story") != null)
            dataDict.put("story", NSDictionary.getStringForKey(item, "story"));
        if (NSDictionary.getStringForKey(item, "source") != null)
            dataDict.put("source", NSDictionary.getStringForKey(item, "source"));

        DisplayUnit displayUnit = new DisplayUnit(id, "showcase", "facebook", dataDict);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    private DisplayUnit getDisplayUnitForAttachment(HashMap<String, Object> item) {
        HashMap<String, Object> dataDict = new HashMap<>();

        HashMap<String, Object> targetDict = NSDictionary.getDictionaryForKey(item, "target");
        String id = NSDictionary.getStringForKey(targetDict, "id");

        // Hashing the URL gives the same identifier on every load, so the same target finds its
        // cached unit again.
        if (id == null) {
            // Without an id, identify the target by a hash of its URL
            String url = NSDictionary.getStringForKey(targetDict, "url", "");
            id = NSString.md5String(url);
        }

        DisplayUnit cachedDU = getCachedDisplayUnitForIdentifier(id);
        if (cachedDU != null)
            return cachedDU;

        dataDict.put("id", id);
        dataDict.put("type", NSDictionary.getStringForKey(targetDict, "type"));
        dataDict.put("template", NSDictionary.getStringForKey(targetDict, "type"));

        Uri uri = NSDictionary.getURLForKey(targetDict, "url");
        if (uri != null)
            dataDict.put("url", NSURL.getAbsoluteString(uri));

        HashMap<String, Object> mediaDict = NSDictionary.getDictionaryForKey(item, "media");
        if (mediaDict != null) {
            HashMap<String, Object> imageDict = NSDictionary.getDictionaryForKey(mediaDict, "image");
            if (imageDict != null) {
                // Width and height are stored as strings along with their ratio. For example, 1200
                // by 800 gives "image.ratio" 1.5.
                int width = NSDictionary.getNumberForKey(imageDict, "width").intValue();
                int height = NSDictionary.getNumberForKey(imageDict, "height").intValue();
                dataDict.put("image.src", NSDictionary.getStringForKey(imageDict, "src"));
                dataDict.put("image.width", NSString.getStringWithInteger(width));
                dataDict.put("image.height", NSString.getStringWithInteger(height));
                dataDict.put("image.ratio", NSString.getStringWithDouble((float)width / (float)height));
            }
        }

        DisplayUnit displayUnit = new DisplayUnit(id, "showcase", "facebook", dataDict);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    private DisplayUnit getDisplayUnitForSubviewWithItem(HashMap<String, Object> item) {
        return null;
    }
}
