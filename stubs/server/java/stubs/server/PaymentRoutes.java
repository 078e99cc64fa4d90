// Part of the server stand-in (see StubServer): the billing service, /payment/v<n>/... as
// JalsavoPaymentAgent sends and parses it, and the payment page /payment/payments/index.php that
// PaymentRequest loads. A plain billing stand-in that answers unpaid: no purchase is paid. A paid
// purchase is refused (402), an ad or event-token reward is not paid (402), a receipt this server
// did not give is unknown (404). The coupon routes always refuse: every coupon is unknown (404).
// Only a product that its catalog marks free of charge is granted, as the app's free-download path
// asks; the purchase log lists those grants alone. Points balances and memberships are those that
// <data>/payments.json holds per account email (the shipped data holds none):
//   {"<email>": {"points": {"<points id>": {"balance": 500, "refill_at": <epoch s>}},
//                "memberships": {"<membership id>": {"product_id": "...", "created_at": <epoch s>,
//                                                    "expired_at": <epoch s>, "membership_number": "..."}}}}
// A points payment or consumption takes its price from that balance, less what this server has
// already taken, and is refused (493) when it is short. A valid membership holds its product, which
// restore lists beside the grants.
package stubs.server;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import stubs.server.StubServer.HttpError;
import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

final class PaymentRoutes {
    private final StubServer mServer;
    /** Granted purchases by user id: {product_id, purchase_info}. */
    private final Map<String, List<Map<String, Object>>> mGrants = new HashMap<>();
    /** Receipt to product, for every grant. */
    private final Map<String, String> mReceipts = new HashMap<>();
    /** Event reward tokens: token to {event, product, who}. */
    private final Map<String, String[]> mTokens = new HashMap<>();
    /** Points taken by this server, by user id and points id. */
    private final Map<String, Map<String, Long>> mSpent = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    PaymentRoutes(StubServer server) {
        mServer = server;
    }

    synchronized boolean isGranted(CloudRoutes.Account user, String productId) {
        if (user == null) {
            return false;
        }
        for (Map<String, Object> grant : grants(user)) {
            if (productId.equals(grant.get("product_id"))) {
                return true;
            }
        }
        return false;
    }

    /** What payments.json holds for the user's email under "points" or "memberships". */
    private Map<String, Object> held(CloudRoutes.Account user, String kind) {
        Map<String, Object> account = Catalogs.map(mServer.catalogs.readJson(new File(mServer.catalogs.dataDir, "payments.json")), user.email);
        return Objects.requireNonNullElse(Catalogs.map(account, kind), Map.of());
    }

    /** The user's grants, then the product of each valid membership as a subscription (its items join the user's). */
    private List<Map<String, Object>> grants(CloudRoutes.Account user) {
        List<Map<String, Object>> grants = new ArrayList<>(mGrants.getOrDefault(user.userId, List.of()));
        Map<String, Object> memberships = held(user, "memberships");
        for (Map.Entry<String, Object> membership : memberships.entrySet()) {
            Map<String, Object> info = Catalogs.map(memberships, membership.getKey());
            if (Catalogs.price(info, "expired_at", 0) > CloudRoutes.now()) {
                mServer.cloud.addItemsOfProduct(user, String.valueOf(info.get("product_id")), Catalogs.price(info, "expired_at", 0));
                grants.add(Map.of("product_id", String.valueOf(info.get("product_id")), "purchase_info", Map.of("receipt", "MS-" + membership.getKey(),
                        "type", "subscription", "created_at", Catalogs.price(info, "created_at", 0), "expired_at", info.get("expired_at"))));
            }
        }
        return grants;
    }

    /** The points' entry as the app reads it: the change (amount) and the balance left (total_amount). */
    private Map<String, Object> points(CloudRoutes.Account user, String pointsId, long amount) {
        Map<String, Object> held = Catalogs.map(held(user, "points"), pointsId);
        long balance = Catalogs.price(held, "balance", 0) - mSpent.getOrDefault(user.userId, Map.of()).getOrDefault(pointsId, 0L);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("amount", (amount != 0) ? amount : balance);
        info.put("total_amount", balance);
        info.put("refill_at", (held != null) ? held.get("refill_at") : null);
        return Map.of("points_id", pointsId, "status", "activated", "points_info", info);
    }

    /** Takes the amount from the user's balance, or refuses (493) when it is short. */
    private Map<String, Object> spend(CloudRoutes.Account user, String pointsId, long amount) throws HttpError {
        Number balance = (Number) ((Map<?, ?>) points(user, pointsId, 0).get("points_info")).get("total_amount");
        if (balance.longValue() < amount) {
            throw new HttpError(493, "not enough points");
        }
        mSpent.computeIfAbsent(user.userId, u -> new HashMap<>()).merge(pointsId, amount, Long::sum);
        return points(user, pointsId, -amount);
    }

    synchronized boolean isReceiptFor(String receipt, String productId) {
        return receipt != null && productId.equals(mReceipts.get(receipt));
    }

    /** The grants, receipts and tokens, for the server's state file. */
    synchronized Object[] state() {
        return new Object[] { new HashMap<>(mGrants), new HashMap<>(mReceipts), new HashMap<>(mTokens), new HashMap<>(mSpent) };
    }

    @SuppressWarnings("unchecked")
    synchronized void restore(Object[] state) {
        mGrants.putAll((Map<String, List<Map<String, Object>>>) state[0]);
        mReceipts.putAll((Map<String, String>) state[1]);
        mTokens.putAll((Map<String, String[]>) state[2]);
        mSpent.putAll((state.length > 3) ? (Map<String, Map<String, Long>>) state[3] : Map.of());
    }

    synchronized String issueToken(String eventId, String productId, String who) {
        String token = "EV-" + new BigInteger(64, mRandom).toString(16);
        mTokens.put(token, new String[] { eventId, productId, who });
        return token;
    }

    synchronized Response handle(Request req, List<String> p) throws Exception {
        String path = String.join("/", p);
        switch (req.method + " " + path) {
            case "POST products":
                return products(req);
            case "POST purchases":
                return purchase(req);
            case "POST multi_purchases":
                return multiPurchase(req);
            case "GET restore":
                return Response.json(Map.of("products", grants(user(req))));
            case "POST exchanges":
                return exchangeToken(req);
            case "POST coupons/exchanges":
                throw new HttpError(404, "unknown coupon " + req.string("coupon_code"));
            case "GET logs/purchases":
                return purchaseLog(req);
            case "GET infos":
                return Response.json(Map.of("timestamp", CloudRoutes.now()));
            default:
                break;
        }
        CloudRoutes.Account user = user(req);
        if (!user.userId.equals(p.get(0)) || p.size() < 2) {
            throw new HttpError(p.size() < 2 ? 404 : 401, "no such payment path for this user");
        }
        String what = p.get(1);
        String id = (p.size() > 2) ? p.get(2) : null;
        switch (what + " " + req.method) {
            case "points GET":
                List<Object> points = new ArrayList<>();
                for (String pointsId : held(user, "points").keySet()) {
                    points.add(points(user, pointsId, 0));
                }
                return inquiry(id, "points", points);
            case "points PUT":
                return consumePoints(req);
            case "memberships GET":
                List<Object> memberships = new ArrayList<>();
                Map<String, Object> held = held(user, "memberships");
                for (String membershipId : held.keySet()) {
                    Map<String, Object> info = Catalogs.map(held, membershipId);
                    memberships.add(Map.of("membership_id", membershipId, "product_id", String.valueOf(info.get("product_id")), "subscription_info", info));
                }
                return inquiry(id, "memberships", memberships);
            case "coupons GET":
                return Response.json(new ArrayList<>());
            case "coupons POST":
                throw new HttpError(404, "unknown coupon " + id);
            default:
                throw new HttpError(404, "no such payment path");
        }
    }

    private CloudRoutes.Account user(Request req) throws HttpError {
        CloudRoutes.Account user = mServer.cloud.accountForSession(req.header("Session-Key"));
        if (user == null) {
            throw new HttpError(401, "sign in first");
        }
        return user;
    }

    /** POST products: each product's payments (price, points) from its catalog, or "invalid". */
    private Response products(Request req) {
        List<Object> answer = new ArrayList<>();
        for (Object id : req.list("products")) {
            Map<String, Object> product = mServer.catalogs.entity("products", String.valueOf(id));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("product_id", String.valueOf(id));
            if (product == null) {
                entry.put("invalid", "yes");
                answer.add(entry);
                continue;
            }
            entry.put("title", product.get("title"));
            entry.put("description", product.get("description"));
            entry.put("type", product.containsKey("type") ? product.get("type") : "normal");
            List<Object> payments = new ArrayList<>();
            boolean free = Catalogs.yes(product, "free-of-charge");
            long price = free ? 0 : Catalogs.price(product, "price", Catalogs.price(product, "regular-price", 0));
            payments.add(Map.of("payment_type", "normal", "price", price));
            Object points = product.get("points");
            for (Object pointsId : (points instanceof List && !free) ? (List<?>) points : List.of()) {
                Map<String, Object> pointsEntity = mServer.catalogs.entity("points", String.valueOf(pointsId));
                Object name = (pointsEntity != null && pointsEntity.get("title") != null) ? pointsEntity.get("title") : pointsId;
                payments.add(Map.of("payment_type", "points", "points_id", String.valueOf(pointsId), "points_name", String.valueOf(name),
                        "price", Catalogs.price(product, "points-price", price)));
            }
            entry.put("payments", payments);
            answer.add(entry);
        }
        return Response.json(Map.of("products", answer));
    }

    private Map<String, Object> product(String id) throws HttpError {
        Map<String, Object> product = (id != null) ? mServer.catalogs.entity("products", id) : null;
        if (product == null) {
            throw new HttpError(404, "no product " + id);
        }
        return product;
    }

    /** POST purchases: a purchase (product_id, points_id), a receipt exchange (purchase_info) or an ad reward (ad_id). */
    private Response purchase(Request req) throws HttpError {
        String productId = req.string("product_id");
        if (req.map("purchase_info") != null) {
            CloudRoutes.Account user = user(req);
            product(productId);
            String receipt = String.valueOf(req.map("purchase_info").get("receipt"));
            if (!isReceiptFor(receipt, productId)) {
                throw new HttpError(404, "unknown receipt");
            }
            return Response.json(Map.of("products", List.of(grant(user, productId, "exchange"))));
        }
        if (req.string("ad_id") != null) {
            CloudRoutes.Account user = user(req);
            if (mServer.catalogs.entity("ads", req.string("ad_id")) == null) {
                throw new HttpError(404, "no ad " + req.string("ad_id"));
            }
            product(productId);
            throw new HttpError(402, "no reward is paid");
        }
        return Response.json(buy(req, List.of(String.valueOf(productId))));
    }

    private Response multiPurchase(Request req) throws HttpError {
        List<String> ids = new ArrayList<>();
        for (Object id : req.list("products")) {
            ids.add(String.valueOf(id));
        }
        if (ids.isEmpty()) {
            throw new HttpError(400, "no products");
        }
        return Response.json(buy(req, ids));
    }

    /**
     * Free-of-charge products are granted; products paid with points are granted when the balance
     * covers their points prices; anything else to be paid is refused.
     */
    private Map<String, Object> buy(Request req, List<String> productIds) throws HttpError {
        CloudRoutes.Account user = user(req);
        String pointsId = req.string("points_id");
        boolean allFree = true;
        long price = 0;
        for (String id : productIds) {
            Map<String, Object> product = product(id);
            allFree &= Catalogs.yes(product, "free-of-charge");
            price += Catalogs.price(product, "points-price", Catalogs.price(product, "price", 0));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (pointsId != null) {
            answer.put("points", List.of(spend(user, pointsId, price)));
        } else if (!allFree) {
            throw new HttpError(402, "payment declined");
        }
        List<Object> grants = new ArrayList<>();
        for (String id : productIds) {
            grants.add(isGranted(user, id) ? existingGrant(user, id) : grant(user, id, (pointsId != null) ? "points" : "free"));
        }
        answer.put("products", grants);
        return answer;
    }

    private Map<String, Object> existingGrant(CloudRoutes.Account user, String productId) {
        for (Map<String, Object> grant : grants(user)) {
            if (productId.equals(grant.get("product_id"))) {
                return grant;
            }
        }
        return null;
    }

    private Map<String, Object> grant(CloudRoutes.Account user, String productId, String type) {
        String receipt = "JS-" + new BigInteger(64, mRandom).toString(16);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("receipt", receipt);
        info.put("type", type);
        info.put("created_at", CloudRoutes.now());
        Map<String, Object> grant = new LinkedHashMap<>();
        grant.put("product_id", productId);
        grant.put("purchase_info", info);
        mGrants.computeIfAbsent(user.userId, u -> new ArrayList<>()).add(grant);
        mReceipts.put(receipt, productId);
        mServer.cloud.addItemsOfProduct(user, productId, 0);
        return grant;
    }

    /** POST exchanges: a token from an event; the reward it names is not granted. */
    private Response exchangeToken(Request req) throws HttpError {
        user(req);
        if (!mTokens.containsKey(req.string("token"))) {
            throw new HttpError(404, "unknown token");
        }
        throw new HttpError(402, "no reward is paid");
    }

    /** GET logs/purchases: the caller's grants, flat, newest first, paged by location/length. */
    @SuppressWarnings("unchecked")
    private Response purchaseLog(Request req) throws HttpError {
        CloudRoutes.Account user = user(req);
        List<Object> log = new ArrayList<>();
        for (Map<String, Object> grant : mGrants.getOrDefault(user.userId, List.of())) {
            Map<String, Object> entry = new LinkedHashMap<>((Map<String, Object>) grant.get("purchase_info"));
            entry.put("product_id", grant.get("product_id"));
            entry.put("price", Catalogs.price(mServer.catalogs.entity("products", (String) grant.get("product_id")), "price", 0));
            String filter = req.string("filter");
            if (filter == null || filter.isEmpty() || filter.equals("all") || filter.equals(entry.get("type"))) {
                log.add(0, entry);
            }
        }
        int from = (int) Math.min(Math.max(req.number("location", 0), 0), log.size());
        int to = (int) Math.min(log.size(), from + req.number("length", log.size()));
        return Response.json(Map.of("purchases", log.subList(from, to)));
    }

    /** GET <uid>/points|memberships[/<id>]: the list, or the one entry (404 when there is none). */
    private static Response inquiry(String id, String kind, List<Object> entries) throws HttpError {
        if (id == null) {
            return Response.json(Map.of(kind, entries));
        }
        for (Object entry : entries) {
            if (id.equals(((Map<?, ?>) entry).get(kind.equals("points") ? "points_id" : "membership_id"))) {
                return Response.json(Map.of(kind, List.of(entry)));
            }
        }
        throw new HttpError(404, "no " + kind + " " + id);
    }

    /** PUT <uid>/points: takes the amount (sent negative) from the balance. */
    @SuppressWarnings("unchecked")
    private Response consumePoints(Request req) throws HttpError {
        List<Object> points = req.list("points");
        if (points.isEmpty() || !(points.get(0) instanceof Map)) {
            throw new HttpError(400, "no points");
        }
        Map<?, ?> entry = (Map<?, ?>) points.get(0);
        long amount = Math.abs(Catalogs.price(Catalogs.map((Map<String, Object>) entry, "points_info"), "amount", 0));
        return Response.json(Map.of("points", List.of(spend(user(req), String.valueOf(entry.get("points_id")), amount))));
    }

    /** GET /payment/payments/index.php: the payment page; its result (read by the web bridge) grants a free product and refuses any other. */
    synchronized Response paymentPage(Request req) throws Exception {
        CloudRoutes.Account user = mServer.cloud.accountForSession(req.header("Session-Key"));
        String productId = req.string("product_id");
        Map<String, Object> product = (productId != null) ? mServer.catalogs.entity("products", productId) : null;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("product_id", productId);
        if (product == null) {
            result.put("status_code", "404");
        } else if (user == null) {
            result.put("status_code", "401");
        } else if (!Catalogs.yes(product, "free-of-charge")) {
            result.put("status_code", "402");
        } else {
            result.put("status_code", "200");
            result.put("products", List.of(isGranted(user, productId) ? existingGrant(user, productId) : grant(user, productId, "normal")));
        }
        String title = (product != null) ? String.valueOf(product.get("title")) : String.valueOf(productId);
        String json = StubServer.JSON.writeValueAsString(result).replace("</", "<\\/");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment</title></head><body>"
                + "<h1>" + title.replace("<", "&lt;") + "</h1><p>" + req.header("Payment-Method") + ": " + result.get("status_code") + "</p>"
                + "<script>var result = " + json + ";"
                + "window.WebViewBridge = { __fetch__: function () { return encodeURIComponent(JSON.stringify(result)); } };"
                + "location.href = 'wvb://sendResult';</script></body></html>";
        return new Response(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
