package backends.https;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/*
 * Stand-in plumbing for the maker's https servers; not the real service. Loaded by the JDK for every
 * https URL when -Djava.protocol.handler.pkgs=backends is set: https://<host>[:port]/<file> is sent,
 * without a proxy, to http://127.0.0.1:<backends.port>/<host>/<file>, where backends.Backends answers.
 */
public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        String port = System.getProperty("backends.port");
        if (port == null) {
            throw new IOException("backend stand-ins are not running");
        }
        URL local = new URL("http", "127.0.0.1", Integer.parseInt(port), "/" + u.getHost() + u.getFile());
        return local.openConnection(Proxy.NO_PROXY);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
