// Part of the server stand-in (see StubServer): the store service, /store/v<n>/..., as StoreAgent
// sends and parses it. Lists and entities come from the catalogs (Catalogs); a catalog update is its
// folder zipped; a book download is the book's folder zipped, sent only for an item that is free of
// charge or that the payment stand-in granted to the caller.
package stubs.server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubs.server.StubServer.HttpError;
import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

final class StoreRoutes {
    private final StubServer mServer;
    private final Catalogs mCatalogs;
    /** Push tokens by device. */
    private final Map<String, Set<String>> mDeviceTokens = new HashMap<>();
    /** Events submitted, by "<user or device>/<event>". */
    private final Map<String, Long> mSubmissions = new HashMap<>();

    StoreRoutes(StubServer server) {
        mServer = server;
        mCatalogs = server.catalogs;
    }

    Response handle(Request req, List<String> p) throws Exception {
        String what = p.get(0);
        int n = p.size();
        switch (what) {
            case "catalogs":
                if (n == 2) {
                    return catalogUpdate(req, p.get(1));
                }
                if (n == 3) {
                    return displayUnit(p.get(1), p.get(2));
                }
                break;
            case "showcases":
            case "collections":
                if (n == 3) {
                    return showcase(req, what, p.get(1), p.get(2));
                }
                break;
            case "panes":
            case "banners":
                if (n == 3) {
                    return panes(req, what, p.get(1), p.get(2));
                }
                break;
            case "items":
                if (n == 1 && req.map("query") != null) {
                    return itemsOfProduct(req.map("query"));
                }
                if (n == 3 && p.get(2).equals("download")) {
                    return download(req, p.get(1));
                }
                return entities(req, what, p);
            case "products":
            case "series":
            case "memberships":
            case "points":
            case "ads":
            case "notifications":
                return entities(req, what, p);
            case "apps":
                if (n == 3 && p.get(2).equals("icon")) {
                    return icon(p.get(1));
                }
                return entities(req, what, p);
            case "events":
                if (req.method.equals("POST") && n == 2) {
                    return eventAction(req, p.get(1));
                }
                return entities(req, what, p);
            case "covers":
                if (n == 2) {
                    return cover(p.get(1));
                }
                break;
            case "images":
                if (n >= 2) {
                    return image(req, String.join("/", p.subList(1, n)));
                }
                break;
            case "tokens":
                if (n == 2) {
                    return token(req, p.get(1));
                }
                break;
            default:
                break;
        }
        throw new HttpError(404, "no such store path");
    }

    /** POST catalogs/<name>.<store>: the catalog folder zipped, from the "offset" on. */
    private Response catalogUpdate(Request req, String nameAndStore) throws Exception {
        int dot = nameAndStore.lastIndexOf('.');
        String name = (dot > 0) ? nameAndStore.substring(0, dot) : nameAndStore;
        File dir = mCatalogs.catalogDir(name);
        if (dir == null || !new File(dir, "catalog.bon").isFile()) {
            throw new HttpError(404, "no catalog " + name);
        }
        return Response.file(Catalogs.zip(dir), req.number("offset", 0), "application/zip");
    }

    /** GET catalogs/<name>.<store>/<id>: the display unit with that id, or the entity so named. */
    private Response displayUnit(String nameAndStore, String id) throws HttpError {
        int dot = nameAndStore.lastIndexOf('.');
        String name = (dot > 0) ? nameAndStore.substring(0, dot) : nameAndStore;
        if (mCatalogs.catalogDir(name) == null) {
            throw new HttpError(404, "no catalog " + name);
        }
        Map<String, Object> unit = null;
        for (String kind : new String[] { "showcases", "collections", "panes", "banners" }) {
            for (String list : mCatalogs.listNames(name, kind)) {
                for (Map<String, Object> entry : mCatalogs.list(name, kind, list, null)) {
                    unit = (unit == null && id.equals(entry.get("id"))) ? entry : unit;
                }
            }
        }
        for (String kind : new String[] { "products", "items", "series" }) {
            unit = (unit != null) ? unit : mCatalogs.entity(kind, id);
        }
        if (unit == null) {
            throw new HttpError(404, "no display unit " + id);
        }
        return Response.json(Map.of("units", Map.of(id, unit)));
    }

    /** GET showcases|collections/<catalog>.google/<name>: one sorted page, answered under "showcases". */
    private Response showcase(Request req, String kind, String catalogAndStore, String name) throws HttpError {
        int dot = catalogAndStore.lastIndexOf('.');
        String catalogId = (dot > 0) ? catalogAndStore.substring(0, dot) : catalogAndStore;
        String catalogName = Catalogs.nameForIdentifier(catalogId);
        if (mCatalogs.catalogDir(catalogName) == null) {
            throw new HttpError(404, "no catalog " + catalogId);
        }
        List<Map<String, Object>> entries = mCatalogs.list(catalogName, kind, name, req.string("category"));
        String sortKey = req.string("sortkey");
        String order = req.string("sortOrder");
        if ("random".equals(order)) {
            Collections.shuffle(entries);
        } else if (sortKey != null) {
            entries.sort((a, b) -> compare(sortValue(a, sortKey), sortValue(b, sortKey)));
            if ("descending".equals(order)) {
                Collections.reverse(entries);
            }
        }
        int from = (int) Math.min(Math.max(req.number("location", 0), 0), entries.size());
        long length = req.number("length", entries.size());
        int to = (int) Math.min(entries.size(), from + Math.max(length, 0));
        return Response.json(Map.of("showcases", Map.of(name, new ArrayList<>(entries.subList(from, to)))));
    }

    /** GET panes|banners/<catalog>/<name>: the whole list, answered under its own kind. */
    private Response panes(Request req, String kind, String catalogId, String name) throws HttpError {
        String catalogName = Catalogs.nameForIdentifier(catalogId);
        if (mCatalogs.catalogDir(catalogName) == null) {
            throw new HttpError(404, "no catalog " + catalogId);
        }
        return Response.json(Map.of(kind, Map.of(name, mCatalogs.list(catalogName, kind, name, req.string("category")))));
    }

    /** The entry's own value for the key, else that of the item, product or series it shows. */
    private Object sortValue(Map<String, Object> entry, String key) {
        if (entry.get(key) != null) {
            return entry.get(key);
        }
        for (String kind : new String[] { "item", "product", "series" }) {
            Object id = entry.get(kind);
            Map<String, Object> entity = (id != null) ? mCatalogs.entity(kind.equals("series") ? "series" : kind + "s", String.valueOf(id)) : null;
            if (entity != null && entity.get(key) != null) {
                return entity.get(key);
            }
        }
        return null;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        }
        String sa = String.valueOf(a), sb = String.valueOf(b);
        if (sa.matches("-?[0-9]+(\\.[0-9]+)?") && sb.matches("-?[0-9]+(\\.[0-9]+)?")) {
            return Double.compare(Double.parseDouble(sa), Double.parseDouble(sb));
        }
        return sa.compareTo(sb);
    }

    /** POST <kind> with the ids under <kind> (a list), or GET <kind>/<id>: {"<kind>": {id: dict}}. */
    private Response entities(Request req, String kind, List<String> p) throws HttpError {
        Map<String, Object> found = new LinkedHashMap<>();
        if (p.size() == 1 && req.method.equals("POST")) {
            for (Object id : req.list(kind)) {
                Map<String, Object> entity = mCatalogs.entity(kind, String.valueOf(id));
                if (entity != null) {
                    found.put(String.valueOf(id), entity);
                }
            }
        } else if (p.size() == 2) {
            Map<String, Object> entity = mCatalogs.entity(kind, p.get(1));
            if (entity == null) {
                throw new HttpError(404, "no " + kind + " " + p.get(1));
            }
            found.put(p.get(1), entity);
        } else {
            throw new HttpError(404, "no such store path");
        }
        return Response.json(Map.of(kind, found));
    }

    /** POST items with {"query": {"product_id"}}: the items the product sells. */
    private Response itemsOfProduct(Map<String, Object> query) throws HttpError {
        Object productId = query.get("product_id");
        Map<String, Object> product = (productId != null) ? mCatalogs.entity("products", String.valueOf(productId)) : null;
        if (product == null) {
            throw new HttpError(404, "no product " + productId);
        }
        Map<String, Object> found = new LinkedHashMap<>();
        Object items = product.get("items");
        for (Object id : (items instanceof List) ? (List<?>) items : Collections.emptyList()) {
            Map<String, Object> item = mCatalogs.entity("items", String.valueOf(id));
            if (item != null) {
                found.put(String.valueOf(id), item);
            }
        }
        return Response.json(Map.of("items", found));
    }

    /** POST items/<id>/download: the book zipped from "offset" on, if the caller may have it. */
    private Response download(Request req, String itemId) throws Exception {
        Map<String, Object> item = mCatalogs.entity("items", itemId);
        if (item == null) {
            throw new HttpError(404, "no item " + itemId);
        }
        CloudRoutes.Account user = mServer.cloud.accountForSession(req.header("Session-Key"));
        Map<String, Map<String, Object>> products = mCatalogs.productsContaining(itemId);
        boolean allowed = Catalogs.yes(item, "free-of-charge");
        Map<String, Object> purchaseInfo = req.map("purchase_info");
        String receipt = (purchaseInfo != null && purchaseInfo.get("receipt") != null) ? String.valueOf(purchaseInfo.get("receipt")) : null;
        for (Map.Entry<String, Map<String, Object>> e : products.entrySet()) {
            allowed |= Catalogs.yes(e.getValue(), "free-of-charge")
                    || mServer.payment.isGranted(user, e.getKey())
                    || mServer.payment.isReceiptFor(receipt, e.getKey());
        }
        if (!allowed) {
            throw new HttpError(403, "item " + itemId + " is not purchased");
        }
        File book = mCatalogs.bookDir(itemId);
        if (book == null) {
            throw new HttpError(404, "no book file for " + itemId);
        }
        return Response.file(Catalogs.zip(book), req.number("offset", 0), "application/zip");
    }

    /** GET apps/<id>/icon: the app's "icon" image, else a plain placeholder. */
    private Response icon(String appId) throws Exception {
        Map<String, Object> app = mCatalogs.entity("apps", appId);
        if (app == null) {
            throw new HttpError(404, "no app " + appId);
        }
        File file = mCatalogs.findImage((String) app.get("icon"), null);
        return (file != null) ? Response.file(Files.readAllBytes(file.toPath()), 0, Catalogs.contentType(file))
                : Response.file(Catalogs.placeholderPng(appId, 64, 64), 0, "image/png");
    }

    /** POST covers/<id>: the "cover" image named by the item, product or series, else a placeholder. */
    private Response cover(String id) throws Exception {
        Map<String, Object> entity = null;
        for (String kind : new String[] { "items", "products", "series" }) {
            entity = (entity != null) ? entity : mCatalogs.entity(kind, id);
        }
        if (entity == null) {
            throw new HttpError(404, "nothing named " + id);
        }
        Object cover = entity.get("cover");
        File file = mCatalogs.findImage((cover != null) ? String.valueOf(cover) : id + "_cover.jpg", null);
        File book = mCatalogs.bookDir(id);
        if (file == null && book != null) {
            File[] covers = book.listFiles((d, name) -> name.startsWith("cover."));
            file = (covers != null && covers.length > 0) ? covers[0] : null;
        }
        return (file != null) ? Response.file(Files.readAllBytes(file.toPath()), 0, Catalogs.contentType(file))
                : Response.file(Catalogs.placeholderPng(id, 120, 160), 0, "image/png");
    }

    /** POST images/<name> with catalog_id: the catalog image of that name (or a device variant of it). */
    private Response image(Request req, String name) throws Exception {
        File file = mCatalogs.findImage(name, req.string("catalog_id"));
        if (file == null) {
            throw new HttpError(404, "no image " + name);
        }
        return Response.file(Files.readAllBytes(file.toPath()), req.number("offset", 0), Catalogs.contentType(file));
    }

    /** POST events/<action> with event_id: "submit" records the caller's entry (once, unless "duplicatable"). */
    private Response eventAction(Request req, String action) throws HttpError {
        String eventId = req.string("event_id");
        Map<String, Object> event = (eventId != null) ? mCatalogs.entity("events", eventId) : null;
        if (event == null) {
            throw new HttpError(404, "no event " + eventId);
        }
        if (!action.equals("submit")) {
            throw new HttpError(404, "no event action " + action);
        }
        CloudRoutes.Account user = mServer.cloud.accountForSession(req.header("Session-Key"));
        if (user == null && "yes".equals(event.get("login-required"))) {
            throw new HttpError(401, "event " + eventId + " needs a signed-in user");
        }
        String who = (user != null) ? user.userId : "device:" + req.header("Device-Identifier");
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (mSubmissions) {
            if (mSubmissions.containsKey(who + "/" + eventId) && !"yes".equals(event.get("duplicatable"))) {
                throw new HttpError(409, "event " + eventId + " already submitted");
            }
            long now = System.currentTimeMillis() / 1000;
            mSubmissions.put(who + "/" + eventId, now);
            answer.put("event_id", eventId);
            answer.put("submitted_at", now);
        }
        // An event that rewards a product hands out a token for the payment service to exchange.
        Object product = event.get("product");
        if (product != null) {
            answer.put("token", mServer.payment.issueToken(eventId, String.valueOf(product), who));
        }
        return Response.json(answer);
    }

    /** POST tokens/register|unregister with the push token, kept per device. */
    private Response token(Request req, String action) throws HttpError {
        String token = req.string("token");
        String device = req.header("Device-Identifier");
        if (token == null || token.isEmpty()) {
            throw new HttpError(400, "no token");
        }
        synchronized (mDeviceTokens) {
            Set<String> tokens = mDeviceTokens.computeIfAbsent(String.valueOf(device), d -> new TreeSet<>());
            if (action.equals("register")) {
                tokens.add(token);
            } else if (action.equals("unregister")) {
                if (!tokens.remove(token)) {
                    throw new HttpError(404, "token not registered");
                }
            } else {
                throw new HttpError(404, "no token action " + action);
            }
            return Response.json(Map.of("token", token, "action", action, "registered", tokens.size()));
        }
    }
}
