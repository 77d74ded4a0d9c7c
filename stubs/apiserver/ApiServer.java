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
    /** Each user's custom program uids (made or joined), in the user's sort order. */
    private final Map<Integer, List<String>> programOrder = new HashMap<>();
    /** Leaderboard scores by board "node0/node1/node2/node3/scoringVersion", then by uid: {score, datetime}. */
    private final Map<String, Map<Integer, long[]>> leaderboardScores = new HashMap<>();
    /** Students' drill results (POST user/scoreEvents) by uid, for the teachers' site. */
    private final Map<Integer, List<Map<String, Object>>> scoreEvents = new HashMap<>();
    /** Custom programs by uid, each the JSON fields of CustomProgram as its creator last sent them. */
    private final Map<String, Map<String, Object>> programs = new LinkedHashMap<>();
    /** Share code to program uid. */
    private final Map<String, String> shareCodes = new HashMap<>();
    /** Each program's members (its creator first), in joining order. */
    private final Map<String, List<Integer>> members = new HashMap<>();
    /** Scores by program uid, then member uid, then drill uid: the JSON fields of CustomProgramDrillScore. */
    private final Map<String, Map<Integer, Map<String, Object>>> scores = new HashMap<>();
    /** "programUid/userUid" to that member's {scoresSyncId, scoresResetId}. */
    private final Map<String, long[]> scoreIds = new HashMap<>();
    private final Map<String, byte[]> customImages = new HashMap<>();
    private int nextImage = 1;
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
        if (!List.of("homeCustomization", "easyModeSchoolLeaderboards", "classicModeSchoolLeaderboards", "arcadeModeSchoolLeaderboards").contains(key)) {
            throw new IllegalArgumentException("Not a school setting: " + key);
        }
        users.get(uid).put(key, value);
    }

    /** The user record of this uid as the server keeps it, or null. */
    public synchronized Map<String, Object> user(int uid) {
        Map<String, Object> user = users.get(uid);
        return user == null ? null : new LinkedHashMap<>(user);
    }

    /** The custom program of this uid as the server keeps it (with its creator and share code), or null. */
    public synchronized Map<String, Object> program(String uid) {
        Map<String, Object> program = programs.get(uid);
        return program == null ? null : new LinkedHashMap<>(program);
    }

    /** The members of this custom program (its creator first); empty when it does not exist. */
    public synchronized List<Integer> members(String programUid) {
        return new ArrayList<>(members.getOrDefault(programUid, new ArrayList<>()));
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
        if (path.startsWith("/custom/") && method.equals("GET")) {
            byte[] image = customImages.get(path.substring("/custom/".length()));
            reply(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
            return;
        }
        if (SoundBankFiles.serve(exchange, path, method)) return;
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
        if (p[0].equals("prices") || p[0].equals("cloudSync")) return pricesAndCloudSync(method, p, q, body);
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
        }
        Object[] programAnswer = routePrograms(method, p, q, normalize(body), uid);
        if (programAnswer != null) return programAnswer;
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
        return p[0].equals("user") || p[0].equals("customPrograms") || p[0].equals("userScores") || p[0].equals("scores") || p[0].equals("join");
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
        if ("".equals(body.get("avatarData"))) {
            // An empty picture removes the avatar.
            String avatarUrl = (String) user.remove("avatarUrl");
            if (avatarUrl != null) avatars.remove(avatarUrl.substring(avatarUrl.lastIndexOf('/') + 1));
        } else if (body.get("avatarData") != null) {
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
        for (String programUid : new ArrayList<>(programOrder.getOrDefault(uid, new ArrayList<>()))) dropMember(programUid, uid);
        programOrder.remove(uid);
        avatars.keySet().removeIf(key -> key.startsWith(uid + "-"));
        return ok(null);
    }

    /**
     * Custom programs, their share codes, members and scores, for the signed-in user {@code uid};
     * null for a path of another part of the API. Only a program's creator changes, deletes or
     * clears it of members; a member's DELETE is leaving it; members read its programs and scores.
     */
    private Object[] routePrograms(String method, String[] p, Map<String, String> q, Object body, int uid) {
        String route = method + " " + p[0] + (p.length > 1 ? "/" + (p[1].equals("new") || p[1].equals("sortOrder") || p[1].equals("customImage") ? p[1] : "*") : "") + (p.length > 2 ? "/" + p[2] : "");
        switch (route) {
            case "GET customPrograms":
                return listPrograms(uid);
            case "POST customPrograms/sortOrder":
                return sortPrograms(uid, (List<?>) body);
            case "POST customPrograms/new":
                return createProgram(uid, (Map<String, Object>) body);
            case "POST customPrograms/customImage":
                return saveCustomImage((Map<?, ?>) body);
            case "POST join":
                return joinProgram(uid, (String) body);
        }
        if (!p[0].equals("customPrograms") && !p[0].equals("userScores") && !p[0].equals("scores") || p.length < 2) return null;
        Map<String, Object> program = programs.get(p[1]);
        if (program == null) return new Object[]{NOT_FOUND, "No such program.", null};
        boolean creator = ((Number) program.get("creator")).intValue() == uid;
        if (!members.get(p[1]).contains(uid)) return new Object[]{REFUSED, "Not a member of this program.", null};
        switch (route) {
            case "GET customPrograms/*":
                return ok(program);
            case "POST customPrograms/*":
                return creator ? updateProgram(program, (Map<String, Object>) body) : new Object[]{REFUSED, "Only its creator changes a program.", null};
            case "DELETE customPrograms/*":
                // The creator's delete takes the program from every member; a member's is leaving it.
                dropMember(p[1], uid);
                return ok(null);
            case "GET customPrograms/*/users":
                List<Object> users = new ArrayList<>();
                for (Integer member : members.get(p[1])) {
                    if (member != uid) users.add(simpleUser(member, null));
                }
                return ok(users);
            case "POST customPrograms/*/removeUsers":
                if (!creator) return new Object[]{REFUSED, "Only its creator removes members.", null};
                for (Object member : (List<?>) body) {
                    if (parseInt(String.valueOf(member)) != uid) dropMember(p[1], parseInt(String.valueOf(member)));
                }
                return ok(null);
            case "GET userScores/*":
                return ok(scoresOf(p[1], uid));
            case "POST userScores/*":
                scores.computeIfAbsent(p[1], k -> new HashMap<>()).put(uid, new LinkedHashMap<>((Map<String, Object>) body));
                scoreIds.put(p[1] + "/" + uid, new long[]{parseLong(q.get("scoresSyncId")), parseLong(q.get("scoresResetId"))});
                return ok(null);
        }
        if (route.startsWith("GET userScores/*/") && p.length == 3) {
            if (!creator && parseInt(p[2]) != uid) return new Object[]{REFUSED, "Only its creator reads others' scores.", null};
            return members.get(p[1]).contains(parseInt(p[2])) ? ok(scoresOf(p[1], parseInt(p[2]))) : new Object[]{NOT_FOUND, "Not a member.", null};
        }
        if (method.equals("GET") && p[0].equals("scores") && p.length <= 4) {
            if (!creator && !Boolean.TRUE.equals(program.get("leaderboards"))) return new Object[]{REFUSED, "This program has no leaderboards.", null};
            return rankMembers(program, p);
        }
        return null;
    }

    private Object[] listPrograms(int uid) {
        List<Object> list = new ArrayList<>();
        for (String programUid : programOrder.getOrDefault(uid, new ArrayList<>())) {
            Map<String, Object> light = new LinkedHashMap<>();
            long[] ids = scoreIds.getOrDefault(programUid + "/" + uid, new long[2]);
            light.put("customProgramUid", programUid);
            light.put("version", programs.get(programUid).get("version"));
            light.put("scoresSyncId", ids[0]);
            light.put("scoresResetId", ids[1]);
            list.add(light);
        }
        return ok(list);
    }

    /** The user's programs in the order sent; any of them the order leaves out keep their place after it. */
    private Object[] sortPrograms(int uid, List<?> order) {
        List<String> mine = programOrder.computeIfAbsent(uid, k -> new ArrayList<>());
        List<String> sorted = new ArrayList<>();
        for (Object programUid : order) {
            if (mine.contains(programUid) && !sorted.contains(programUid)) sorted.add((String) programUid);
        }
        for (String programUid : mine) {
            if (!sorted.contains(programUid)) sorted.add(programUid);
        }
        programOrder.put(uid, sorted);
        return ok(null);
    }

    private Object[] createProgram(int uid, Map<String, Object> program) {
        Object programUid = program.get("uid");
        if (!(programUid instanceof String) || ((String) programUid).isEmpty() || !validProgram(program)) {
            return new Object[]{INVALID, "Invalid program.", null};
        }
        if (programs.containsKey(programUid)) return new Object[]{1203, "Program uid already taken.", null};
        String code;
        do {
            StringBuilder chars = new StringBuilder();
            for (int i = 0; i < 6; i++) chars.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            code = chars.toString();
        } while (shareCodes.containsKey(code));
        program = keptFields(program);
        program.put("creator", uid);
        program.put("shareUID", code);
        programs.put((String) programUid, program);
        shareCodes.put(code, (String) programUid);
        members.put((String) programUid, new ArrayList<>(List.of(uid)));
        programOrder.computeIfAbsent(uid, k -> new ArrayList<>()).add((String) programUid);
        return ok(code);
    }

    private Object[] updateProgram(Map<String, Object> program, Map<String, Object> update) {
        if (!program.get("uid").equals(update.get("uid")) || !validProgram(update)) return new Object[]{INVALID, "Invalid program.", null};
        Map<String, Object> kept = keptFields(update);
        kept.put("creator", program.get("creator"));
        kept.put("shareUID", program.get("shareUID"));
        program.clear();
        program.putAll(kept);
        return ok(null);
    }

    private static boolean validProgram(Map<String, Object> program) {
        return program.get("name") instanceof String && !((String) program.get("name")).trim().isEmpty() && program.get("version") instanceof Number;
    }

    /** The program without the fields each member keeps for himself (sync and score ids). */
    private static Map<String, Object> keptFields(Map<String, Object> program) {
        Map<String, Object> kept = new LinkedHashMap<>(program);
        kept.keySet().removeAll(List.of("scoresSyncId", "scoresResetId", "syncedVersion"));
        return kept;
    }

    private Object[] joinProgram(int uid, String code) {
        String programUid = shareCodes.get(code);
        if (programUid == null) return new Object[]{NOT_FOUND, "No program has this code.", null};
        if (members.get(programUid).contains(uid)) return new Object[]{1301, "Already a member.", null};
        members.get(programUid).add(uid);
        programOrder.computeIfAbsent(uid, k -> new ArrayList<>()).add(programUid);
        return ok(null);
    }

    /** Takes a member out of a program with his scores; the program goes when its creator goes. */
    private void dropMember(String programUid, int uid) {
        List<String> order = programOrder.get(uid);
        if (order != null) order.remove(programUid);
        scoreIds.remove(programUid + "/" + uid);
        if (scores.containsKey(programUid)) scores.get(programUid).remove(uid);
        if (members.containsKey(programUid)) members.get(programUid).remove((Integer) uid);
        Map<String, Object> program = programs.get(programUid);
        if (program != null && ((Number) program.get("creator")).intValue() == uid) {
            for (Integer member : new ArrayList<>(members.get(programUid))) dropMember(programUid, member);
            programs.remove(programUid);
            shareCodes.remove(program.get("shareUID"));
            members.remove(programUid);
            scores.remove(programUid);
        }
    }

    private Map<String, Object> scoresOf(String programUid, int uid) {
        return scores.getOrDefault(programUid, new HashMap<>()).getOrDefault(uid, new LinkedHashMap<>());
    }

    /**
     * Members who have scores in the program, a chapter, a drill, or a drill of a chapter, best
     * first. A drill's score counts while it was made with the drill's current scoring version.
     */
    private Object[] rankMembers(Map<String, Object> program, String[] p) {
        List<Map<String, Object>> drills = new ArrayList<>();
        boolean found = p.length == 2;
        for (Map<String, Object> chapter : (List<Map<String, Object>>) program.getOrDefault("chapters", new ArrayList<>())) {
            boolean inChapter = p.length > 2 && p[2].equals(chapter.get("uid"));
            for (Map<String, Object> drill : (List<Map<String, Object>>) chapter.getOrDefault("drills", new ArrayList<>())) {
                if (p.length == 2 || inChapter && (p.length == 3 || p[3].equals(drill.get("uid"))) || p.length == 3 && p[2].equals(drill.get("uid"))) drills.add(drill);
            }
            found |= inChapter;
        }
        for (Map<String, Object> drill : (List<Map<String, Object>>) program.getOrDefault("drills", new ArrayList<>())) {
            if (p.length == 2 || p.length == 3 && p[2].equals(drill.get("uid"))) drills.add(drill);
        }
        if (!found && drills.isEmpty()) return new Object[]{NOT_FOUND, "No such chapter or drill.", null};
        List<Map<String, Object>> ranking = new ArrayList<>();
        for (Integer member : members.get(program.get("uid"))) {
            Map<String, Object> memberScores = scoresOf((String) program.get("uid"), member);
            long score = 0, stars = 0;
            boolean played = false;
            for (Map<String, Object> drill : drills) {
                Map<?, ?> drillScore = (Map<?, ?>) memberScores.get(drill.get("uid"));
                if (drillScore == null || ((Number) drillScore.get("scoringVersion")).longValue() < ((Number) drill.get("scoringVersion")).longValue()) continue;
                played = true;
                score += ((Number) drillScore.get("score")).longValue();
                stars += ((Number) drillScore.get("stars")).longValue();
            }
            if (!played) continue;
            Map<String, Object> row = simpleUser(member, score);
            row.put("stars", stars);
            ranking.add(row);
        }
        ranking.sort((a, b) -> Long.compare((Long) b.get("score"), (Long) a.get("score")));
        return ok(ranking);
    }

    private Map<String, Object> simpleUser(int uid, Long score) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("userUID", uid);
        row.put("userName", users.containsKey(uid) ? users.get(uid).get("name") : null);
        if (score != null) row.put("score", score);
        return row;
    }

    /** Keeps an uploaded program image, served at /custom/<name>; answers its name. */
    private Object[] saveCustomImage(Map<?, ?> body) {
        byte[] image;
        try {
            image = Base64.getDecoder().decode((String) body.get("customImageData"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return new Object[]{INVALID, "Invalid image.", null};
        }
        if (image.length == 0) return new Object[]{INVALID, "Invalid image.", null};
        String name = "custom-" + nextImage++;
        customImages.put(name, image);
        return ok(name);
    }

    /** JSON numbers come as doubles: whole ones become longs, so that ids and versions go back as integers. */
    private static Object normalize(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && Math.abs((Double) value) < 9e15) {
            return ((Double) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put((String) k, normalize(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(normalize(item));
            return list;
        }
        return value;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Prices and cloud sync.

    /** Store prices in US dollars by sku, for when the store gives none (GET prices). */
    static final Map<String, Double> PRICES = Map.of("full_app_unlock", 4.99, "cloud_sync_and_web_access_cet", 0.99, "cloud_sync_and_web_access_cet_yearly", 9.99);

    /** One user's cloud: the slots of the last upload, every slot record by "slot-uid", and the sync id each device has seen. */
    static final class Cloud {
        int syncId;
        final Map<Integer, Map<?, ?>> slots = new java.util.TreeMap<>();
        final Map<String, Map<?, ?>> records = new HashMap<>();
        final Map<String, Integer> seen = new HashMap<>();
    }

    /** Clouds by user uid. */
    private final Map<Integer, Cloud> clouds = new HashMap<>();

    private Object[] pricesAndCloudSync(String method, String[] p, Map<String, String> q, Object body) {
        String route = method + " " + String.join("/", p);
        if (route.equals("GET prices")) return ok(PRICES);
        Map<String, Object> user = users.get(parseInt(q.get("user")));
        if (user == null || q.get("secret") == null || !q.get("secret").equals(user.get("secret"))) {
            return new Object[]{BAD_USER, "Unknown user or wrong secret.", null};
        }
        Cloud cloud = clouds.computeIfAbsent((Integer) user.get("uid"), uid -> new Cloud());
        String device = q.get("deviceId");
        switch (route) {
            case "GET cloudSync": {
                if (cloud.slots.isEmpty()) return new Object[]{NOT_FOUND, "No cloud data.", null};
                List<Map<String, Object>> uids = new ArrayList<>();
                for (Map<?, ?> slot : cloud.slots.values()) uids.add(Map.of("slot", slot.get("slot"), "uid", slot.get("uid")));
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("needsToBeAcknowledged", !Integer.valueOf(cloud.syncId).equals(cloud.seen.get(device)));
                status.put("syncId", cloud.syncId);
                status.put("uids", uids);
                return ok(status);
            }
            case "GET cloudSync/data": {
                if (parseInt(q.get("syncId")) != cloud.syncId) return new Object[]{INVALID, "Outdated sync.", null};
                List<Map<?, ?>> data = new ArrayList<>();
                for (String slot : q.get("slots").split(",")) {
                    if (cloud.slots.containsKey(parseInt(slot))) data.add(cloud.slots.get(parseInt(slot)));
                }
                return ok(data);
            }
            case "POST cloudSync/acknowledge":
                if (parseInt(q.get("syncId")) != cloud.syncId) return new Object[]{INVALID, "Outdated sync.", null};
                cloud.seen.put(device, cloud.syncId);
                return ok(null);
            case "POST cloudSync/data": {
                // A device that has not seen the last upload must merge it first.
                if (!cloud.slots.isEmpty() && !Integer.valueOf(cloud.syncId).equals(cloud.seen.get(device))) {
                    return new Object[]{1302, "Conflict: the cloud has newer data.", null};
                }
                Map<Integer, Map<?, ?>> uploaded = new HashMap<>();
                for (Object item : (List<?>) body) {
                    Map<?, ?> sent = (Map<?, ?>) item;
                    int number = ((Number) sent.get("slot")).intValue();
                    Map<?, ?> slot = cloud.records.get(number + "-" + sent.get("uid"));
                    if (sent.get("data") != null) {
                        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                        crc.update(((String) sent.get("data")).getBytes(StandardCharsets.UTF_8));
                        if (crc.getValue() != ((Number) sent.get("checksum")).longValue()) return new Object[]{INVALID, "Checksum error in slot " + number + ".", null};
                        slot = Map.of("slot", number, "uid", sent.get("uid"), "data", sent.get("data"), "checksum", crc.getValue());
                    } else if (slot == null) {
                        // Data the cloud already has is sent by its uid only.
                        return new Object[]{INVALID, "Unknown data in slot " + number + ".", null};
                    }
                    uploaded.put(number, slot);
                }
                for (Map<?, ?> slot : uploaded.values()) cloud.records.put(((Number) slot.get("slot")).intValue() + "-" + slot.get("uid"), slot);
                cloud.slots.putAll(uploaded);
                cloud.syncId++;
                cloud.seen.put(device, cloud.syncId);
                return ok(null);
            }
        }
        return null;
    }

    /** What the cloud holds in this user's slot (slot, uid, data, checksum), or null. */
    public synchronized Map<?, ?> cloudSlot(int uid, int slot) {
        Cloud cloud = clouds.get(uid);
        return cloud == null ? null : cloud.slots.get(slot);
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
