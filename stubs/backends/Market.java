package backends;

import backends.Http.Reply;
import backends.Http.Request;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/*
 * Stand-in for the maker's app market (market.quillworks.example): update checks, promoted apps,
 * the app list, market events and app images; not the real service. The apps come from
 * market.json; market events are kept in memory.
 */
final class Market {
    private static final List<Map<String, Object>> APPS = Http.rows(Http.data("market.json"));
    /** The keys of the app list; the promoted apps have all but category. */
    private static final List<String> LIST_KEYS = List.of("appid", "app_name", "description", "icon", "apk_file",
            "androidmarket", "amazon_market", "feature", "category");
    private static final List<String> AD_KEYS = LIST_KEYS.subList(0, 8);
    private static final List<String> EVENT_TYPES = List.of("launch", "purchase", "event");
    private static final List<Map<String, String>> EVENTS = new ArrayList<>();

    private Market() {
    }

    static Reply handle(Request r) {
        String path = r.path();
        if (path.startsWith("/features/") || path.startsWith("/icons/")) {
            String file = path.substring(path.indexOf('/', 1) + 1);
            String key = path.startsWith("/icons/") ? "icon" : "feature";
            return APPS.stream().anyMatch(app -> file.equals(app.get(key))) ? Http.png(key + " " + file) : null;
        }
        String asking = r.param("a");
        return switch (path) {
            case "/app_resources/new_check_for_updates.php" -> Http.text(checkUpdate(asking, r.param("v")));
            case "/app_resources/tv_ad_native.php" -> Http.text(apps(app -> !app.get("appid").equals(asking), AD_KEYS));
            case "/app_resources/app_list.php" -> Http.text(apps(app -> matches(app, r.param("q")), LIST_KEYS));
            case "/app_resources/market_event.php" -> Http.text(event(r.params()));
            default -> null;
        };
    }

    /** "current" unless the app in market.json has a newer version than v; then its update location. */
    private static String checkUpdate(String appId, String version) {
        for (Map<String, Object> app : APPS) {
            if (app.get("appid").equals(appId) && compare(version, (String) app.get("version")) < 0) {
                return (String) app.get("update_location");
            }
        }
        return "current";
    }

    /** Compares dotted version numbers: 5.10 is newer than 5.9, and 5.2 equals 5.2.0. */
    static int compare(String a, String b) {
        String[] x = a == null ? new String[0] : a.trim().split("\\.");
        String[] y = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int order = part(x, i).compareTo(part(y, i));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    private static BigInteger part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? BigInteger.ZERO : new BigInteger(digits);
    }

    private static boolean matches(Map<String, Object> app, String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        return ((String) app.get("category")).toLowerCase(Locale.ROOT).contains(q)
                || ((String) app.get("app_name")).toLowerCase(Locale.ROOT).contains(q);
    }

    private static String apps(Predicate<Map<String, Object>> wanted, List<String> keys) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> app : APPS) {
            if (wanted.test(app)) {
                Map<String, Object> row = Json.object();
                keys.forEach(key -> row.put(key, app.get(key)));
                list.add(row);
            }
        }
        return Json.write(list);
    }

    private static synchronized String event(Map<String, String> fields) {
        if (!EVENT_TYPES.contains(fields.get("t"))) {
            return "fail: unknown event type";
        }
        EVENTS.add(Http.frozen(fields));
        return "ok";
    }

    static synchronized List<Map<String, String>> events() {
        return List.copyOf(EVENTS);
    }

    static synchronized void reset() {
        EVENTS.clear();
    }
}
