package backends;

import backends.Http.Reply;
import backends.Http.Request;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/*
 * Stand-in for the maker's web servers while the app runs under test; not the real services. One
 * HttpServer on 127.0.0.1 (an ephemeral port) answers for every https host of the app:
 * backends.https.Handler turns https://<host>/<file> into http://127.0.0.1:<port>/<host>/<file>,
 * and requests are routed on that first path segment. start() also starts the LAN scan server
 * stand-in on 127.0.0.1:2734. Everything kept lives in memory for the life of the JVM.
 * Tests keep this package out of Robolectric's sandbox, so one server and one kept state serve
 * the whole JVM.
 */
public final class Backends {
    private static final Map<String, Function<Request, Reply>> HOSTS = Map.of(
            "accounts.quillworks.example", Accounts::signIn,
            "accounts.studio.example", Accounts::accountInfo,
            "tokens.studio.example", Accounts::tokens,
            "cloud.studio.example", Cloud::handle,
            "www.quillbrook.example", HighScoreServer::handle,
            "accounts.quillbrook.example", HighScoreServer::avatar,
            "market.quillworks.example", Market::handle,
            "store.example", Inbox::feedback,
            "www.google-analytics.com", Inbox::analytics,
            "store.northwind.example", Inbox::licence);
    private static HttpServer server;

    private Backends() {
    }

    /** Starts the stand-ins once per JVM, sets the system property backends.port and returns that port. */
    public static synchronized int start() {
        if (server == null) {
            ExecutorService executor = Executors.newFixedThreadPool(4, task -> {
                Thread thread = new Thread(task, "backends");
                thread.setDaemon(true);
                return thread;
            });
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", Backends::serve);
            server.setExecutor(executor);
            server.start();
            System.setProperty("backends.port", Integer.toString(server.getAddress().getPort()));
            ScanServer.start(executor);
        }
        return server.getAddress().getPort();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request r = Request.read(exchange);
            Function<Request, Reply> route = HOSTS.get(r.host());
            reply = route == null ? null : route.apply(r);
            if (reply == null) {
                reply = Http.status(404, "not found: " + r.host() + r.path());
            }
        } catch (RuntimeException | LinkageError e) {
            reply = Http.status(500, "stand-in error: " + e);
        }
        Http.send(exchange, reply);
    }

    /** Analytics hits to www.google-analytics.com/collect, each with its fields. */
    public static List<Map<String, String>> hits() {
        return Inbox.hits();
    }

    /** Feedback posts (a, p, c, v, d, ape). */
    public static List<Map<String, String>> feedback() {
        return Inbox.feedback();
    }

    /** Market events (t, a, p, v, ...) that were accepted. */
    public static List<Map<String, String>> marketEvents() {
        return Market.events();
    }

    /** Licence activation attempts (id, key, license, phrase, and "endpoint"); all were refused. */
    public static List<Map<String, String>> activations() {
        return Inbox.activations();
    }

    /** Bodies posted to the scan server's /printraw. */
    public static List<String> printed() {
        return ScanServer.printed();
    }

    /** Scans made by the scan server (scanner, source). */
    public static List<Map<String, String>> scans() {
        return ScanServer.scans();
    }

    /** User names of the live sessions, in sign-in order. */
    public static List<String> sessions() {
        return Accounts.sessions();
    }

    /** The cloud files of a user (as in accounts.json) and app code: name to content. */
    public static Map<String, String> cloudFiles(String user, String appCode) {
        return Cloud.files(user, appCode);
    }

    /** Forgets all kept state (sessions, cloud files, scores, trophies, posts, scans, prints). */
    public static void reset() {
        Accounts.reset();
        Cloud.reset();
        HighScoreServer.reset();
        Market.reset();
        Inbox.reset();
        ScanServer.reset();
    }
}
