// Part of the server stand-in (see StubServer): the article service, /article/v<n>/<command>, as
// ArticleAgent posts it (a form with article_id and the device fields). "article" sends the
// article's book folder zipped, from the offset on; "like" counts one like per device; "status"
// reports likes and downloads; "recommend" lists the other articles, most liked first.
package stubs.server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubs.server.StubServer.HttpError;
import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

final class ArticleRoutes {
    private final Catalogs mCatalogs;
    private final Map<String, Set<String>> mLikes = new HashMap<>();
    private final Map<String, Integer> mDownloads = new HashMap<>();

    ArticleRoutes(StubServer server) {
        mCatalogs = server.catalogs;
    }

    synchronized Response handle(Request req, List<String> p) throws Exception {
        String article = req.string("article_id");
        File dir = (article != null) ? mCatalogs.bookDir(article) : null;
        if (p.size() != 1 || dir == null) {
            throw new HttpError(404, "no article " + article);
        }
        Set<String> likes = mLikes.computeIfAbsent(article, a -> new TreeSet<>());
        String device = String.valueOf(req.params.get("device_id"));
        switch (p.get(0)) {
            case "article":
                mDownloads.merge(article, 1, Integer::sum);
                return Response.file(Catalogs.zip(dir), req.number("offset", 0), "application/zip");
            case "like":
                likes.add(device);
                return Response.json(status(article, device));
            case "status":
                return Response.json(status(article, device));
            case "recommend":
                List<Map<String, Object>> others = new ArrayList<>();
                for (String id : mCatalogs.articleIds()) {
                    if (!id.equals(article)) {
                        Map<String, Object> entry = status(id, device);
                        Map<String, Object> info = mCatalogs.readJson(new File(mCatalogs.bookDir(id), "book.bon"));
                        entry.put("title", (info != null) ? info.get("title") : null);
                        others.add(entry);
                    }
                }
                others.sort((a, b) -> Integer.compare((Integer) b.get("likes"), (Integer) a.get("likes")));
                return Response.json(others);
            default:
                throw new HttpError(404, "no article command " + p.get(0));
        }
    }

    private Map<String, Object> status(String article, String device) {
        Set<String> likes = mLikes.getOrDefault(article, Set.of());
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("article_id", article);
        status.put("likes", likes.size());
        status.put("liked", likes.contains(device) ? "yes" : "no");
        status.put("downloads", mDownloads.getOrDefault(article, 0));
        return status;
    }
}
