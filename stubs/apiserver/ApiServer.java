package apiserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own HTTP API server (API.java, base URL API.baseUrl()), which cannot be had:
 * a small working replacement on the JDK's HTTP server, keeping its data in memory. Every answer is
 * the API's envelope {status, message, data}; statuses as the app reads them (0 ok, 1102 unknown user
 * or wrong secret, 1104 refused / too many attempts, 1201 not found, 1202 wrong input).
 * E-mail sign-in codes are not mailed: each new code is printed and kept for {@link #codeFor}.
 * Licence endpoints always refuse. Start: {@code ApiServer.start(0)}, or {@code main} with a port.
 */
public final class ApiServer {
    static final int OK = 0, BAD_USER = 1102, REFUSED = 1104, NOT_FOUND = 1201, INVALID = 1202;
    static final int CODE_ATTEMPTS = 5;
    static final long CODE_LIFETIME_MS = 15 * 60 * 1000;

    private final HttpServer http;
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private final SecureRandom random = new SecureRandom();
    /** Users by uid, each the JSON fields of APIUser. */
    private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    /** Sign-in tokens ("google<id>", "apple<id>", "facebook<id>", "code<id>") to uid. */
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, EmailCode> emailCodes = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    /** Each user's custom program uids, in the user's sort order (the programs come in a later step). */
    private final Map<Integer, List<String>> programOrder = new HashMap<>();
    /** Leaderboard scores by board "node0/node1/node2/node3/scoringVersion", then by uid: {score, datetime}. */
    private final Map<String, Map<Integer, long[]>> leaderboardScores = new HashMap<>();
    /** Students' drill results (POST user/scoreEvents) by uid, for the teachers' site. */
    private final Map<Integer, List<Map<String, Object>>> scoreEvents = new HashMap<>();
    private int nextUid = 1;
    private int nextAvatar = 1;

    static final class EmailCode {
        final String code;
        final long created = System.currentTimeMillis();
        int attempts;

        EmailCode(String code) {
            this.code = code;
        }
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ApiServer: listening, base URL " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v3/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The sign-in code last sent to this e-mail address (the tester's stand-in for reading the mail). */
    public synchronized String codeFor(String email) {
        EmailCode code = emailCodes.get(email.trim().toLowerCase());
        return code == null ? null : code.code;
    }

    /** The drill results this user's app reported (POST user/scoreEvents), oldest first. */
    public synchronized List<Map<String, Object>> scoreEvents(int uid) {
        return new ArrayList<>(scoreEvents.getOrDefault(uid, new ArrayList<>()));
    }

    /** Sets one of a student's school settings (homeCustomization, <mode>SchoolLeaderboards), as the teachers' site does. */
    public synchronized void schoolSetting(int uid, String key, Object value) {
        users.get(uid).put(key, value);
    }

    /** The user record of this uid as the server keeps it, or null. */
    public synchronized Map<String, Object> user(int uid) {
        Map<String, Object> user = users.get(uid);
        return user == null ? null : new LinkedHashMap<>(user);
    }

    /** Puts an existing user in a school (schools are managed on the teachers' site, not by the app). */
    public synchronized void enrol(int uid, String schoolUid, String schoolName) {
        users.get(uid).put("schoolUid", schoolUid);
        users.get(uid).put("schoolName", schoolName);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        Object[] answer;
        if (path.startsWith("/avatar/") && method.equals("GET")) {
            byte[] image = avatars.get(path.substring("/avatar/".length()));
            reply(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
            return;
        }
        if (!path.startsWith("/v3/")) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        String[] parts = path.substring(4).split("/");
        try {
            answer = route(method, parts, query, body.length == 0 ? null : json.fromJson(new String(body, StandardCharsets.UTF_8)));
        } catch (RuntimeException | IOException e) {
            answer = new Object[]{INVALID, "Invalid request: " + e.getMessage(), null};
        }
        if (answer == null) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("status", answer[0]);
        envelope.put("message", answer[1]);
        envelope.put("data", answer[2]);
        reply(exchange, 200, json.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    /** Returns {status, message, data}, or null for a path the API does not have (HTTP 404). */
    private Object[] route(String method, String[] p, Map<String, String> q, Object body) {
        String route = method + " " + String.join("/", p);
        switch (route) {
            case "POST emailAuthCode/create":
                return createEmailCode((String) body);
            case "POST emailAuthCode":
                return signInWithEmailCode((Map<?, ?>) body);
            case "GET user":
                return getUserByToken(q);
            case "POST user":
                return createUser((Map<?, ?>) body);
            case "POST licenseCheck":
                return refuseLicence();
        }
        if (p[0].equals("leaderboards")) return leaderboards(method, p, q, body);
        // Everything else acts for a signed-in user: "user" and "secret" must match.
        Map<String, Object> user = users.get(parseInt(q.get("user")));
        if (user == null || q.get("secret") == null || !q.get("secret").equals(user.get("secret"))) {
            return isKnownPath(p) ? new Object[]{BAD_USER, "Unknown user or wrong secret.", null} : null;
        }
        int uid = (Integer) user.get("uid");
        switch (route) {
            case "GET user/data":
                return ok(user);
            case "POST user/data":
                return updateUser(user, (Map<?, ?>) body);
            case "POST user/name":
                return renameUser(user, (String) body);
            case "POST user/delete":
                return deleteUser(uid);
            case "POST user/scoreEvents":
                return addScoreEvents(uid, (String) body);
            case "POST user/leaderboardsEnabled":
                user.put("leaderboardsEnabled", ((Number) body).intValue() == 1);
                return ok(null);
            case "POST user/license":
            case "POST user/license/cancel":
                return refuseLicence();
            case "GET customPrograms":
                return ok(new ArrayList<>());
            case "POST customPrograms/sortOrder":
                programOrder.put(uid, new ArrayList<>((List<String>) body));
                return ok(null);
        }
        if (method.equals("POST") && p.length == 3 && p[0].equals("user") && p[1].equals("leaveSchool")) {
            if (!p[2].equals(user.get("schoolUid"))) return new Object[]{NOT_FOUND, "Not in this school.", null};
            user.remove("schoolUid");
            user.remove("schoolName");
            return ok(null);
        }
        return null;
    }

    /**
     * Leaderboards: POST leaderboards (signed in; body the JSON text of a list of {node0..node3,
     * scoringVersion, score, datetime}) keeps each user's latest score per board; GET
     * leaderboards/{n0}/{n1}/{n2}/{n3}/{sv}?resultsPerPage&page gives one page of the ranking and
     * GET leaderboards/rank/{uid}/{n0}/{n1}/{n2}/{n3}/{sv} one user's row (1201 if not on it). The
     * public boards list users with leaderboards on; with school=1 (signed in) the board lists the
     * caller's schoolmates instead. Higher scores first, then the earlier one; equal scores share
     * a rank.
     */
    private Object[] leaderboards(String method, String[] p, Map<String, String> q, Object body) {
        Map<String, Object> caller = users.get(parseInt(q.get("user")));
        boolean signedIn = caller != null && q.get("secret") != null && q.get("secret").equals(caller.get("secret"));
        if (method.equals("POST") && p.length == 1) {
            if (!signedIn) return new Object[]{BAD_USER, "Unknown user or wrong secret.", null};
            List<?> scores;
            try {
                scores = (List<?>) json.fromJson((String) body);
            } catch (IOException e) {
                return new Object[]{INVALID, "Invalid scores.", null};
            }
            for (Object item : scores) {
                Map<?, ?> score = (Map<?, ?>) item;
                String board = ((Number) score.get("node0")).intValue() + "/" + ((Number) score.get("node1")).intValue() + "/"
                        + ((Number) score.get("node2")).intValue() + "/" + ((Number) score.get("node3")).intValue() + "/"
                        + ((Number) score.get("scoringVersion")).intValue();
                leaderboardScores.computeIfAbsent(board, k -> new HashMap<>()).put((Integer) caller.get("uid"),
                        new long[]{((Number) score.get("score")).longValue(), ((Number) score.get("datetime")).longValue()});
            }
            return ok(null);
        }
        boolean rank = p.length == 8 && p[1].equals("rank");
        if (!method.equals("GET") || p.length != (rank ? 8 : 6)) return null;
        boolean school = "1".equals(q.get("school"));
        if (school && !signedIn) return new Object[]{BAD_USER, "Unknown user or wrong secret.", null};
        if (school && caller.get("schoolUid") == null) return new Object[]{NOT_FOUND, "Not in a school.", null};
        String board = String.join("/", java.util.Arrays.copyOfRange(p, rank ? 3 : 1, p.length));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<Integer, long[]> score : leaderboardScores.getOrDefault(board, new HashMap<>()).entrySet()) {
            Map<String, Object> user = users.get(score.getKey());
            if (user == null || score.getValue()[0] <= 0) continue;
            if (school ? !caller.get("schoolUid").equals(user.get("schoolUid")) : !Boolean.TRUE.equals(user.get("leaderboardsEnabled"))) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("userId", user.get("uid"));
            row.put("userName", user.get("name"));
            String avatarUrl = (String) user.get("avatarUrl");
            byte[] avatar = avatarUrl == null ? null : avatars.get(avatarUrl.substring(avatarUrl.lastIndexOf('/') + 1));
            if (avatar != null) row.put("userAvatar", Base64.getEncoder().encodeToString(avatar));
            row.put("score", score.getValue()[0]);
            row.put("datetime", score.getValue()[1]);
            rows.add(row);
        }
        rows.sort(java.util.Comparator.comparing((Map<String, Object> row) -> -(Long) row.get("score"))
                .thenComparing(row -> (Long) row.get("datetime")).thenComparing(row -> (Integer) row.get("userId")));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("row", i + 1);
            boolean tie = i > 0 && rows.get(i).get("score").equals(rows.get(i - 1).get("score"));
            rows.get(i).put("rank", tie ? rows.get(i - 1).get("rank") : i + 1);
        }
        if (rank) {
            for (Map<String, Object> row : rows) {
                if (row.get("userId").equals(parseInt(p[2]))) return ok(row);
            }
            return new Object[]{NOT_FOUND, "Not on this leaderboard.", null};
        }
        int perPage = Math.max(1, q.containsKey("resultsPerPage") ? parseInt(q.get("resultsPerPage")) : 25);
        int page = Math.max(1, q.containsKey("page") ? parseInt(q.get("page")) : 1);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("pageNumber", page);
        result.put("totalPages", Math.max(1, (rows.size() + perPage - 1) / perPage));
        result.put("totalEntries", rows.size());
        result.put("entries", new ArrayList<>(rows.subList(Math.min(rows.size(), (page - 1) * perPage), Math.min(rows.size(), page * perPage))));
        return ok(result);
    }

    /** Body: the JSON text of a list of UserScoreEvent {section, customProgramUid, drill, score, stars, datetime}. */
    private Object[] addScoreEvents(int uid, String body) {
        List<?> events;
        try {
            events = (List<?>) json.fromJson(body);
        } catch (IOException e) {
            return new Object[]{INVALID, "Invalid score events.", null};
        }
        for (Object event : events) {
            scoreEvents.computeIfAbsent(uid, k -> new ArrayList<>()).add(new LinkedHashMap<>((Map<String, Object>) event));
        }
        return ok(null);
    }

    private static boolean isKnownPath(String[] p) {
        return p[0].equals("user") || p[0].equals("customPrograms");
    }

    private Object[] createEmailCode(String email) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return new Object[]{INVALID, "Invalid e-mail address.", null};
        }
        String key = email.trim().toLowerCase();
        String code = String.format("%04d", random.nextInt(10000));
        emailCodes.put(key, new EmailCode(code));
        System.out.println("ApiServer: sign-in code for " + key + " is " + code);
        return ok(null);
    }

    private Object[] signInWithEmailCode(Map<?, ?> body) {
        String email = ((String) body.get("email")).trim().toLowerCase();
        EmailCode sent = emailCodes.get(email);
        if (sent == null || System.currentTimeMillis() - sent.created > CODE_LIFETIME_MS) {
            emailCodes.remove(email);
            return new Object[]{REFUSED, "No valid code for this address.", null};
        }
        if (!sent.code.equals(body.get("code"))) {
            if (++sent.attempts >= CODE_ATTEMPTS) emailCodes.remove(email);
            return new Object[]{INVALID, "Wrong code.", null};
        }
        emailCodes.remove(email);
        for (Map<String, Object> user : users.values()) {
            if (email.equalsIgnoreCase((String) user.get("email"))) return ok(user);
        }
        // A first sign-in by e-mail creates the account; the app then asks for a name.
        Map<String, Object> user = newUser("email");
        user.put("email", email);
        return ok(user);
    }

    private Object[] getUserByToken(Map<String, String> q) {
        String token = q.get("token") == null ? "" : unscramble(q.get("token"));
        Integer uid = tokens.get(token);
        if (token.isEmpty() || uid == null) return new Object[]{NOT_FOUND, "Unknown user.", null};
        return ok(users.get(uid));
    }

    private Object[] createUser(Map<?, ?> body) {
        String name = (String) body.get("name");
        if (name == null || name.trim().length() < 3 || name.trim().length() > 32) {
            return new Object[]{INVALID, "Invalid name.", null};
        }
        String via = null;
        for (String provider : new String[]{"google", "apple", "facebook"}) {
            if (body.get(provider + "Id") != null) via = provider;
        }
        if (via == null && "1".equals(body.get("signingInViaEmail"))) via = "email";
        if (via == null && "1".equals(body.get("signingInViaCode"))) via = "code";
        if (via == null) return new Object[]{INVALID, "No sign-in method.", null};
        String email = (String) (via.equals("email") || via.equals("code") ? body.get("email") : body.get(via + "Email"));
        if (via.equals("email")) {
            if (email == null) return new Object[]{INVALID, "No e-mail address.", null};
            for (Map<String, Object> user : users.values()) {
                if (email.equalsIgnoreCase((String) user.get("email"))) return new Object[]{INVALID, "E-mail address already used.", null};
            }
        }
        Map<String, Object> user = newUser(via);
        if (body.get(via + "Id") != null) tokens.put(via + body.get(via + "Id"), (Integer) user.get("uid"));
        if (email != null) user.put("email", email);
        return updateUser(user, body);
    }

    private Map<String, Object> newUser(String via) {
        Map<String, Object> user = new LinkedHashMap<>();
        int uid = nextUid++;
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        user.put("uid", uid);
        user.put("secret", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        user.put("signedInVia", via);
        user.put("leaderboardsEnabled", false);
        users.put(uid, user);
        return user;
    }

    private Object[] updateUser(Map<String, Object> user, Map<?, ?> body) {
        if (body.containsKey("name")) {
            Object[] renamed = renameUser(user, (String) body.get("name"));
            if ((Integer) renamed[0] != OK) return renamed;
        }
        if (body.get("avatarData") != null) {
            String avatarUid = user.get("uid") + "-" + nextAvatar++;
            avatars.put(avatarUid, Base64.getDecoder().decode((String) body.get("avatarData")));
            user.put("avatarUrl", baseUrl().replace("/v3/", "/avatar/") + avatarUid);
        }
        for (String flag : new String[]{"easyModeSchoolLeaderboards", "classicModeSchoolLeaderboards", "arcadeModeSchoolLeaderboards"}) {
            if (body.get(flag) != null) user.put(flag, "1".equals(String.valueOf(body.get(flag))) || "true".equals(String.valueOf(body.get(flag))));
        }
        return ok(user);
    }

    private Object[] renameUser(Map<String, Object> user, String name) {
        if (name == null || name.trim().length() < 3 || name.trim().length() > 32) {
            return new Object[]{INVALID, "Invalid name.", null};
        }
        user.put("name", name.trim());
        return ok(null);
    }

    private Object[] deleteUser(int uid) {
        users.remove(uid);
        tokens.values().removeIf(id -> id == uid);
        programOrder.remove(uid);
        avatars.keySet().removeIf(key -> key.startsWith(uid + "-"));
        return ok(null);
    }

    private static Object[] refuseLicence() {
        return new Object[]{REFUSED, "Licences are not granted by this server.", null};
    }

    private static Object[] ok(Object data) {
        return new Object[]{OK, "OK", data};
    }

    /** Inverse of the app's SyncManager.scramble: base64, shift each char back by 4, reverse, base64. */
    static String unscramble(String value) {
        String outer = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        StringBuilder shifted = new StringBuilder();
        for (int i = 0; i < outer.length(); i++) shifted.append((char) (outer.charAt(i) - 4));
        return new String(Base64.getDecoder().decode(shifted.reverse().toString()), StandardCharsets.UTF_8);
    }

    private static int parseInt(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", code == 200 && bytes.length > 0 && bytes[0] == '{' ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
