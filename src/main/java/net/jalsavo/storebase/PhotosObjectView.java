/*
 * Lists the device's photos as showcase display units. buildDisplayUnits queries MediaStore's
 * external images, ordered by the catalog sort rule, into a list of ImageAsset rows that is shared
 * by the count, index and range accessors. Each row becomes a DisplayUnit through
 * getDisplayUnitForItem, which reuses a cached unit keyed "PHOTOS:<id>" or builds one with the
 * file URL, a thumbnail path, a formatted date and the size as strings. buildDisplayUnits must run
 * before the accessors, which read mItems directly.
 */
package net.jalsavo.storebase;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PhotosObjectView extends ShowcaseObjectView {
    private ArrayList<ImageAsset> mItems;

    public PhotosObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void buildDisplayUnits() {
        // The superclass's unit building runs first, before the photo list is rebuilt.
        super.buildDisplayUnits();

        ArrayList<ImageAsset> items = new ArrayList<ImageAsset>();
        String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT };
        // The sort order is null unless the sort key is "date", leaving row order to the provider;
        // a null cursor yields an empty list.
        Cursor c = BaseKit.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, getOrderForSortRule(getSortRule()));
        if (c != null) {
            // Column indexes are looked up once, so the loop only reads values.
            int identifierIndex = c.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int dataIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            int widthIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
            int heightIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
            // moveToFirst returning false means no rows, so the list stays empty.
            if (c.moveToFirst()) {
                do {
                    ImageAsset imageAsset = new ImageAsset();
                    imageAsset.identifier = c.getString(identifierIndex);
                    imageAsset.url = "file://" + c.getString(dataIndex);
                    // DATE_TAKEN is in milliseconds since the epoch, which is the value passed to
                    // new Date later.
                    imageAsset.date = c.getLong(dateIndex);
                    imageAsset.width = c.getInt(widthIndex);
                    imageAsset.height = c.getInt(heightIndex);
                    items.add(imageAsset);
                } while (c.moveToNext());
            }
            c.close();
        }

        // The field is swapped only after the whole cursor has been read, so it never holds a
        // partial list.
        mItems = items;
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        // The count depends on mItems having been filled by buildDisplayUnits.
        return mItems.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        ImageAsset item = mItems.get(index);
        return getDisplayUnitForItem(item);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Each index in the range is mapped through getDisplayUnitForItem, so units already cached
        // are reused instead of rebuilt.
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ImageAsset item = mItems.get(index);
                DisplayUnit displayUnit = getDisplayUnitForItem(item);
                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    protected DisplayUnit getDisplayUnitForItem(ImageAsset item) {
        HashMap<String,Object> data = new HashMap<String,Object>();
        String identifier = String.format("PHOTOS:%s", item.identifier);
        // A cache hit returns early, which skips the thumbnail lookup; that lookup can run two
        // queries plus a thumbnail generation. For example, row id "42" is cached as "PHOTOS:42".
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }
        data.put("id", identifier);
        data.put("url", item.url);
        data.put("thumbnail", getThumbnailForIdentifier(item.identifier));
        // The date is formatted as "yyyy-MM-dd HH:mm:ss", and width and height are stored as
        // strings.
        data.put("date", getStringFromDate(new Date(item.date)));
        data.put("width", NSString.getStringWithInteger(item.width));
        data.put("height", NSString.getStringWithInteger(item.height));
        displayUnit = new DisplayUnit(identifier, "showcase", "photos", data);
        // The new unit is cached under the same "PHOTOS:" identifier checked above.
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    private String getThumbnailForIdentifier(String identifier) {
        ContentResolver cr = BaseKit.getContentResolver();
        String[] projection = { MediaStore.Images.Media.DATA };
        // The image id is bound as a selection argument to the "IMAGE_ID=?" placeholder rather
        // than joined into the query text.
        String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";
        String[] selectionArgs = { identifier };
        Cursor c = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if (c != null) {
            if (c.moveToFirst() == false) {
                // Generate the thumbnail, then query again
                MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(identifier), MediaStore.Images.Thumbnails.MINI_KIND, null);
                c.close();
                c = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                // If the second query returns no cursor or no row, an empty string stands for no
                // thumbnail.
                if (c == null) {
                    return "";
                }
                if (c.moveToFirst() == false) {
                    c.close();
                    return "";
                }
            }
            int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
            String thumbnail = "file://" + c.getString(dataIndex);
            c.close();
            return thumbnail;
        }
        return "";
    }

    private String getOrderForSortRule(CatalogSortRule sortRule) {
        // A null sort key is treated as empty, which falls through to the null, provider-default
        // order.
        String sortKey = sortRule.sortKey != null ? sortRule.sortKey : "";

        if (sortKey.equals("date")) {
            // Only ASCENDING gives "ASC"; every other sort order gives "DESC".
            if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
                return MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC";
            } else {
                return MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
            }
        }

        return null;
    }

    private String getStringFromDate(Date date) {
        NSDateFormatter dateFormatter = new NSDateFormatter();
        dateFormatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormatter.getStringFromDate(date);
    }

    /**
     * Holds one MediaStore row, copied out before the cursor closes.
     */
    private class ImageAsset {
        public String identifier;
        public String url;
        public long date;
        public int width;
        public int height;
    }
}
