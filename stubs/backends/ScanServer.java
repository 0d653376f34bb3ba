package backends;

import backends.Http.Reply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/*
 * Stand-in for a LAN scan and print server (a device reached over plain http on port 2734); not a
 * real device. It listens on 127.0.0.1:2734 only; scans answer a line computed from the request,
 * and scan requests and raw print jobs are kept in memory.
 */
final class ScanServer {
    static final int PORT = 2734;
    static final String NAME = "Loopback Scan Station";
    /** The app reads "name" as the scanner's id and "id" as its name, and sends that name to scanimage. */
    private static final List<Map<String, Object>> SCANNERS = List.of(
            Json.object("name", "desk-flatbed", "id", "Desk Flatbed", "hasFeeder", true, "hasFlatbed", true),
            Json.object("name", "web-camera", "id", "Web Camera", "hasFeeder", false, "hasFlatbed", false));
    private static final List<Map<String, String>> SCANS = new ArrayList<>();
    private static final List<String> PRINTED = new ArrayList<>();
    private static HttpServer server;

    private ScanServer() {
    }

    static synchronized void start(Executor executor) {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            System.err.println("backends: no scan server stand-in, 127.0.0.1:" + PORT + " is taken (" + e + ")");
            return;
        }
        server.createContext("/", ScanServer::serve);
        server.setExecutor(executor);
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String body = Http.body(exchange);
        Reply reply = switch (exchange.getRequestURI().getPath()) {
            case "/" -> Http.text(NAME);
            case "/capabilities" -> Http.text(Json.write(Json.object("server", NAME, "rawPrint", true,
                    "rawPrintName", "Loopback Receipt Printer", "rawPrintConfig", "escpos;width=48", "scanners", SCANNERS)));
            case "/scanimage" -> Http.text(scan(body));
            case "/printraw" -> Http.text(print(body));
            default -> Http.status(404, "not found");
        };
        Http.send(exchange, reply);
    }

    /** Body {"scanner": name, "source": "default" | "flatbed" | "feeder"}. */
    private static synchronized String scan(String body) {
        String scanner;
        String source;
        try {
            Map<?, ?> request = (Map<?, ?>) Json.parse(body);
            scanner = String.valueOf(request.get("scanner"));
            source = request.get("source") == null ? "default" : String.valueOf(request.get("source"));
        } catch (RuntimeException e) {
            return "error: bad request";
        }
        Map<String, Object> device = SCANNERS.stream()
                .filter(s -> scanner.equals(s.get("id")) || scanner.equals(s.get("name"))).findFirst().orElse(null);
        if (device == null) {
            return "error: unknown scanner";
        }
        boolean feeder = (Boolean) device.get("hasFeeder");
        boolean flatbed = (Boolean) device.get("hasFlatbed");
        boolean can = switch (source) {
            case "feeder" -> feeder;
            case "flatbed" -> flatbed;
            default -> feeder || flatbed;
        };
        if (!can) {
            return "error: " + scanner + " cannot scan from " + source;
        }
        SCANS.add(Map.of("scanner", scanner, "source", source));
        return "scanned:" + scanner + ":" + source + ":" + SCANS.size();
    }

    private static synchronized String print(String body) {
        if (body.isEmpty()) {
            return "error: nothing to print";
        }
        PRINTED.add(body);
        return "ok";
    }

    static synchronized List<Map<String, String>> scans() {
        return List.copyOf(SCANS);
    }

    static synchronized List<String> printed() {
        return List.copyOf(PRINTED);
    }

    static synchronized void reset() {
        SCANS.clear();
        PRINTED.clear();
    }
}
