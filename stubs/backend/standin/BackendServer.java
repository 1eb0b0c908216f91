/*
 * Stand-in for the app's backend server, which can't be had. It serves the calls that the app's
 * ConnectionController and the sensing library (DataUploadManager, SoltelixSenseConfig) make:
 * users and their profiles, sensed distance uploads, user stats, rankings of users, cantons and
 * groups, favourites, groups and memberships, and the sensing config. Everything lives in memory
 * and every answer is computed from what was sent before. It checks no credentials.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToLongFunction;
import java.util.zip.GZIPInputStream;

public class BackendServer {

    /** Canton codes and names, so that a canton search also finds a canton by its name. */
    private static final Map<String, String> CANTON_NAMES = new HashMap<>();
    static {
        String[] pairs = {"AG", "Aargau", "AI", "Appenzell Innerrhoden", "AR", "Appenzell Ausserrhoden",
                "BE", "Bern", "BL", "Basel-Landschaft", "BS", "Basel-Stadt", "FR", "Freiburg", "GE", "Genf",
                "GL", "Glarus", "GR", "Graubünden", "JU", "Jura", "LU", "Luzern", "NE", "Neuenburg",
                "NW", "Nidwalden", "OW", "Obwalden", "SG", "St. Gallen", "SH", "Schaffhausen",
                "SO", "Solothurn", "SZ", "Schwyz", "TG", "Thurgau", "TI", "Tessin", "UR", "Uri",
                "VD", "Waadt", "VS", "Wallis", "ZG", "Zug", "ZH", "Zürich"};
        for (int i = 0; i < pairs.length; i += 2) {
            CANTON_NAMES.put(pairs[i], pairs[i + 1]);
        }
    }

    private static class User {
        final long id;
        String name, sex, email, ci;
        Integer age;
        long gi;
        long dm;
        long lastDay;
        final Map<Long, Long> dmPerDay = new HashMap<>();

        User(long id) {
            this.id = id;
        }

        long dmOn(long day) {
            return dmPerDay.getOrDefault(day, 0L);
        }
    }

    private static class Group {
        final long id;
        String name, info, secret;

        Group(long id) {
            this.id = id;
        }

        boolean isPrivate() {
            return secret != null && !secret.isEmpty();
        }
    }

    /** Aggregate of the users of one canton. */
    private static class Canton {
        final String ci;
        long dm, users, lastDay;

        Canton(String ci) {
            this.ci = ci;
        }

        long adm() {
            return users == 0 ? 0 : dm / users;
        }
    }

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An answer with status 201. */
    private static final class Created {
        final JSONObject json;

        Created(JSONObject json) {
            this.json = json;
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private long nextUserId = 1;
    private long nextGroupId = 1;
    private JSONObject config = defaultConfig();
    private HttpServer server;
    private ExecutorService executor;

    /** Starts the stand-in on localhost at the given port. */
    public static BackendServer start(int port) {
        BackendServer backend = new BackendServer();
        try {
            backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("can't listen on localhost:" + port, e);
        }
        backend.executor = Executors.newCachedThreadPool();
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Sets the sensing config that GET config/26 answers. */
    public synchronized void setConfig(JSONObject config) {
        this.config = config;
    }

    private static JSONObject defaultConfig() {
        try {
            JSONObject json = new JSONObject();
            for (String key : new String[]{"walking_location", "walking_parms", "walking_data"}) {
                json.put(key, new JSONObject().put("enabled", false).put("start", 0).put("stop", 0));
            }
            return json.put("wifi_scanning", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String answer;
        try {
            byte[] body = readBody(exchange);
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                Object result = route(exchange.getRequestMethod(), path.split("/"), query, body);
                code = result instanceof Created ? 201 : 200;
                if (result instanceof Created) {
                    result = ((Created) result).json;
                }
                answer = result == null ? null : result.toString();
            }
        } catch (HttpError e) {
            code = e.code;
            answer = error(e.getMessage());
        } catch (JSONException | NumberFormatException e) {
            code = 400;
            answer = error("bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            answer = error(String.valueOf(e));
        }
        if (answer == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Object route(String method, String[] p, Map<String, String> query, byte[] body)
            throws HttpError, JSONException {
        String route = method + " " + p[0] + (p.length > 1 ? "/" + p[1] : "");
        if (p.length == 1 && route.equals("GET users")) {
            return new JSONObject().put("ui", nextUserId++);
        }
        if (p.length == 2 && p[0].equals("users") && method.equals("PUT")) {
            putProfile(id(p[1]), json(body));
            return null;
        }
        if (p.length == 2 && p[0].equals("users") && method.equals("DELETE")) {
            User user = user(id(p[1]));
            users.remove(user.id);
            return new JSONObject();
        }
        if (p.length == 2 && p[0].equals("upload") && method.equals("POST")) {
            return upload(id(p[1]), body);
        }
        if (p.length == 2 && p[0].equals("stats") && method.equals("GET")) {
            return stats(user(id(p[1])));
        }
        if (p.length == 2 && p[0].equals("config") && method.equals("GET")) {
            return config;
        }
        if (p.length == 2 && route.equals("GET ranking/user")) {
            return userRanking(query);
        }
        if (p.length == 2 && route.equals("GET ranking/canton")) {
            return cantonRanking(query.get("search"));
        }
        if (p.length == 2 && route.equals("GET ranking/group")) {
            return groupRanking(query);
        }
        if (p.length == 3 && route.equals("GET ranking/group")) {
            return groupWithMembers(group(id(p[2])));
        }
        if (p.length == 2 && route.equals("POST ranking/favourites")) {
            return favourites(json(body));
        }
        if (p.length == 1 && route.equals("POST groups")) {
            return new Created(createGroup(json(body)));
        }
        if (p.length == 4 && p[0].equals("groups") && p[2].equals("user")) {
            Group group = group(id(p[1]));
            User user = user(id(p[3]));
            if (method.equals("PUT")) {
                String secret = body.length == 0 ? "" : json(body).optString("secret", "");
                if (group.isPrivate() && !group.secret.equals(secret)) {
                    throw new HttpError(400, "wrong secret");
                }
                user.gi = group.id;
                return new JSONObject();
            }
            if (method.equals("DELETE")) {
                if (user.gi != group.id) {
                    throw new HttpError(404, "user " + user.id + " is not in group " + group.id);
                }
                user.gi = 0;
                return new JSONObject();
            }
            throw new HttpError(405, "method not allowed");
        }
        throw new HttpError(404, "no such resource: " + method + " /" + String.join("/", p));
    }

    private void putProfile(long id, JSONObject profile) throws JSONException {
        User user = users.computeIfAbsent(id, User::new);
        nextUserId = Math.max(nextUserId, id + 1);
        user.name = profile.optString("name", user.name);
        user.sex = profile.optString("sex", user.sex);
        user.email = profile.optString("email", user.email);
        user.ci = profile.optString("ci", user.ci);
        if (profile.has("age")) {
            user.age = profile.getInt("age");
        }
    }

    /** Adds each archive's summary distance to the user's day and total; the user must exist. */
    private JSONObject upload(long id, byte[] body) throws JSONException, HttpError {
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                throw new HttpError(400, "bad gzip data");
            }
        }
        User user = user(id);
        JSONArray archives = new JSONArray(new String(body, StandardCharsets.UTF_8));
        long added = 0;
        int counted = 0;
        for (int i = 0; i < archives.length(); i++) {
            JSONObject summary = archives.getJSONObject(i).optJSONObject("summary");
            if (summary == null) {
                continue;
            }
            long dm = summary.optLong("dm", 0);
            long day = summary.optLong("d", today());
            user.dmPerDay.merge(day, dm, Long::sum);
            user.dm += dm;
            user.lastDay = Math.max(user.lastDay, day);
            added += dm;
            counted++;
        }
        return new JSONObject().put("archives", counted).put("dm", added);
    }

    private JSONObject stats(User user) throws JSONException {
        long day = today();
        JSONObject json = new JSONObject();
        json.put("name", user.name);
        json.put("ci", user.ci);
        json.put("d", day);
        json.put("ts", System.currentTimeMillis());
        json.put("ui", user.id);
        json.put("total", score(user, u -> u.dm));
        json.put("today", score(user, u -> u.dmOn(day)));
        return json;
    }

    /** Scores relate the user and its canton to the best user and the best canton average. */
    private JSONObject score(User user, ToLongFunction<User> dmOf) throws JSONException {
        long country = 0, best = 0;
        Map<String, long[]> cantons = new HashMap<>();
        for (User u : users.values()) {
            long dm = dmOf.applyAsLong(u);
            country += dm;
            best = Math.max(best, dm);
            long[] c = cantons.computeIfAbsent(cantonKey(u.ci), k -> new long[2]);
            c[0] += dm;
            c[1]++;
        }
        long bestCantonAvg = 0;
        for (long[] c : cantons.values()) {
            bestCantonAvg = Math.max(bestCantonAvg, c[0] / c[1]);
        }
        long[] own = cantons.get(cantonKey(user.ci));
        long cantonAvg = own[0] / own[1];
        long userDm = dmOf.applyAsLong(user);
        return new JSONObject()
                .put("country_dm", country)
                .put("country_avg_dm", users.isEmpty() ? 0 : country / users.size())
                .put("user_dm", userDm)
                .put("canton_avg_dm", cantonAvg)
                .put("user_score", ratio(userDm, best))
                .put("canton_score", ratio(cantonAvg, bestCantonAvg));
    }

    private List<User> rankedUsers() {
        List<User> list = new ArrayList<>(users.values());
        list.sort(Comparator.comparingLong((User u) -> -u.dm).thenComparingLong(u -> u.id));
        return list;
    }

    private long bestUserDm() {
        long best = 0;
        for (User u : users.values()) {
            best = Math.max(best, u.dm);
        }
        return best;
    }

    private JSONObject userEntry(User u, long rank, long best) throws JSONException {
        JSONObject json = new JSONObject()
                .put("ui", u.id)
                .put("name", u.name)
                .put("ci", u.ci)
                .put("sex", u.sex)
                .put("age", u.age)
                .put("dm", u.dm)
                .put("rank", rank)
                .put("score", ratio(u.dm, best));
        return u.lastDay == 0 ? json : json.put("d", u.lastDay);
    }

    private JSONArray userRanking(Map<String, String> query) throws JSONException {
        List<User> ranked = rankedUsers();
        long best = bestUserDm();
        String search = query.get("search");
        JSONArray result = new JSONArray();
        if (search != null) {
            for (int i = 0; i < ranked.size(); i++) {
                if (contains(ranked.get(i).name, search)) {
                    result.put(userEntry(ranked.get(i), i + 1, best));
                }
            }
            return result;
        }
        int offset = intParam(query, "offset", 0);
        int limit = intParam(query, "limit", ranked.size());
        for (int i = offset; i < ranked.size() && i < (long) offset + limit; i++) {
            result.put(userEntry(ranked.get(i), i + 1, best));
        }
        return result;
    }

    private JSONArray cantonRanking(String search) throws JSONException {
        Map<String, Canton> byCode = new LinkedHashMap<>();
        for (User u : users.values()) {
            if (u.ci == null || u.ci.isEmpty()) {
                continue;
            }
            Canton c = byCode.computeIfAbsent(cantonKey(u.ci), k -> new Canton(u.ci));
            c.dm += u.dm;
            c.users++;
            c.lastDay = Math.max(c.lastDay, u.lastDay);
        }
        List<Canton> ranked = new ArrayList<>(byCode.values());
        ranked.sort(Comparator.comparingLong((Canton c) -> -c.adm()).thenComparing(c -> c.ci));
        long best = ranked.isEmpty() ? 0 : ranked.get(0).adm();
        JSONArray result = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            Canton c = ranked.get(i);
            if (search != null && !contains(c.ci, search)
                    && !contains(CANTON_NAMES.get(cantonKey(c.ci)), search)) {
                continue;
            }
            JSONObject json = new JSONObject().put("ci", c.ci).put("dm", c.dm).put("adm", c.adm())
                    .put("no_users", c.users).put("rank", i + 1).put("score", ratio(c.adm(), best));
            result.put(c.lastDay == 0 ? json : json.put("d", c.lastDay));
        }
        return result;
    }

    private List<User> members(Group group) {
        List<User> list = new ArrayList<>();
        for (User u : rankedUsers()) {
            if (u.gi == group.id) {
                list.add(u);
            }
        }
        return list;
    }

    /** Distance, average per member and last day of a group, from its members. */
    private long[] groupTotals(Group group) {
        long dm = 0, lastDay = 0;
        List<User> members = members(group);
        for (User u : members) {
            dm += u.dm;
            lastDay = Math.max(lastDay, u.lastDay);
        }
        return new long[]{dm, members.isEmpty() ? 0 : dm / members.size(), lastDay};
    }

    private List<Group> rankedGroups() {
        List<Group> list = new ArrayList<>(groups.values());
        list.sort(Comparator.comparingLong((Group g) -> -groupTotals(g)[1]).thenComparingLong(g -> g.id));
        return list;
    }

    private JSONObject groupEntry(Group g, long rank, long bestAdm) throws JSONException {
        long[] totals = groupTotals(g);
        JSONObject json = new JSONObject()
                .put("gi", g.id)
                .put("name", g.name)
                .put("info", g.info)
                .put("private", g.isPrivate() ? 1 : 0)
                // The secret stays on the server: a private group shows a star per character.
                .put("secret", g.isPrivate() ? "*".repeat(g.secret.length()) : "")
                .put("dm", totals[0])
                .put("adm", totals[1])
                .put("rank", rank)
                .put("score", ratio(totals[1], bestAdm));
        return totals[2] == 0 ? json : json.put("d", totals[2]);
    }

    private long bestGroupAdm(List<Group> ranked) {
        return ranked.isEmpty() ? 0 : groupTotals(ranked.get(0))[1];
    }

    private JSONArray groupRanking(Map<String, String> query) throws JSONException {
        List<Group> ranked = rankedGroups();
        long best = bestGroupAdm(ranked);
        String search = query.get("search");
        JSONArray result = new JSONArray();
        int offset = search != null ? 0 : intParam(query, "offset", 0);
        int limit = search != null ? ranked.size() : intParam(query, "limit", ranked.size());
        for (int i = offset; i < ranked.size() && i < (long) offset + limit; i++) {
            if (search == null || contains(ranked.get(i).name, search)) {
                result.put(groupEntry(ranked.get(i), i + 1, best));
            }
        }
        return result;
    }

    private JSONObject groupWithMembers(Group group) throws JSONException {
        List<Group> ranked = rankedGroups();
        JSONObject json = new JSONObject();
        json.put("group", groupEntry(group, ranked.indexOf(group) + 1, bestGroupAdm(ranked)));
        List<User> members = members(group);
        long best = members.isEmpty() ? 0 : members.get(0).dm;
        JSONArray list = new JSONArray();
        for (int i = 0; i < members.size(); i++) {
            list.put(userEntry(members.get(i), i + 1, best));
        }
        return json.put("user", list);
    }

    private JSONObject favourites(JSONObject request) throws JSONException {
        List<User> rankedUsers = rankedUsers();
        long bestUser = bestUserDm();
        JSONArray userList = new JSONArray();
        JSONArray ids = request.optJSONArray("user");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            User u = users.get(ids.getLong(i));
            if (u != null) {
                userList.put(userEntry(u, rankedUsers.indexOf(u) + 1, bestUser));
            }
        }
        List<Group> rankedGroups = rankedGroups();
        long bestGroup = bestGroupAdm(rankedGroups);
        JSONArray groupList = new JSONArray();
        ids = request.optJSONArray("group");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Group g = groups.get(ids.getLong(i));
            if (g != null) {
                groupList.put(groupEntry(g, rankedGroups.indexOf(g) + 1, bestGroup));
            }
        }
        return new JSONObject().put("user", userList).put("group", groupList)
                .put("no_users", users.size()).put("no_groups", groups.size());
    }

    private JSONObject createGroup(JSONObject request) throws JSONException, HttpError {
        User creator = user(request.getLong("ui"));
        String name = request.optString("name", "").trim();
        if (name.isEmpty()) {
            throw new HttpError(400, "a group needs a name");
        }
        Group group = new Group(nextGroupId++);
        group.name = name;
        group.info = request.optString("info", "");
        group.secret = request.optString("secret", "");
        groups.put(group.id, group);
        creator.gi = group.id;
        return new JSONObject().put("gi", group.id);
    }

    private User user(long id) throws HttpError {
        User user = users.get(id);
        if (user == null) {
            throw new HttpError(404, "no user " + id);
        }
        return user;
    }

    private Group group(long id) throws HttpError {
        Group group = groups.get(id);
        if (group == null) {
            throw new HttpError(404, "no group " + id);
        }
        return group;
    }

    private static long id(String text) throws HttpError {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new HttpError(404, "not an id: " + text);
        }
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static long today() {
        LocalDate now = LocalDate.now();
        return now.getYear() * 10000L + now.getMonthValue() * 100L + now.getDayOfMonth();
    }

    private static double ratio(long value, long best) {
        return best <= 0 ? 0 : Math.min(1.0, Math.max(0.0, (double) value / best));
    }

    private static String cantonKey(String ci) {
        return ci == null ? "" : ci.toUpperCase(Locale.ROOT);
    }

    private static boolean contains(String text, String search) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? fallback : Math.max(0, Integer.parseInt(value));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
