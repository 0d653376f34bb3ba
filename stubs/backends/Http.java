package backends;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

/*
 * Shared plumbing of the backend stand-ins (stands in for no service): the request as they see it,
 * replies, form decoding, the data files and the small PNG that image URLs answer.
 */
final class Http {
    private Http() {
    }

    /**
     * One request to the stand-ins: host is the original https host (the first path segment), path
     * the rest ("" or "/..."), params the decoded URL query and form body together.
     */
    record Request(String host, String path, Map<String, String> params) {
        String param(String name) {
            return params.get(name);
        }

        static Request read(HttpExchange exchange) throws IOException {
            String full = exchange.getRequestURI().getPath();
            int slash = full.indexOf('/', 1);
            String host = slash < 0 ? full.substring(1) : full.substring(1, slash);
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = body(exchange);
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(form(body));
            }
            return new Request(host.toLowerCase(Locale.ROOT), slash < 0 ? "" : full.substring(slash), params);
        }
    }

    record Reply(int status, String type, byte[] body) {
    }

    static Reply text(String line) {
        return status(200, line);
    }

    static Reply status(int status, String line) {
        return new Reply(status, "text/plain; charset=utf-8", line.getBytes(UTF_8));
    }

    /** A 48x48 PNG of one colour taken from the seed, so that different images differ. */
    static Reply png(String seed) {
        int[] pixels = new int[48 * 48];
        Arrays.fill(pixels, seed.hashCode() & 0xFFFFFF);
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 48, 48, pixels, 0, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** Decodes application/x-www-form-urlencoded text (also a URL query); a repeated name keeps the last value. */
    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return fields;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** Reads the data file /backends/name from the class path. */
    static Object data(String name) {
        try (InputStream in = Http.class.getResourceAsStream("/backends/" + name)) {
            if (in == null) {
                throw new IllegalStateException("class-path resource /backends/" + name + " is missing");
            }
            return Json.parse(new String(in.readAllBytes(), UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Object list) {
        return list == null ? List.of() : (List<Map<String, Object>>) list;
    }

    /** A copy of the fields that nobody can change. */
    static Map<String, String> frozen(Map<String, String> fields) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }
}
