// Part of the server stand-in (see StubServer): replacements for the outside feeds that the store's
// vendor showcases read. /youtube/v<n>/{channels,playlists,playlistItems,videos,search} answers as
// the YouTube Data API does for the parameters YouTubeRequest builds (id, part, playlistId,
// channelId, q, type, maxResults, pageToken), from <data>/youtube.json; /facebook/v<n>/<page>/posts
// and /facebook/v<n>/<post>/attachments answer as the Graph API does for FacebookRequest (fields,
// limit, __paging_token), from <data>/facebook.json; /feeds/<file> sends a file of <data>/feeds
// (RSS and podcast feeds and their media), with "{{base}}" in a feed replaced by https:// and the
// Host the request named (the app reaches every service here over https).
package stubs.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.StubServer.HttpError;
import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

final class FeedRoutes {
    private final Catalogs mCatalogs;

    FeedRoutes(StubServer server) {
        mCatalogs = server.catalogs;
    }

    private Map<String, Object> data(String name, String kind) {
        Map<String, Object> kinds = Catalogs.map(mCatalogs.readJson(new File(mCatalogs.dataDir, name)), kind);
        return (kinds != null) ? kinds : new LinkedHashMap<>();
    }

    /** GET /feeds/<file>: the file; a feed's "{{base}}" becomes https:// and the Host it was asked on. */
    Response file(Request req, String name) throws Exception {
        File file = new File(new File(mCatalogs.dataDir, "feeds"), name);
        if (name.contains("..") || !file.isFile()) {
            throw new HttpError(404, "no feed file " + name);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = name.endsWith(".xml") ? "application/rss+xml; charset=utf-8" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        if (name.endsWith(".xml")) {
            String base = "https://" + req.header("Host");
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{{base}}", base).getBytes(StandardCharsets.UTF_8);
        }
        return Response.file(bytes, 0, type);
    }

    //
    // YouTube Data API
    //

    synchronized Response youtube(Request req, List<String> p) throws HttpError {
        if (p.size() != 1 || !req.method.equals("GET")) {
            throw new HttpError(404, "no such YouTube path");
        }
        List<String> ids = split(req.string("id"));
        List<Map<String, Object>> items = new ArrayList<>();
        switch (p.get(0)) {
            case "channels":
                for (String id : ids) {
                    add(items, resource("channel", id, data("youtube.json", "channels").get(id), req));
                }
                break;
            case "playlists":
                Map<String, Object> playlists = data("youtube.json", "playlists");
                for (String id : (req.string("channelId") != null) ? new ArrayList<>(playlists.keySet()) : ids) {
                    Map<String, Object> playlist = Catalogs.map(playlists, id);
                    if (req.string("channelId") == null || (playlist != null && req.string("channelId").equals(playlist.get("channelId")))) {
                        add(items, resource("playlist", id, playlist, req));
                    }
                }
                break;
            case "playlistItems":
                Map<String, Object> playlist = Catalogs.map(data("youtube.json", "playlists"), req.string("playlistId"));
                if (playlist == null) {
                    throw new HttpError(404, "playlistNotFound");
                }
                int position = 0;
                for (Object videoId : (List<?>) playlist.getOrDefault("videos", List.of())) {
                    Map<String, Object> video = Catalogs.map(data("youtube.json", "videos"), String.valueOf(videoId));
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("playlistId", req.string("playlistId"));
                    entry.put("position", position);
                    entry.put("title", (video != null) ? video.get("title") : null);
                    entry.put("resourceId", Map.of("kind", "youtube#video", "videoId", String.valueOf(videoId)));
                    entry.put("videoId", String.valueOf(videoId));
                    // Each playlist item's id is its playlist id, a colon and its position.
                    // YouTube gives playlist items opaque ids instead.
                    add(items, resource("playlistItem", req.string("playlistId") + ":" + position++, entry, req));
                }
                break;
            case "videos":
                for (String id : ids) {
                    add(items, resource("video", id, data("youtube.json", "videos").get(id), req));
                }
                break;
            case "search":
                return page(req, "search", search(req));
            default:
                throw new HttpError(404, "no such YouTube resource " + p.get(0));
        }
        return page(req, p.get(0), items);
    }

    private static void add(List<Map<String, Object>> items, Map<String, Object> item) {
        if (item != null) {
            items.add(item);
        }
    }

    /** Matches q against the titles and descriptions of the kinds that "type" allows. */
    private List<Map<String, Object>> search(Request req) {
        String q = String.valueOf(req.string("q") != null ? req.string("q") : "").toLowerCase(Locale.ROOT);
        String type = req.string("type");
        List<Map<String, Object>> results = new ArrayList<>();
        for (String kind : new String[] { "channel", "playlist", "video" }) {
            // `type` is compared as one whole value, so a comma list such as "video,channel"
            // matches no kind here. YouTube accepts such a list.
            if (type != null && !type.equals(kind)) {
                continue;
            }
            for (Map.Entry<String, Object> e : data("youtube.json", kind + "s").entrySet()) {
                Map<?, ?> fields = (Map<?, ?>) e.getValue();
                String text = (fields.get("title") + " " + fields.get("description")).toLowerCase(Locale.ROOT);
                Object channel = kind.equals("channel") ? e.getKey() : fields.get("channelId");
                if (text.contains(q) && (req.string("channelId") == null || req.string("channelId").equals(channel))) {
                    Map<String, Object> id = new LinkedHashMap<>();
                    id.put("kind", "youtube#" + kind);
                    id.put(kind + "Id", e.getKey());
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("kind", "youtube#searchResult");
                    result.put("id", id);
                    result.put("snippet", snippet(fields));
                    results.add(result);
                }
            }
        }
        return results;
    }

    /** A resource with the parts that "part" asks for: snippet, contentDetails, statistics, status. */
    private static Map<String, Object> resource(String kind, String id, Object value, Request req) {
        if (!(value instanceof Map)) {
            return null;
        }
        Map<?, ?> fields = (Map<?, ?>) value;
        List<String> parts = split(req.string("part"));
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("kind", "youtube#" + kind);
        item.put("id", id);
        if (parts.contains("snippet")) {
            item.put("snippet", snippet(fields));
        }
        if (parts.contains("contentDetails")) {
            Map<String, Object> details = new LinkedHashMap<>();
            if (kind.equals("video")) {
                details.put("duration", fields.get("duration"));
                // Every video reports "2d" and "hd", whatever its data holds. YouTube reports each
                // video's own dimension and definition.
                details.put("dimension", "2d");
                details.put("definition", "hd");
            } else if (kind.equals("playlist")) {
                details.put("itemCount", ((List<?>) fields.get("videos")).size());
            } else if (kind.equals("playlistItem")) {
                details.put("videoId", fields.get("videoId"));
            }
            item.put("contentDetails", details);
        }
        // The only statistic given is viewCount, and only when the data has one. YouTube's
        // statistics part also carries other counts, such as likes and comments.
        if (parts.contains("statistics") && fields.get("viewCount") != null) {
            item.put("statistics", Map.of("viewCount", String.valueOf(fields.get("viewCount"))));
        }
        if (parts.contains("status")) {
            // Every resource is reported as public. YouTube reports each resource's own privacy
            // status.
            item.put("status", Map.of("privacyStatus", "public"));
        }
        return item;
    }

    private static Map<String, Object> snippet(Map<?, ?> fields) {
        Map<String, Object> snippet = new LinkedHashMap<>();
        for (String key : new String[] { "title", "description", "channelId", "channelTitle", "publishedAt", "playlistId", "position", "resourceId" }) {
            if (fields.get(key) != null) {
                snippet.put(key, fields.get(key));
            }
        }
        return snippet;
    }

    /** One page from pageToken (the first index) on, maxResults long (5 by default, as YouTube). */
    private static Response page(Request req, String resource, List<Map<String, Object>> items) {
        // pageToken is read as a plain item index, and nextPageToken below is that index as text.
        // YouTube page tokens are opaque strings.
        int from = (int) Math.min(Math.max(req.number("pageToken", 0), 0), items.size());
        // A maxResults of 0 or less becomes 1, and no upper limit is applied. YouTube allows 0 to
        // 50.
        int to = (int) Math.min(items.size(), from + Math.max(req.number("maxResults", 5), 1));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kind", "youtube#" + resource + "ListResponse");
        answer.put("pageInfo", Map.of("totalResults", items.size(), "resultsPerPage", to - from));
        if (to < items.size()) {
            answer.put("nextPageToken", String.valueOf(to));
        }
        answer.put("items", items.subList(from, to));
        return Response.json(answer);
    }

    private static List<String> split(String list) {
        return (list == null || list.isEmpty()) ? new ArrayList<>() : Arrays.asList(list.split(","));
    }

    //
    // Facebook Graph API
    //

    synchronized Response facebook(Request req, List<String> p) throws HttpError {
        if (p.size() != 2 || !req.method.equals("GET")) {
            throw new HttpError(404, "no such Graph path");
        }
        List<Object> list;
        if (p.get(1).equals("posts")) {
            Map<String, Object> page = Catalogs.map(data("facebook.json", "pages"), p.get(0));
            if (page == null) {
                throw new HttpError(404, "no page " + p.get(0));
            }
            list = new ArrayList<>();
            List<String> fields = split(req.string("fields"));
            for (Object post : (List<?>) page.getOrDefault("posts", List.of())) {
                Map<String, Object> answer = new LinkedHashMap<>();
                ((Map<?, ?>) post).forEach((k, v) -> {
                    if (fields.isEmpty() || fields.contains(String.valueOf(k)) || k.equals("id")) {
                        answer.put(String.valueOf(k), v);
                    }
                });
                list.add(answer);
            }
        } else if (p.get(1).equals("attachments")) {
            Object attachments = data("facebook.json", "attachments").get(p.get(0));
            if (!(attachments instanceof List)) {
                throw new HttpError(404, "no post " + p.get(0));
            }
            list = new ArrayList<>((List<?>) attachments);
        } else {
            throw new HttpError(404, "no such edge " + p.get(1));
        }
        int from = (int) Math.min(Math.max(req.number("__paging_token", 0), 0), list.size());
        int to = (int) Math.min(list.size(), from + Math.max(req.number("limit", 25), 1));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", list.subList(from, to));
        if (to < list.size()) {
            // The next link carries the item index as __paging_token, and no previous link is
            // given. The Graph API's paging links carry its own opaque paging values.
            String next = "https://" + req.header("Host") + req.path + "?limit=" + (to - from) + "&__paging_token=" + to;
            answer.put("paging", Map.of("next", next));
        }
        return Response.json(answer);
    }
}
