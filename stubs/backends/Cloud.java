package backends;

import static java.nio.charset.StandardCharsets.UTF_8;

import backends.Http.Reply;
import backends.Http.Request;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * Stand-in for the maker's cloud file service (cloud.studio.example); not the real service. Files
 * are kept in memory per account (the user of the signed-in session) and app code.
 */
final class Cloud {
    /** "user app" to file name to content. */
    private static final Map<String, Map<String, String>> FILES = new HashMap<>();

    private Cloud() {
    }

    /**
     * POST newaccount, a and b (session ids), c (api key), m (app code), n (app name), r (Base64 of
     * {"m": l|o|d|s, "n": path, "c": Base64 data}).
     */
    static synchronized Reply handle(Request r) {
        if (!r.path().isEmpty() && !r.path().equals("/")) {
            return null;
        }
        String user = Accounts.userOf(r.param("a"), r.param("b"));
        if (user == null) {
            return fail("You are not signed in, or your session has expired.");
        }
        if (r.param("m") == null) {
            return fail("No app code was given.");
        }
        String action;
        String path;
        String content;
        try {
            Map<?, ?> request = (Map<?, ?>) Json.parse(unbase64(r.param("r")));
            action = String.valueOf(request.get("m"));
            path = request.get("n") == null ? "" : String.valueOf(request.get("n"));
            content = request.get("c") == null ? "" : unbase64(String.valueOf(request.get("c")));
        } catch (RuntimeException e) {
            return fail("The request could not be read.");
        }
        Map<String, String> files = FILES.computeIfAbsent(user + " " + r.param("m"), k -> new TreeMap<>());
        switch (action) {
            case "l":
                return success(List.copyOf(files.keySet()));
            case "o":
            case "d":
                if (!files.containsKey(path)) {
                    return fail("No such file: " + path);
                }
                return success(base64(Json.write(Json.object("n", path, "c", base64(files.get(path))))));
            case "s":
                if (path.isEmpty()) {
                    return fail("No file name was given.");
                }
                files.put(path, content);
                return success(path);
            default:
                return fail("Unknown request: " + action);
        }
    }

    /** The files kept for a user and app code: name to content. */
    static synchronized Map<String, String> files(String user, String app) {
        return Collections.unmodifiableMap(new TreeMap<>(FILES.getOrDefault(user + " " + app, Map.of())));
    }

    static synchronized void reset() {
        FILES.clear();
    }

    private static Reply success(Object data) {
        return Http.text(Json.write(Json.object("result", "success", "data", data, "time", System.currentTimeMillis())));
    }

    private static Reply fail(String reason) {
        return Http.text(Json.write(Json.object("result", "fail", "reason", reason)));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }

    private static String unbase64(String text) {
        return new String(Base64.getDecoder().decode(text), UTF_8);
    }
}
