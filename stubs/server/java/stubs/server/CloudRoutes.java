// Part of the server stand-in (see StubServer): the cloud sign-in service, /cloud/v<n>/..., as
// CloudAgent sends and parses it. A plain sign-in stand-in: it keeps, in memory, the accounts it
// registers (password as sent at registration; a login password matches it as sent or as its MD5),
// their sessions, devices (at most MAX_DEVICES), items, marks, reading steps, locations, reviews,
// purchases, user data, profile image and support inquiries. Sends no mail; an account is active
// once registered. Paths under <uid>/ need the Session-Key of that user. The items of every product
// the account owns (registered here, or granted by the payment routes) join its item list, with
// the end (expired_at) of the purchase that brought them.
package stubs.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StubServer.HttpError;
import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

final class CloudRoutes {
    static final int MAX_DEVICES = 5;
    static final long SESSION_SECONDS = 30L * 24 * 3600;

    static final class Account implements java.io.Serializable {
        final String userId;
        final String channel;
        final String login;
        String password;
        String email;
        String name;
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
        int deviceListVersion;
        final Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        /** Starts at 1: a client that holds no list yet asks with version 0. */
        int itemListVersion = 1;
        final Map<String, Map<String, Object>> marks = new HashMap<>();
        final Map<String, Map<String, Object>> steps = new HashMap<>();
        final Map<String, Map<String, Object>> locations = new HashMap<>();
        final Map<String, Map<String, Object>> reviews = new HashMap<>();
        final Map<String, Map<String, Object>> purchases = new LinkedHashMap<>();
        final Map<String, Object> data = new HashMap<>();
        final Set<String> apps = new LinkedHashSet<>();
        final List<Map<String, Object>> inquiries = new ArrayList<>();
        byte[] profileImage;

        Account(String userId, String channel, String login) {
            this.userId = userId;
            this.channel = channel;
            this.login = login;
        }
    }

    private final StubServer mServer;
    private final Map<String, Account> mAccountsByLogin = new HashMap<>();
    private final Map<String, Account> mAccountsById = new HashMap<>();
    /** Session key to {account, expiry in seconds}. */
    private final Map<String, Object[]> mSessions = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    CloudRoutes(StubServer server) {
        mServer = server;
    }

    /** The signed-in account of a Session-Key header, or null. */
    synchronized Account accountForSession(String sessionKey) {
        Object[] session = (sessionKey != null) ? mSessions.get(sessionKey) : null;
        if (session == null || (Long) session[1] < now()) {
            return null;
        }
        return (Account) session[0];
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    synchronized Response handle(Request req, List<String> p) throws Exception {
        String first = p.get(0);
        if (p.size() == 1 && first.equals("register")) {
            return register(req);
        }
        if (p.size() == 1 && first.equals("login")) {
            return login(req);
        }
        if (p.size() == 2 && first.equals("verify") && p.get(1).equals("user")) {
            return verify(req);
        }
        if (p.size() == 2 && first.equals("password") && p.get(1).equals("reset")) {
            return resetPassword(req);
        }
        Account user = accountForSession(req.header("Session-Key"));
        if (user == null || !user.userId.equals(first)) {
            throw new HttpError(401, "sign in as " + first + " first");
        }
        if (req.string("app_id") != null) {
            user.apps.add(req.string("app_id"));
        }
        String what = (p.size() > 1) ? p.get(1) : "";
        String id = (p.size() > 2) ? p.get(2) : null;
        switch (what + ":" + req.method) {
            case "activate:POST":
                return Response.json(Map.of("user_id", user.userId, "activated", "yes"));
            case "devices:GET":
                return (id == null) ? deviceList(user) : device(user, id);
            case "devices:PUT":
                return registerDevice(req, user, id);
            case "devices:DELETE":
                return unregisterDevice(user, id);
            case "apps:GET":
                return Response.json(new ArrayList<>(user.apps));
            case "items:GET":
                return itemList(req, user);
            case "items:POST":
                return recordAction(req, user, id);
            case "purchases:PUT":
                return registerPurchases(req, user);
            case "purchases:POST":
                return purchaseForItem(req, user);
            case "location:GET":
            case "location:PUT":
                return location(req, user, String.join("/", p.subList(2, p.size())));
            case "reviews:GET":
                return stored(user.reviews, id, "review");
            case "reviews:PUT":
                return save(user.reviews, id, Map.of("review", String.valueOf(req.params.get("review"))));
            case "marks:GET":
            case "marks:PUT":
                return versioned(req, user.marks, id, "marks", "mark_list_version");
            case "steps:GET":
            case "steps:PUT":
                return versioned(req, user.steps, id, "steps", "step_list_version");
            case "info:GET":
                return info(user);
            case "info:POST":
                return saveInfo(req, user);
            case "profile:POST":
                return saveProfileImage(req, user);
            case "data:GET":
                return userData(user, id);
            case "data:PUT":
                return saveUserData(req, user, id);
            case "cs:PUT":
                return inquiry(req, user, id);
            default:
                throw new HttpError(404, "no such cloud path");
        }
    }

    /** The identity a channel's credentials name: the email, else an id the channel gave. */
    private static String loginOf(Request req) {
        for (String key : new String[] { "email", "user_id", "id", "external_id" }) {
            String value = req.string(key);
            if (value != null && !value.isEmpty()) {
                return req.string("channel") + ":" + value.toLowerCase();
            }
        }
        return null;
    }

    private static boolean passwordMatches(Account account, String password) {
        return account.password == null || (password != null && (password.equals(account.password) || md5(password).equals(account.password)));
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Response register(Request req) throws HttpError {
        String login = loginOf(req);
        if (login == null) {
            throw new HttpError(400, "no email or id");
        }
        if ("jalsavo".equals(req.string("channel")) && req.string("password") == null) {
            throw new HttpError(400, "no password");
        }
        if (mAccountsByLogin.containsKey(login)) {
            throw new HttpError(409, "already registered");
        }
        String userId = String.format("U%06d", mAccountsById.size() + 1);
        Account account = new Account(userId, req.string("channel"), login);
        account.password = req.string("password");
        account.email = req.string("email");
        account.name = (req.string("name") != null) ? req.string("name") : (account.email != null ? account.email.split("@")[0] : userId);
        mAccountsByLogin.put(login, account);
        mAccountsById.put(userId, account);
        return Response.json(Map.of("user_id", userId, "email", String.valueOf(account.email), "name", account.name));
    }

    private Account checkCredentials(Request req) throws HttpError {
        String login = loginOf(req);
        Account account = (login != null) ? mAccountsByLogin.get(login) : null;
        if (account == null) {
            throw new HttpError(404, "no such account");
        }
        if (!passwordMatches(account, req.string("password"))) {
            throw new HttpError(403, "wrong password");
        }
        return account;
    }

    private Response login(Request req) throws HttpError {
        Account account = checkCredentials(req);
        String sessionKey = new BigInteger(128, mRandom).toString(16);
        long expires = now() + SESSION_SECONDS;
        mSessions.put(sessionKey, new Object[] { account, expires });
        String device = req.header("Device-Identifier");
        Map<String, Object> registered = (device != null) ? account.devices.get(device) : null;
        if (registered != null) {
            registered.put("login_at", now());
        }
        if (req.string("app_id") != null) {
            account.apps.add(req.string("app_id"));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("user_id", account.userId);
        answer.put("session_key", sessionKey);
        answer.put("name", account.name);
        answer.put("email", account.email);
        answer.put("session_expired", expires);
        answer.put("activated", "yes");
        answer.put("device_status", (registered != null) ? "normal" : "unregistered");
        answer.put("email_status", (account.email != null) ? "verified" : "none");
        answer.put("channel_data", Map.of());
        answer.put("linked", List.of(Map.of("channel", String.valueOf(account.channel), "user_id", account.userId)));
        return Response.json(answer);
    }

    private Response verify(Request req) throws HttpError {
        Account account = checkCredentials(req);
        return Response.json(Map.of("user_id", account.userId, "verified", "yes"));
    }

    private Response resetPassword(Request req) throws HttpError {
        String email = req.string("email");
        Account account = (email != null) ? mAccountsByLogin.get(req.string("channel") + ":" + email.toLowerCase()) : null;
        if (account == null) {
            throw new HttpError(404, "no account for " + email);
        }
        return Response.json(Map.of("email", email, "reset_requested_at", now()));
    }

    private static Map<String, Object> deviceDict(String id, Map<String, Object> device) {
        Map<String, Object> dict = new LinkedHashMap<>(device);
        dict.put("device_id", id);
        return dict;
    }

    private Response deviceList(Account user) {
        List<Object> devices = new ArrayList<>();
        user.devices.forEach((id, device) -> devices.add(deviceDict(id, device)));
        return Response.json(Map.of("devices", devices, "device_list_version", user.deviceListVersion));
    }

    private Response device(Account user, String id) throws HttpError {
        Map<String, Object> device = user.devices.get(id);
        if (device == null) {
            throw new HttpError(404, "device not registered");
        }
        return Response.json(deviceDict(id, device));
    }

    private Response registerDevice(Request req, Account user, String id) throws HttpError {
        Map<String, Object> device = user.devices.get(id);
        if (device == null) {
            if (user.devices.size() >= MAX_DEVICES) {
                throw new HttpError(403, "too many devices");
            }
            device = new LinkedHashMap<>();
            device.put("status", "normal");
            device.put("login_at", now());
            user.devices.put(id, device);
        }
        device.put("device_name", String.valueOf(req.params.get("device_name")));
        device.put("device_type", String.valueOf(req.header("Device-Type")));
        device.put("os_version", String.valueOf(req.header("OS-Version")));
        device.put("updated_at", now());
        user.deviceListVersion++;
        return Response.json(deviceDict(id, device));
    }

    private Response unregisterDevice(Account user, String id) throws HttpError {
        if (user.devices.remove(id) == null) {
            throw new HttpError(404, "device not registered");
        }
        user.deviceListVersion++;
        return Response.json(Map.of("device_id", id, "status", "unregistered"));
    }

    /** GET <uid>/items: 304 when the client's item_list_version is current (unless "refresh"). */
    private Response itemList(Request req, Account user) throws HttpError {
        String filter = req.string("filter");
        if (filter == null && req.string("refresh") == null && req.number("item_list_version", -1) == user.itemListVersion) {
            throw new HttpError(304, "item list not modified");
        }
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : user.items.entrySet()) {
            if (filter == null || filter.equals(e.getValue().get("app_id")) || e.getKey().contains(filter)) {
                Map<String, Object> item = new LinkedHashMap<>(e.getValue());
                item.put("item_id", e.getKey());
                items.add(item);
            }
        }
        return Response.json(Map.of("items", items, "item_list_version", user.itemListVersion));
    }

    /** POST <uid>/items/<id> with an action: "download" adds the item to the list, "delete" drops it. */
    private Response recordAction(Request req, Account user, String itemId) throws HttpError {
        String action = String.valueOf(req.params.get("action"));
        Map<String, Object> catalogItem = mServer.catalogs.entity("items", itemId);
        if (catalogItem == null) {
            throw new HttpError(404, "no item " + itemId);
        }
        if (action.equals("delete") || action.equals("remove")) {
            if (user.items.remove(itemId) != null) {
                user.itemListVersion++;
            }
        } else if (!user.items.containsKey(itemId)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("title", String.valueOf(catalogItem.get("title")));
            mServer.catalogs.productsContaining(itemId).keySet().stream().findFirst().ifPresent(product -> item.put("product_id", product));
            if (req.string("app_id") != null) {
                item.put("app_id", req.string("app_id"));
            }
            user.items.put(itemId, item);
            user.itemListVersion++;
        }
        return Response.json(Map.of("item_id", itemId, "action", action, "item_list_version", user.itemListVersion));
    }

    /**
     * The product's items join the account's item list with the end of the purchase that brings them
     * (expiredAt in seconds, 0 for none); an item held already keeps the later end, and none outlasts
     * any. A new version when an item joins or its end changes.
     */
    synchronized void addItemsOfProduct(Account user, String productId, long expiredAt) {
        Map<String, Object> product = mServer.catalogs.entity("products", productId);
        Set<Object> itemIds = new LinkedHashSet<>((product != null && product.get("items") instanceof List) ? (List<?>) product.get("items") : List.of());
        if (product != null && product.get("main-item") != null) {
            itemIds.add(product.get("main-item"));
        }
        for (Object itemId : itemIds) {
            Map<String, Object> catalogItem = mServer.catalogs.entity("items", String.valueOf(itemId));
            Map<String, Object> held = user.items.get(String.valueOf(itemId));
            long end = Catalogs.price(held, "expired_at", 0);
            if (catalogItem != null && (held == null || end != 0 && (expiredAt == 0 || expiredAt > end))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("title", String.valueOf(catalogItem.get("title")));
                item.put("product_id", productId);
                if (expiredAt != 0) {
                    item.put("expired_at", expiredAt);
                }
                user.items.put(String.valueOf(itemId), item);
                user.itemListVersion++;
            }
        }
    }

    /** The accounts and sessions, for the server's state file. */
    synchronized Object[] state() {
        return new Object[] { new HashMap<>(mAccountsByLogin), new HashMap<>(mAccountsById), new HashMap<>(mSessions) };
    }

    @SuppressWarnings("unchecked")
    synchronized void restore(Object[] state) {
        mAccountsByLogin.putAll((Map<String, Account>) state[0]);
        mAccountsById.putAll((Map<String, Account>) state[1]);
        mSessions.putAll((Map<String, Object[]>) state[2]);
    }

    /** PUT <uid>/purchases: keeps each purchase; a product no catalog sells comes back under "errors". */
    @SuppressWarnings("unchecked")
    private Response registerPurchases(Request req, Account user) {
        Map<String, Object> errors = new LinkedHashMap<>();
        int saved = 0;
        for (Object entry : req.list("purchases")) {
            Map<String, Object> purchase = (entry instanceof Map) ? (Map<String, Object>) entry : Map.of();
            String productId = String.valueOf(purchase.get("product_id"));
            if (mServer.catalogs.entity("products", productId) == null) {
                errors.put(productId, 404);
            } else if (!(purchase.get("purchase_info") instanceof Map) || ((Map<String, Object>) purchase.get("purchase_info")).get("receipt") == null) {
                errors.put(productId, 400);
            } else {
                user.purchases.put(productId, (Map<String, Object>) purchase.get("purchase_info"));
                addItemsOfProduct(user, productId, Catalogs.price((Map<String, Object>) purchase.get("purchase_info"), "expired_at", 0));
                saved++;
            }
        }
        return Response.json(Map.of("errors", errors, "saved", saved));
    }

    /** POST <uid>/purchases: the kept purchase of the product, or of one that sells the item. */
    private Response purchaseForItem(Request req, Account user) throws HttpError {
        List<String> candidates = new ArrayList<>();
        if (req.string("from_product_id") != null) {
            candidates.add(req.string("from_product_id"));
        }
        if (req.string("from_item_id") != null) {
            candidates.addAll(mServer.catalogs.productsContaining(req.string("from_item_id")).keySet());
        }
        for (String productId : candidates) {
            Map<String, Object> info = user.purchases.get(productId);
            if (info != null) {
                return Response.json(Map.of("product_id", productId, "purchase_info", info));
            }
        }
        throw new HttpError(404, "no purchase for the item");
    }

    private Response location(Request req, Account user, String key) throws HttpError {
        if (req.method.equals("PUT")) {
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("location", req.number("location", 0));
            location.put("volume", req.number("volume", 0));
            location.put("updated_at", now());
            user.locations.put(key, location);
            return Response.json(location);
        }
        return stored(user.locations, key, "location");
    }

    private static Response stored(Map<String, Map<String, Object>> store, String key, String what) throws HttpError {
        Map<String, Object> value = store.get(key);
        if (value == null) {
            throw new HttpError(404, "no " + what + " saved");
        }
        return Response.json(value);
    }

    private static Response save(Map<String, Map<String, Object>> store, String key, Map<String, Object> value) {
        Map<String, Object> saved = new LinkedHashMap<>(value);
        saved.put("updated_at", now());
        store.put(key, saved);
        return Response.json(saved);
    }

    /** Marks and steps: PUT keeps the list and raises the version past both sides; GET returns them. */
    private static Response versioned(Request req, Map<String, Map<String, Object>> store, String itemId, String listKey, String versionKey) {
        Map<String, Object> saved = store.get(itemId);
        long version = (saved != null) ? ((Number) saved.get(versionKey)).longValue() : 0;
        if (req.method.equals("PUT")) {
            saved = new LinkedHashMap<>();
            saved.put(listKey, req.list(listKey));
            saved.put(versionKey, Math.max(version, req.number(versionKey, 0)) + 1);
            store.put(itemId, saved);
            return Response.json(Map.of(versionKey, saved.get(versionKey)));
        }
        return Response.json((saved != null) ? saved : Map.of(listKey, List.of(), versionKey, 0));
    }

    private static Response info(Account user) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("user_id", user.userId);
        info.put("name", user.name);
        info.put("email", user.email);
        return Response.json(info);
    }

    private Response saveInfo(Request req, Account user) throws HttpError {
        String email = req.string("email");
        if (email != null && !email.equalsIgnoreCase(String.valueOf(user.email))) {
            Account other = mAccountsByLogin.get(user.channel + ":" + email.toLowerCase());
            if (other != null && other != user) {
                throw new HttpError(409, "email in use");
            }
            // The new address takes the old one's place as the account's login.
            if (mAccountsByLogin.remove(user.channel + ":" + String.valueOf(user.email).toLowerCase(), user)) {
                mAccountsByLogin.put(user.channel + ":" + email.toLowerCase(), user);
            }
            user.email = email;
        }
        if (req.string("name") != null) {
            user.name = req.string("name");
        }
        return info(user);
    }

    private Response saveProfileImage(Request req, Account user) throws HttpError {
        byte[] image = req.part("file");
        if (image == null || image.length == 0) {
            throw new HttpError(400, "no image part");
        }
        user.profileImage = image;
        return Response.json(Map.of("profile", "assets/img/profile/" + user.userId, "size", image.length));
    }

    /** GET /assets/img/profile/<uid> (outside the versioned path): the saved image. */
    synchronized Response profileImage(String userId) throws HttpError {
        Account account = mAccountsById.get(userId);
        if (account == null || account.profileImage == null) {
            throw new HttpError(404, "no profile image");
        }
        return Response.file(account.profileImage, 0, "image/jpeg");
    }

    private static Response userData(Account user, String id) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("identifier", id);
        answer.put("data", user.data.get(id));
        return Response.json(answer);
    }

    private static Response saveUserData(Request req, Account user, String id) {
        if (req.map("data") != null) {
            user.data.put(id, req.map("data"));
        } else {
            user.data.remove(id);
        }
        return userData(user, id);
    }

    /** PUT <uid>/cs/new: a support inquiry needs its text ("requests"). */
    private static Response inquiry(Request req, Account user, String id) throws HttpError {
        String text = req.string("requests");
        if (!"new".equals(id) || text == null || text.trim().isEmpty()) {
            throw new HttpError(400, "no inquiry text");
        }
        Map<String, Object> inquiry = new LinkedHashMap<>();
        inquiry.put("inquiry_id", String.format("CS-%s-%d", user.userId, user.inquiries.size() + 1));
        inquiry.put("email", req.params.get("email"));
        inquiry.put("tel", req.params.get("tel"));
        inquiry.put("requests", text);
        inquiry.put("created_at", now());
        user.inquiries.add(inquiry);
        return Response.json(inquiry);
    }
}
