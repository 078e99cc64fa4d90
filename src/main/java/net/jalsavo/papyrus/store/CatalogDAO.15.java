package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;

/**
 * Writes go only to tables in the attached "aux" schema. Most reads combine aux with the
 * same-named main table, checking aux first where only one row is used.
 */
public class CatalogDAO {
    protected SQLiteDatabase mDatabase;
    protected String mDefaultStore;

    /**
     * Returns null when the language is not a plain identifier, when no row matches the key, or
     * when the query throws.
     */
    public String getLocalizedStringForKey(String key, String language) {
        try {
            // Column names cannot be bound as parameters, so the language is formatted into the
            // SQL text below. Allowing only one identifier (letters, digits, underscore, not
            // starting with a digit) keeps it to a single column name. A language with no matching
            // column makes SQLite throw, and the catch turns that into null.
            if (language == null || !language.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                return null;
            }

            String query = String.format("SELECT %s FROM strings WHERE key = ?", language);
            ArrayList<String> args = new ArrayList<>();
            args.add(key);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            // getCount fills the cursor and so runs the query; zero rows means no entry in either
            // schema.
            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            // Only the first matching row is used if the key appears more than once.
            cursor.moveToFirst();
            String string = cursor.getString(0);

            cursor.close();

            return string;
        } catch (Exception e) {
            return null;
        }
    }

    public void setProduct(StoreProduct product) {
        try {
            String query = "INSERT OR REPLACE INTO aux.products (id, free_of_charge, attr) VALUES (?, ?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(product.getIdentifier());
            // Every argument is bound as a string, so the flag goes in as "1" or "0". Readers
            // treat any nonzero value as free of charge.
            args.add(String.valueOf(product.isFreeOfCharge() ? 1 : 0));
            args.add(BKJsonWriter.stringWithDict(product.getDataDict()));

            // rawQuery only compiles the statement; SQLite runs it when the cursor is first
            // filled. Moving the cursor is what actually performs the INSERT OR REPLACE, so
            // dropping this line would silently skip the write.
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }

        // Runs even when the product insert above failed, because that exception is swallowed.
        // Link rows can therefore exist for a product with no aux.products row.
        setStoresForProduct(product.getStores(), product);
        setItemsForProduct(product.getItems(), product);
    }

    protected void setStoresForProduct(ArrayList<String> storeIdentifiers, StoreProduct product) {
        // Existing aux links are deleted first, so the given list replaces the product's stores
        // instead of adding to them. Each insert has its own try, so one failing row does not stop
        // the rest.
        removeStoresForProduct(product);

        for (String storeIdentifier : NSArray.safeArray(storeIdentifiers)) {
            try {
                String query = "INSERT INTO aux.product_to_store (product, store) VALUES (?, ?)";
                ArrayList<String> args = new ArrayList<>();
                args.add(product.getIdentifier());
                args.add(storeIdentifier);

                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

                cursor.moveToLast();
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    protected void removeStoresForProduct(StoreProduct product) {
        try {
            String query = "DELETE FROM aux.product_to_store WHERE product = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(product.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    protected void setItemsForProduct(ArrayList<String> itemIdentifiers, StoreProduct product) {
        // Same replace-then-insert pattern as the store links: old aux item links are removed
        // before the new list is written.
        removeItemsForProduct(product);

        for (String itemIdentifier : NSArray.safeArray(itemIdentifiers)) {
            try {
                String query = "INSERT INTO aux.product_to_item (product, item) VALUES (?, ?)";
                ArrayList<String> args = new ArrayList<>();
                args.add(product.getIdentifier());
                args.add(itemIdentifier);

                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

                cursor.moveToLast();
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    protected void removeItemsForProduct(StoreProduct product) {
        try {
            String query = "DELETE FROM aux.product_to_item WHERE product = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(product.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public StoreProduct getProductForIdentifier(String identifier) {
        // Links are loaded before the product row. Either result may be null if its query threw,
        // and both are fetched even when the product turns out not to exist.
        ArrayList stores = getStoresOfProductForIdentifier(identifier);
        ArrayList<String> items = getItemsOfProductForIdentifier(identifier);

        try {
            // Aux rows come first in the UNION ALL and only the first row is read, so a product
            // saved through setProduct shadows the main catalog entry with the same id.
            String query = "SELECT free_of_charge, attr FROM aux.products WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT free_of_charge, attr FROM products WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();
            boolean freeOfCharge = (cursor.getInt(0) != 0);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));

            // A null (query failed) or empty store list falls back to a single store. Free
            // products get "jalsavo" and all others get mDefaultStore.
            if (stores == null || stores.size() == 0) {
                if (freeOfCharge) {
                    stores = NSArray.getArrayWithObjects(new String[]{"jalsavo"});
                } else {
                    stores = NSArray.getArrayWithObjects(new String[]{mDefaultStore});
                }
            }

            StoreProduct product = new StoreProduct(identifier, stores, freeOfCharge, items, attributes);

            cursor.close();

            return product;
        } catch (Exception e) {
            return null;
        }
    }

    protected ArrayList<String> getStoresOfProductForIdentifier(String identifier) {
        try {
            // Each branch joins mappings to products in the same schema, so a store mapping is
            // returned only when its product row is in that same schema. Rows from both schemas
            // are concatenated rather than one overriding the other, so a store listed in both
            // appears twice.
            String query = "SELECT s.store, p.free_of_charge FROM aux.product_to_store s, aux.products p WHERE s.product = ? AND s.product = p.id " +
                    "UNION ALL " +
                    "SELECT s.store, p.free_of_charge FROM product_to_store s, products p WHERE s.product = ? AND s.product = p.id ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            ArrayList<String> stores = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    stores.add(cursor.getString(0));

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return stores;
        } catch (Exception e) {
            return null;
        }
    }

    protected ArrayList<String> getItemsOfProductForIdentifier(String identifier) {
        try {
            // Like the store list, items from aux and main are concatenated, so an item linked in
            // both appears twice.
            String query = "SELECT item FROM aux.product_to_item WHERE product = ? " +
                    "UNION ALL " +
                    "SELECT item FROM product_to_item WHERE product = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            ArrayList<String> items = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    items.add(cursor.getString(0));

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Upserts the series into aux.series as JSON. Unlike setItem it writes no link rows, and
     * failures are swallowed.
     */
    public void setSeries(StoreSeries series) {
        try {
            String query = "INSERT OR REPLACE INTO aux.series (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(series.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(series.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when no row exists in either schema or when anything throws. The title is taken
     * from the "title" key of the stored attributes.
     */
    public StoreSeries getSeriesForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.series WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM series WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreSeries series = new StoreSeries(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return series;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the item row, then always rewrites its series links, even if the row insert threw.
     */
    public void setItem(StoreItem item) {
        try {
            String query = "INSERT OR REPLACE INTO aux.items (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(item.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(item.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }

        setSeriesForItem(item.getSeries(), item);
    }

    protected void setSeriesForItem(ArrayList<String> seriesIdentifiers, StoreItem item) {
        // Replaces the item's aux series links with the given list. Each insert failure is
        // swallowed on its own.
        removeSeriesForItem(item);

        for (String seriesIdentifier : NSArray.safeArray(seriesIdentifiers)) {
            try {
                String query = "INSERT INTO aux.item_to_series (item, series) VALUES (?, ?)";
                ArrayList<String> args = new ArrayList<>();
                args.add(item.getIdentifier());
                args.add(seriesIdentifier);

                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

                cursor.moveToLast();
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    protected void removeSeriesForItem(StoreItem item) {
        try {
            String query = "DELETE FROM aux.item_to_series WHERE item = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(item.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Series links are read before the item row, and only from the main schema. Returns null when
     * no item row exists or on any exception.
     */
    public StoreItem getItemForIdentifier(String identifier) {
        ArrayList<String> series = getSeriesOfItemForIdentifier(identifier);

        try {
            String query = "SELECT attr FROM aux.items WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM items WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreItem item = new StoreItem(identifier, NSDictionary.getStringForKey(attributes, "title"), series, attributes);

            cursor.close();

            return item;
        } catch (Exception e) {
            return null;
        }
    }

    protected ArrayList<String> getSeriesOfItemForIdentifier(String identifier) {
        try {
            // Reads only the main item_to_series table; rows in aux.item_to_series are not part of
            // this result.
            String query = "SELECT series FROM item_to_series WHERE item = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            ArrayList<String> series = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    series.add(cursor.getString(0));

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return series;
        } catch (Exception e) {
            return null;
        }
    }

    public void setMembership(StoreMembership membership) {
        try {
            String query = "INSERT OR REPLACE INTO aux.memberships (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(membership.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(membership.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Aux is checked first and only the first row is used. Returns null if the id is missing or
     * anything throws.
     */
    public StoreMembership getMembershipForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.memberships WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM memberships WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreMembership membership = new StoreMembership(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return membership;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Upserts by id into aux.points; the whole data dictionary is stored as JSON in attr, and
     * failures are swallowed.
     */
    public void setPoints(StorePoints points) {
        try {
            String query = "INSERT OR REPLACE INTO aux.points (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(points.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(points.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Aux row first, then main; the first row wins. Null on a missing id or any exception.
     */
    public StorePoints getPointsForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.points WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM points WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StorePoints points = new StorePoints(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return points;
        } catch (Exception e) {
            return null;
        }
    }

    public void setEvent(StoreEvent event) {
        try {
            String query = "INSERT OR REPLACE INTO aux.events (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(event.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(event.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Aux row first, then main; the first row wins. Null on a missing id or any exception.
     */
    public StoreEvent getEventForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.events WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM events WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreEvent event = new StoreEvent(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return event;
        } catch (Exception e) {
            return null;
        }
    }

    public void setApp(StoreApp app) {
        try {
            String query = "INSERT OR REPLACE INTO aux.apps (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(app.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(app.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Aux row first, then main; the first row wins. Null on a missing id or any exception.
     */
    public StoreApp getAppForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.apps WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM apps WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreApp app = new StoreApp(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return app;
        } catch (Exception e) {
            return null;
        }
    }

    public void setAd(StoreAd ad) {
        try {
            String query = "INSERT OR REPLACE INTO aux.ads (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(ad.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(ad.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Aux row first, then main; the first row wins. Null on a missing id or any exception.
     */
    public StoreAd getAdForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.ads WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM ads WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreAd ad = new StoreAd(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return ad;
        } catch (Exception e) {
            return null;
        }
    }

    public void setNotification(StoreNotification notification) {
        try {
            String query = "INSERT OR REPLACE INTO aux.notifications (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(notification.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(notification.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public StoreNotification getNotificationForIdentifier(String identifier) {
        try {
            // Reads only the main notifications table, although setNotification writes to
            // aux.notifications.
            String query = "SELECT attr FROM notifications WHERE id = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreNotification notification = new StoreNotification(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return notification;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier) {
        try {
            // Categories come only from the main schema; the subcatalog column is passed on as the
            // unit's product identifiers string.
            String query = "SELECT subcatalog, attr FROM categories WHERE id = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            String productIdentifiers = cursor.getString(0);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit unit = new DisplayUnit(identifier, "category", productIdentifiers, attributes);

            cursor.close();

            return unit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
        try {
            // Emulates a full outer join between the main and aux panes tables. The first branch
            // gives main rows with the aux attr as attr2, or NULL when aux has none. The second
            // branch adds rows that exist only in aux, with attr1 NULL. The panes column comes
            // from the main row when one exists, otherwise from aux.
            String query = "SELECT panes, attr1, attr2 FROM ( " +
                    "SELECT a.panes AS panes, attr1, attr2 FROM ( " +
                    "SELECT id, panes, attr AS attr1 FROM panes WHERE id = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, panes, attr AS attr2 FROM aux.panes WHERE id = ? " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.panes AS panes, attr1, attr2 FROM ( " +
                    "SELECT id, panes, attr AS attr2 FROM aux.panes WHERE id = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, panes, attr AS attr1 FROM panes WHERE id = ? " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            // No row in either branch means the id is in neither panes table.
            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            String panesJSON = cursor.getString(0);
            HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> attributes = new HashMap<>();

            // attributes2 (aux) is applied after attributes1 (main), so aux keys override main
            // keys of the same name. For example, main {"title":"A","x":1} plus aux {"title":"B"}
            // gives {"title":"B","x":1}.
            attributes.putAll(attributes1);
            attributes.putAll(attributes2);

            DisplayUnit unit = new DisplayUnit(identifier, "panes", panesJSON, attributes);

            cursor.close();

            return unit;
        } catch (Exception e) {
            return null;
        }
    }
}
