package apiserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the sign-in services that the login screen's Google, Apple and Facebook buttons reach,
 * which cannot be had here: Google's OpenID Connect service (discovery, authorization, token, user
 * info), Sign in with Apple (authorization, token) and Facebook's Graph API ("me", profile pictures;
 * at the server's root).
 * A small working replacement on the JDK's HTTPS server at 127.0.0.1; accounts, codes and tokens are
 * kept in memory. HTTPS because the client libraries accept nothing else: the certificate is made at
 * start (keytool) for 127.0.0.1, and {@link #trustStore()} holds it for the clients.
 * There is no sign-in page: the authorization endpoints sign in the account named by the "account"
 * parameter that the tester (browser and user at once) adds, and answer with the redirect the real
 * service sends. For Apple that is the redirect the app's own server makes of Apple's form post
 * (success, code, client_secret, e-mail, names). Facebook's login dialog runs in the client library,
 * so {@link #facebookAccessToken} hands out the token that dialog gets.
 */
public final class SignInServices {
    public static final String TRUST_STORE_PASSWORD = "stand-in";
    /** A 1x1 PNG, every account's picture. */
    public static final byte[] PICTURE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final HttpsServer https;
    private final File trustStore;
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private final SecureRandom random = new SecureRandom();
    /** Accounts by service + ":" + id. */
    private final Map<String, Account> accounts = new HashMap<>();
    /** Authorization codes not yet exchanged, and access tokens, to what they were issued for. */
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();

    static final class Account {
        final String service, id, name, email;

        Account(String service, String id, String name, String email) {
            this.service = service;
            this.id = id;
            this.name = name;
            this.email = email;
        }
    }

    /** What a code was issued for: the account, and the request values the exchange must repeat. */
    static final class Grant {
        final Account account;
        final String clientId, redirectUri, codeChallenge, clientSecret;

        Grant(Account account, String clientId, String redirectUri, String codeChallenge, String clientSecret) {
            this.account = account;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.codeChallenge = codeChallenge;
            this.clientSecret = clientSecret;
        }
    }

    private SignInServices() throws IOException, GeneralSecurityException, InterruptedException {
        File dir = Files.createTempDirectory("signin").toFile();
        File keyStore = new File(dir, "server.p12");
        char[] password = TRUST_STORE_PASSWORD.toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "signin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", TRUST_STORE_PASSWORD, "-keypass", TRUST_STORE_PASSWORD).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, password);
        trusted.setCertificateEntry("signin", keys.getCertificate("signin"));
        trustStore = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The first security provider's TLS: the JDK's server fails when another provider (under
        // Robolectric, Conscrypt) comes first.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
    }

    public static SignInServices start() throws IOException {
        try {
            SignInServices services = new SignInServices();
            services.https.start();
            return services;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** https://127.0.0.1:port/ ; the services are under google/, apple/ and (Graph) the root. */
    public String baseUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    /** A PKCS12 store (password {@link #TRUST_STORE_PASSWORD}) holding this server's certificate. */
    public String trustStore() {
        return trustStore.getPath();
    }

    public void stop() {
        https.stop(0);
    }

    /** Adds an account of a service ("google", "apple" or "facebook"). */
    public synchronized void addAccount(String service, String id, String name, String email) {
        accounts.put(service + ":" + id, new Account(service, id, name, email));
    }

    /** The access token Facebook's login dialog gets when this account signs in. */
    public synchronized String facebookAccessToken(String id) {
        Account account = accounts.get("facebook:" + id);
        if (account == null) throw new IllegalArgumentException("no Facebook account " + id);
        return newToken(account);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String base = baseUrl();
        switch (exchange.getRequestMethod() + " " + path) {
            case "GET /google/.well-known/openid-configuration": {
                Map<String, Object> discovery = new LinkedHashMap<>();
                discovery.put("issuer", base + "google");
                discovery.put("authorization_endpoint", base + "google/auth");
                discovery.put("token_endpoint", base + "google/token");
                discovery.put("userinfo_endpoint", base + "google/oauth2/v3/userinfo");
                discovery.put("jwks_uri", base + "google/certs");
                discovery.put("response_types_supported", List.of("code"));
                discovery.put("subject_types_supported", List.of("public"));
                discovery.put("id_token_signing_alg_values_supported", List.of("RS256"));
                replyJson(exchange, 200, discovery);
                return;
            }
            case "GET /google/certs":
                replyJson(exchange, 200, Map.of("keys", List.of()));
                return;
            case "GET /google/auth":
                authorizeGoogle(exchange, query);
                return;
            case "POST /google/token":
            case "POST /apple/auth/token":
                exchangeCode(exchange, path.startsWith("/google/") ? "google" : "apple", form);
                return;
            case "GET /google/oauth2/v3/userinfo": {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                Account account = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
                if (account == null || !account.service.equals("google")) {
                    replyJson(exchange, 401, Map.of("error", "invalid_token"));
                    return;
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("sub", account.id);
                info.put("name", account.name);
                info.put("email", account.email);
                info.put("picture", base + "google/picture/" + account.id);
                replyJson(exchange, 200, info);
                return;
            }
            case "GET /apple/auth/authorize":
                authorizeApple(exchange, query);
                return;
        }
        if (path.matches("/v[0-9.]+/me") && exchange.getRequestMethod().equals("GET")) {
            graphMe(exchange, query);
        } else if (path.matches("/google/picture/[^/]+|/[^/]+/picture")) {
            reply(exchange, 200, "image/png", PICTURE);
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Google's authorization: signs the account in and redirects with a code (PKCE kept for the exchange). */
    private void authorizeGoogle(HttpExchange exchange, Map<String, String> q) throws IOException {
        Account account = accounts.get("google:" + q.get("account"));
        String redirect = q.get("redirect_uri");
        String state = "&state=" + encode(q.get("state"));
        if (account == null || !"code".equals(q.get("response_type"))) {
            redirect(exchange, redirect + "?error=access_denied" + state);
            return;
        }
        String code = newCode(new Grant(account, q.get("client_id"), redirect, q.get("code_challenge"), null));
        redirect(exchange, redirect + "?code=" + encode(code) + state);
    }

    /**
     * Apple's authorization followed by the app's own server: Apple posts the code to that server,
     * which makes the client secret and sends the app this redirect.
     */
    private void authorizeApple(HttpExchange exchange, Map<String, String> q) throws IOException {
        Account account = accounts.get("apple:" + q.get("account"));
        String redirect = q.get("redirect_uri");
        if (account == null || !"code".equals(q.get("response_type"))) {
            redirect(exchange, redirect + "?success=false");
            return;
        }
        String secret = newSecret();
        String code = newCode(new Grant(account, q.get("client_id"), redirect, null, secret));
        String[] names = account.name.split(" ", 2);
        redirect(exchange, redirect + "?success=true&code=" + encode(code) + "&client_secret=" + encode(secret)
                + "&email=" + encode(account.email) + "&first_name=" + encode(names[0])
                + (names.length > 1 ? "&last_name=" + encode(names[1]) : ""));
    }

    /** The authorization_code grant: one use per code, with the same client, redirect and proof. */
    private void exchangeCode(HttpExchange exchange, String service, Map<String, String> f) throws IOException {
        Grant grant = codes.remove(String.valueOf(f.get("code")));
        boolean valid = grant != null && grant.account.service.equals(service)
                && "authorization_code".equals(f.get("grant_type"))
                && grant.clientId.equals(f.get("client_id")) && grant.redirectUri.equals(f.get("redirect_uri"))
                && (grant.codeChallenge == null || grant.codeChallenge.equals(challenge(f.get("code_verifier"))))
                && (grant.clientSecret == null || grant.clientSecret.equals(f.get("client_secret")));
        if (!valid) {
            replyJson(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", newToken(grant.account));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 3600);
        if (service.equals("apple")) {
            // An ID token whose claims name the account; its signature is not checked by the app.
            Map<String, Object> claims = new LinkedHashMap<>();
            claims.put("iss", baseUrl() + "apple");
            claims.put("aud", grant.clientId);
            claims.put("sub", grant.account.id);
            claims.put("email", grant.account.email);
            claims.put("iat", System.currentTimeMillis() / 1000);
            claims.put("exp", System.currentTimeMillis() / 1000 + 600);
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            answer.put("id_token", b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(json.toJson(claims).getBytes(StandardCharsets.UTF_8)) + "." + newSecret());
        }
        replyJson(exchange, 200, answer);
    }

    /** Graph "me" for a Facebook access token: id, name, e-mail and picture as asked by "fields". */
    private void graphMe(HttpExchange exchange, Map<String, String> q) throws IOException {
        Account account = tokens.get(String.valueOf(q.get("access_token")));
        if (account == null || !account.service.equals("facebook")) {
            replyJson(exchange, 400, Map.of("error", Map.of("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
            return;
        }
        Map<String, Object> me = new LinkedHashMap<>();
        for (String field : String.valueOf(q.getOrDefault("fields", "id,name")).split(",")) {
            if (field.equals("id")) me.put("id", account.id);
            if (field.equals("name")) me.put("name", account.name);
            if (field.equals("email") && account.email != null) me.put("email", account.email);
            if (field.equals("picture")) {
                String url = baseUrl() + account.id + "/picture";
                me.put("picture", Map.of("data", Map.of("url", url, "is_silhouette", false, "width", 50, "height", 50)));
            }
        }
        replyJson(exchange, 200, me);
    }

    private String newCode(Grant grant) {
        String code = newSecret();
        codes.put(code, grant);
        return code;
    }

    private String newToken(Account account) {
        String token = newSecret();
        tokens.put(token, account);
        return token;
    }

    private String newSecret() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** PKCE S256: base64url(SHA-256(verifier)). */
    private static String challenge(String verifier) {
        if (verifier == null) return null;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        reply(exchange, 302, "text/plain", new byte[0]);
    }

    private void replyJson(HttpExchange exchange, int code, Object body) throws IOException {
        reply(exchange, code, "application/json", json.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
