// Part of the server stand-in (see StubServer): reads what the stand-in serves from. Catalogs are
// <data>/catalogs/<Name>/catalog.bon (server-side copies) and <assets>/catalogs/<Name>/catalog.bon
// (the ones the app ships), JSON with string leaves, each with its catalog.sqlite when there is one
// (read with sqlite-jdbc, read-only, the tables CatalogDAO reads); entities (items, products, series,
// memberships, points, events, apps, ads, notifications) and lists (showcases, collections, panes,
// banners) are looked up in them and in <data>/store.json (entities only the server holds). Books
// and articles are folders under <data>/books and <assets>/books, sent zipped.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Catalogs {
    final File dataDir;
    final File assetsDir;
    private final Map<File, Object[]> mCache = new HashMap<>();

    Catalogs(File dataDir, File assetsDir) {
        this.dataDir = dataDir;
        this.assetsDir = assetsDir;
    }

    /** Catalog folders, the server's own copies first; a name found twice keeps the first. */
    List<File> catalogDirs() {
        Map<String, File> dirs = new LinkedHashMap<>();
        for (File root : new File[] { new File(dataDir, "catalogs"), new File(assetsDir, "catalogs") }) {
            File[] children = root.listFiles(File::isDirectory);
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    dirs.putIfAbsent(child.getName(), child);
                }
            }
        }
        return new ArrayList<>(dirs.values());
    }

    File catalogDir(String name) {
        for (File dir : catalogDirs()) {
            if (dir.getName().equals(name)) {
                return dir;
            }
        }
        return null;
    }

    /** A catalog identifier ("<app id>.<name>" or "<name>") names the catalog by its last part. */
    static String nameForIdentifier(String identifier) {
        int dot = identifier.lastIndexOf('.');
        return (dot >= 0) ? identifier.substring(dot + 1) : identifier;
    }

    /** The entity of the given kind ("items", "products", ...) and id, or null. */
    Map<String, Object> entity(String kind, String id) {
        Map<String, Object> found = map(map(readJson(new File(dataDir, "store.json")), kind), id);
        for (File dir : catalogDirs()) {
            found = (found != null) ? found : map(map(readJson(new File(dir, "catalog.bon")), kind), id);
            found = (found != null) ? found : sqlEntity(new File(dir, "catalog.sqlite"), kind, id);
        }
        return found;
    }

    /** Products that sell the item, by id. */
    Map<String, Map<String, Object>> productsContaining(String itemId) {
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        for (File dir : catalogDirs()) {
            Map<String, Object> products = map(readJson(new File(dir, "catalog.bon")), "products");
            for (String id : (products != null) ? products.keySet() : List.<String>of()) {
                Map<String, Object> product = map(products, id);
                Object items = (product != null) ? product.get("items") : null;
                if ((items instanceof List && ((List<?>) items).contains(itemId)) || (product != null && itemId.equals(product.get("main-item")))) {
                    found.putIfAbsent(id, product);
                }
            }
            for (Map<String, Object> row : query(new File(dir, "catalog.sqlite"), "SELECT product FROM product_to_item WHERE item = ?", itemId)) {
                String id = String.valueOf(row.get("product"));
                found.putIfAbsent(id, entity("products", id));
            }
        }
        return found;
    }

    /** The catalog's entries of a showcase, collection, panes or banner list, of the category if one is asked. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String catalogName, String kind, String name, String category) {
        List<Map<String, Object>> entries = new ArrayList<>();
        File dir = catalogDir(catalogName);
        if (dir == null) {
            return entries;
        }
        Map<String, Object> catalog = readJson(new File(dir, "catalog.bon"));
        Object list = (map(catalog, kind) != null) ? map(catalog, kind).get(name) : null;
        if (list == null && kind.equals("showcases") && name.equals("__DEFAULT__") && catalog != null) {
            list = catalog.get("showcase");
        }
        for (Object entry : (list instanceof List) ? (List<Object>) list : List.of()) {
            Object categories = (entry instanceof Map) ? ((Map<String, Object>) entry).get("categories") : null;
            if (entry instanceof Map && (category == null || (categories instanceof List && ((List<Object>) categories).contains(category)))) {
                entries.add((Map<String, Object>) entry);
            }
        }
        String[] table = SQL_LISTS.get(kind); // table, list column, category table
        if (table != null) {
            String sql = "SELECT * FROM " + table[0] + " WHERE " + table[1] + " = ?"
                    + ((category != null) ? " AND id IN (SELECT id FROM " + table[2] + " WHERE " + table[1] + " = ? AND category = ?)" : "")
                    + " ORDER BY rowid";
            File db = new File(dir, "catalog.sqlite");
            for (Map<String, Object> row : (category != null) ? query(db, sql, name, name, category) : query(db, sql, name)) {
                Map<String, Object> entry = attr(row);
                for (String column : new String[] { "id", "item", "series", "title", "author" }) {
                    if (row.get(column) != null && !"".equals(row.get(column))) {
                        entry.putIfAbsent(column, row.get(column));
                    }
                }
                entries.add(entry);
            }
        }
        return entries;
    }

    /** The names of a catalog's lists of one kind, in catalog.bon and catalog.sqlite. */
    List<String> listNames(String catalogName, String kind) {
        List<String> names = new ArrayList<>();
        File dir = catalogDir(catalogName);
        Map<String, Object> lists = (dir != null) ? map(readJson(new File(dir, "catalog.bon")), kind) : null;
        if (lists != null) {
            names.addAll(lists.keySet());
        }
        String[] table = SQL_LISTS.get(kind);
        if (dir != null && table != null) {
            for (Map<String, Object> row : query(new File(dir, "catalog.sqlite"), "SELECT DISTINCT " + table[1] + " AS name FROM " + table[0])) {
                if (!names.contains(String.valueOf(row.get("name")))) {
                    names.add(String.valueOf(row.get("name")));
                }
            }
        }
        return names;
    }

    private static final Map<String, String[]> SQL_LISTS = Map.of(
            "showcases", new String[] { "showcases", "showcase", "showcase_to_category" },
            "collections", new String[] { "collections", "collection", "collection_to_category" },
            "panes", new String[] { "panes", "panes", "panes_to_category" },
            "banners", new String[] { "banners", "banner", "banner_to_category" });
    private static final List<String> SQL_ENTITIES = List.of("items", "products", "series", "memberships", "points", "events", "apps", "ads", "notifications");

    /** An entity row of a catalog database (attr JSON), with the joins the store answers carry. */
    private Map<String, Object> sqlEntity(File db, String kind, String id) {
        if (!SQL_ENTITIES.contains(kind)) {
            return null;
        }
        List<Map<String, Object>> rows = query(db, "SELECT * FROM " + kind + " WHERE id = ?", id);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> entity = attr(rows.get(0));
        if (kind.equals("products")) {
            entity.putIfAbsent("free-of-charge", Integer.valueOf(1).equals(rows.get(0).get("free_of_charge")) ? "yes" : "no");
            entity.putIfAbsent("items", column(query(db, "SELECT item FROM product_to_item WHERE product = ? ORDER BY rowid", id), "item"));
            List<Object> stores = column(query(db, "SELECT store FROM product_to_store WHERE product = ? ORDER BY rowid", id), "store");
            if (!stores.isEmpty()) {
                entity.putIfAbsent("stores", stores);
            }
        } else if (kind.equals("items")) {
            List<Object> series = column(query(db, "SELECT series FROM item_to_series WHERE item = ? ORDER BY rowid", id), "series");
            if (!series.isEmpty()) {
                entity.putIfAbsent("series", series);
            }
        }
        return entity;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> attr(Map<String, Object> row) {
        try {
            Object attr = (row.get("attr") != null) ? StubServer.JSON.readValue(String.valueOf(row.get("attr")), Object.class) : null;
            return (attr instanceof Map) ? new LinkedHashMap<>((Map<String, Object>) attr) : new LinkedHashMap<>();
        } catch (IOException e) {
            return new LinkedHashMap<>();
        }
    }

    private static List<Object> column(List<Map<String, Object>> rows, String name) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(row.get(name)));
        return values;
    }

    /** Rows of a read-only query on a catalog database (sqlite-jdbc); none when the file or table is missing. */
    static List<Map<String, Object>> query(File db, String sql, String... args) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (!db.isFile()) {
            return rows;
        }
        Properties readOnly = new Properties();
        readOnly.setProperty("open_mode", "1");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getPath(), readOnly);
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setString(i + 1, args[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), result.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            if (String.valueOf(e.getMessage()).startsWith("No suitable driver")) {
                throw new IllegalStateException("sqlite-jdbc (org.xerial:sqlite-jdbc) is not on the class path", e);
            }
            // A catalog database without this table answers nothing.
        }
        return rows;
    }

    static boolean yes(Map<String, Object> dict, String key) {
        Object value = (dict != null) ? dict.get(key) : null;
        return value != null && (value.equals(Boolean.TRUE) || "yes".equalsIgnoreCase(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    /** The digits of a price such as "1,200" or 1200, or the fallback. */
    static long price(Map<String, Object> dict, String key, long fallback) {
        Object value = (dict != null) ? dict.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String digits = (value != null) ? String.valueOf(value).replaceAll("[^0-9]", "") : "";
        return digits.isEmpty() ? fallback : Long.parseLong(digits);
    }

    File bookDir(String id) {
        for (File root : new File[] { new File(dataDir, "books"), new File(assetsDir, "books") }) {
            File dir = new File(root, id);
            if (!id.contains("..") && !id.contains("/") && new File(dir, "book.bon").isFile()) {
                return dir;
            }
        }
        return null;
    }

    /** Book folders whose book.bon says it is an article (type or content-type "article"). */
    List<String> articleIds() {
        List<String> ids = new ArrayList<>();
        for (File root : new File[] { new File(dataDir, "books"), new File(assetsDir, "books") }) {
            File[] children = root.listFiles(File::isDirectory);
            if (children == null) {
                continue;
            }
            Arrays.sort(children);
            for (File child : children) {
                Map<String, Object> info = readJson(new File(child, "book.bon"));
                if (info != null && !ids.contains(child.getName())
                        && ("article".equals(info.get("type")) || "article".equals(info.get("content-type")))) {
                    ids.add(child.getName());
                }
            }
        }
        return ids;
    }

    /** A file with the given name in the catalogs' Images folders or a book folder, or null. */
    File findImage(String name, String catalogName) {
        if (name == null || name.contains("..") || name.startsWith("/")) {
            return null;
        }
        List<File> dirs = new ArrayList<>();
        if (catalogName != null && catalogDir(catalogName) != null) {
            dirs.add(new File(catalogDir(catalogName), "Images"));
        }
        dirs.add(new File(dataDir, "images"));
        for (File dir : catalogDirs()) {
            dirs.add(new File(dir, "Images"));
        }
        for (File dir : dirs) {
            File file = new File(dir, name);
            if (file.isFile()) {
                return file;
            }
            // The image registry names variants "<base>@<device letters>.<ext>".
            int dot = name.lastIndexOf('.');
            String base = (dot > 0) ? name.substring(0, dot) : name;
            String ext = (dot > 0) ? name.substring(dot) : "";
            File[] variants = dir.listFiles((d, n) -> n.startsWith(base + "@") && n.endsWith(ext));
            if (variants != null && variants.length > 0) {
                Arrays.sort(variants);
                return variants[0];
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> dict, String key) {
        Object value = (dict != null && key != null) ? dict.get(key) : null;
        return (value instanceof Map) ? (Map<String, Object>) value : null;
    }

    /** Parsed JSON object of a file, re-read when the file changes; null if missing or no object. */
    @SuppressWarnings("unchecked")
    Map<String, Object> readJson(File file) {
        synchronized (mCache) {
            if (!file.isFile()) {
                return null;
            }
            Object[] cached = mCache.get(file);
            if (cached != null && (Long) cached[0] == file.lastModified() && (Long) cached[1] == file.length()) {
                return (Map<String, Object>) cached[2];
            }
            Map<String, Object> value = null;
            try {
                Object parsed = StubServer.JSON.readValue(file, Object.class);
                value = (parsed instanceof Map) ? (Map<String, Object>) parsed : null;
            } catch (IOException ignored) {
            }
            mCache.put(file, new Object[] { file.lastModified(), file.length(), value });
            return value;
        }
    }

    /** The folder's files as a zip, with paths relative to the folder. */
    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                addToZip(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    static String contentType(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".png") ? "image/png" : (name.endsWith(".jpg") || name.endsWith(".jpeg")) ? "image/jpeg"
                : name.endsWith(".gif") ? "image/gif" : "application/octet-stream";
    }

    /** A plain placeholder image: one solid colour, picked from the id, as a PNG. */
    static byte[] placeholderPng(String id, int width, int height) throws IOException {
        int hash = id.hashCode();
        byte r = (byte) (0x40 + ((hash >> 16) & 0x7f)), g = (byte) (0x40 + ((hash >> 8) & 0x7f)), b = (byte) (0x40 + (hash & 0x7f));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(9))) {
            out.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        pngChunk(png, "IDAT", deflated.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
