/*
 * Answers three services from account rows loaded once from accounts.json. signIn checks
 * Base64-decoded credentials and stores a random hex session pair, accountInfo maps that pair back
 * to its account, and tokens gives a name's token from the first 16 bytes of its lowercased
 * SHA-256. Each handler returns null for a path or function it does not serve. Sessions live in a
 * synchronized in-memory map that reset clears.
 */
package backends;

import static java.nio.charset.StandardCharsets.UTF_8;

import backends.Http.Reply;
import backends.Http.Request;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Stand-in for the maker's sign-in service (accounts.quillworks.example), account service
 * (accounts.studio.example) and avatar token service (tokens.studio.example); not the real
 * services. Accounts come from accounts.json; sessions are kept in memory.
 */
final class Accounts {
    private static final List<Map<String, Object>> ACCOUNTS = Http.rows(Http.data("accounts.json"));
    private static final SecureRandom RANDOM = new SecureRandom();
    /** "sida sidb" to user name, in sign-in order. */
    private static final Map<String, String> SESSIONS = new LinkedHashMap<>();

    private Accounts() {
    }

    /** accounts.quillworks.example: POST api.php, f=3, r and x the Base64 of user name and password. */
    static Reply signIn(Request r) {
        if (!r.path().equals("/api.php") || !"3".equals(r.param("f"))) {
            return null;
        }
        String user = unbase64(r.param("r"));
        String password = unbase64(r.param("x"));
        if (user == null || password == null || user.isEmpty() || password.isEmpty()) {
            return refuse("Enter your user name and password.");
        }
        Map<String, Object> account = account(user);
        if (account == null || !password.equals(account.get("password"))) {
            return refuse("Unknown user name or wrong password.");
        }
        String a = newId();
        String b = newId();
        synchronized (Accounts.class) {
            SESSIONS.put(a + " " + b, (String) account.get("user"));
        }
        return Http.text(Json.write(Json.object("success", true, "sida", a, "sidb", b)));
    }

    /** accounts.studio.example: POST api.php f=1 with the session ids s1 and s2, and the profile pictures. */
    static Reply accountInfo(Request r) {
        if (r.path().startsWith("/images/")) {
            String file = r.path().substring("/images/".length());
            boolean known = !file.equals("0") && ACCOUNTS.stream().anyMatch(a -> file.equals(a.get("picture")));
            return known ? Http.png("picture " + file) : null;
        }
        if (!r.path().equals("/api.php") || !"1".equals(r.param("f"))) {
            return null;
        }
        Map<String, Object> a = account(userOf(r.param("s1"), r.param("s2")));
        if (a == null) {
            return Http.text("-1");
        }
        return Http.text(Json.write(List.of(Json.object("un", a.get("user"), "em", a.get("email"),
                "bd", a.get("birthdate"), "pre", a.get("premium"), "pp", a.get("picture"), "dt", a.get("date"),
                "bl", a.get("block")))));
    }

    /** tokens.studio.example: GET api.php?f=3&un= gives a token for the name; gettoken.php its image. */
    static Reply tokens(Request r) {
        String name = r.param("un");
        if (r.path().equals("/api.php") && "3".equals(r.param("f")) && name != null) {
            return Http.text(Json.write(List.of(Json.object("token", token(name)))));
        }
        if (r.path().equals("/gettoken.php") && r.param("p") != null) {
            return Http.png("token " + r.param("p"));
        }
        return null;
    }

    /** The user of a live session, or null. */
    static synchronized String userOf(String sessionA, String sessionB) {
        return SESSIONS.get(sessionA + " " + sessionB);
    }

    static synchronized List<String> sessions() {
        return List.copyOf(SESSIONS.values());
    }

    static synchronized void reset() {
        SESSIONS.clear();
    }

    private static Map<String, Object> account(String user) {
        return ACCOUNTS.stream().filter(a -> ((String) a.get("user")).equalsIgnoreCase(user)).findFirst().orElse(null);
    }

    private static Reply refuse(String reason) {
        return Http.text(Json.write(Json.object("success", false, "reason", reason)));
    }

    private static String unbase64(String text) {
        try {
            return text == null ? null : new String(Base64.getDecoder().decode(text), UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String newId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String token(String name) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(name.toLowerCase(Locale.ROOT).getBytes(UTF_8));
            return HexFormat.of().formatHex(hash, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
