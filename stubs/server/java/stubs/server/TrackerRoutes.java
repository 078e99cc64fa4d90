// Part of the server stand-in (see StubServer): the tracker service, /tracker/v<n>/..., as
// TrackerAgent sends and parses it. PUT tracks keeps the reading tracks (by the signed-in user, or by
// device when no one is signed in); GET stats/users/<uid> sums their durations per day, week, month
// or year, for the periods the request's location/length ask for, counted back from today.
package stubs.server;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import stubs.server.StubServer.HttpError;
import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

final class TrackerRoutes {
    private final StubServer mServer;
    /** Tracks by owner: {read_at (seconds), duration (seconds)} and the rest as sent. */
    private final Map<String, List<Map<String, Object>>> mTracks = new HashMap<>();

    TrackerRoutes(StubServer server) {
        mServer = server;
    }

    private String owner(Request req, String userId) throws HttpError {
        CloudRoutes.Account user = mServer.cloud.accountForSession(req.header("Session-Key"));
        if (user != null && (userId == null || userId.equals(user.userId))) {
            return user.userId;
        }
        if (user == null && (userId == null || userId.equals("anonymous"))) {
            return "device:" + req.header("Device-Identifier");
        }
        throw new HttpError(401, "sign in as " + userId + " first");
    }

    @SuppressWarnings("unchecked")
    synchronized Response handle(Request req, List<String> p) throws HttpError {
        if (p.size() == 1 && p.get(0).equals("tracks") && req.method.equals("PUT")) {
            List<Map<String, Object>> tracks = mTracks.computeIfAbsent(owner(req, null), o -> new ArrayList<>());
            int saved = 0;
            for (Object track : req.list("tracks")) {
                if (track instanceof Map && ((Map<String, Object>) track).get("read_at") instanceof Number) {
                    tracks.add((Map<String, Object>) track);
                    saved++;
                }
            }
            return Response.json(Map.of("saved", saved, "total", tracks.size()));
        }
        if (p.size() == 3 && p.get(0).equals("stats") && p.get(1).equals("users") && req.method.equals("GET")) {
            return stats(req, mTracks.getOrDefault(owner(req, p.get(2)), List.of()));
        }
        throw new HttpError(404, "no such tracker path");
    }

    private static Response stats(Request req, List<Map<String, Object>> tracks) {
        String period = (req.string("period") != null) ? req.string("period") : "days";
        ZoneId zone = ZoneId.systemDefault();
        Map<String, Long> byBucket = new HashMap<>();
        TreeSet<LocalDate> days = new TreeSet<>();
        long total = 0;
        for (Map<String, Object> track : tracks) {
            LocalDate day = Instant.ofEpochSecond(((Number) track.get("read_at")).longValue()).atZone(zone).toLocalDate();
            long duration = (track.get("duration") instanceof Number) ? ((Number) track.get("duration")).longValue() : 0;
            byBucket.merge(key(bucketStart(day, period), period), duration, Long::sum);
            days.add(day);
            total += duration;
        }
        Map<String, Object> stats = new LinkedHashMap<>();
        LocalDate current = bucketStart(LocalDate.now(zone), period);
        long location = Math.max(req.number("location", 0), 0);
        long length = Math.max(req.number("length", 7), 0);
        for (long i = location; i < location + length; i++) {
            String key = key(step(current, period, -i), period);
            stats.put(key, byBucket.getOrDefault(key, 0L));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("period", period);
        answer.put("stats", stats);
        answer.put("total-time", total);
        answer.put("average-time", days.isEmpty() ? 0 : total / days.size());
        answer.put("first-date", days.isEmpty() ? null : days.first().toString());
        return Response.json(answer);
    }

    private static LocalDate bucketStart(LocalDate day, String period) {
        switch (period) {
            case "weeks": return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case "months": return day.withDayOfMonth(1);
            case "years": return day.withDayOfYear(1);
            default: return day;
        }
    }

    private static LocalDate step(LocalDate start, String period, long n) {
        switch (period) {
            case "weeks": return start.plusWeeks(n);
            case "months": return start.plusMonths(n);
            case "years": return start.plusYears(n);
            default: return start.plusDays(n);
        }
    }

    private static String key(LocalDate start, String period) {
        switch (period) {
            case "months": return start.toString().substring(0, 7);
            case "years": return start.toString().substring(0, 4);
            default: return start.toString();
        }
    }
}
