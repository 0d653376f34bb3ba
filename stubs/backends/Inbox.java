package backends;

import backends.Http.Reply;
import backends.Http.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the servers that only receive: the maker's feedback inbox (store.example), the
 * analytics collector (www.google-analytics.com) and the licence activation server
 * (store.northwind.example), which here ALWAYS refuses; not the real services. What arrives is
 * kept in memory.
 */
final class Inbox {
    private static final List<Map<String, String>> FEEDBACK = new ArrayList<>();
    private static final List<Map<String, String>> HITS = new ArrayList<>();
    private static final List<Map<String, String>> ACTIVATIONS = new ArrayList<>();

    private Inbox() {
    }

    /** store.example: POST app_resources/feedback.php with a, p, c (the comment), v, d and ape. */
    static synchronized Reply feedback(Request r) {
        if (!r.path().equals("/app_resources/feedback.php")) {
            return null;
        }
        String comment = r.param("c");
        if (comment == null || comment.isBlank()) {
            return Http.text("fail: the comment is empty");
        }
        FEEDBACK.add(Http.frozen(r.params()));
        return Http.text("Feedback received");
    }

    /** www.google-analytics.com: POST collect, one hit. */
    static synchronized Reply analytics(Request r) {
        if (!r.path().equals("/collect")) {
            return null;
        }
        HITS.add(Http.frozen(r.params()));
        return Http.text("ok");
    }

    /**
     * store.northwind.example: POST activate_product.php or volume_activation.php with id, key,
     * license (and phrase). The attempt is kept, with the script's name as "endpoint", and always
     * refused: no reply line here is "success".
     */
    static synchronized Reply licence(Request r) {
        boolean volume = r.path().equals("/app_resources/volume_activation.php");
        if (!volume && !r.path().equals("/app_resources/activate_product.php")) {
            return null;
        }
        Map<String, String> attempt = new LinkedHashMap<>(r.params());
        attempt.put("endpoint", volume ? "volume_activation" : "activate_product");
        ACTIVATIONS.add(Http.frozen(attempt));
        String licence = r.param("license");
        if (licence == null || licence.isBlank()) {
            return Http.text("No license key was given.");
        }
        return Http.text(volume ? "This volume license could not be activated." : "This license key could not be activated.");
    }

    static synchronized List<Map<String, String>> feedback() {
        return List.copyOf(FEEDBACK);
    }

    static synchronized List<Map<String, String>> hits() {
        return List.copyOf(HITS);
    }

    static synchronized List<Map<String, String>> activations() {
        return List.copyOf(ACTIVATIONS);
    }

    static synchronized void reset() {
        FEEDBACK.clear();
        HITS.clear();
        ACTIVATIONS.clear();
    }
}
