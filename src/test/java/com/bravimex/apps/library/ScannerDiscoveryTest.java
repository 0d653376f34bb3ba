/*
 * Checks ScannerDiscovery against the loopback scan server that Backends runs. Construction starts
 * discovery, which fills getServers in the background, so Wait polls until one server with one
 * scanner is listed. scanImage answers through its callback with a "scanned:" result, or with null
 * when the scanner has no server or the request fails. printRaw delivers text that Backends
 * records.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backends.Backends;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Wait;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ScannerDiscoveryTest {
    @Test
    public void findsTheScanServerScansAndPrints() {
        Backends.reset();
        ScannerDiscovery discovery = new ScannerDiscovery();
        Wait.until(() -> discovery.getServers().size() == 1 && discovery.getServers().get(0).getScanners().size() == 1);

        ScannerDiscovery.ServerInfo server = discovery.getServers().get(0);
        assertEquals("http://127.0.0.1:2734", server.getUrl());
        assertEquals("Loopback Scan Station", server.getServerName());
        assertTrue(server.isRawPrintSupported());
        ScannerDiscovery.Scanner scanner = server.getScanners().get(0);
        assertTrue(scanner.hasFlatbed() && scanner.hasFeeder());

        List<String> results = new ArrayList<>();
        discovery.scanImage(scanner, "feeder", results::add);
        Wait.until(() -> results.size() == 1);
        assertTrue(results.get(0).startsWith("scanned:"));
        // Backends records each scan request, so the source passed to scanImage can be checked on
        // the server side.
        assertEquals("feeder", Backends.scans().get(0).get("source"));

        // a scanner that no server has is answered at once with no result
        discovery.scanImage(discovery.new Scanner(), null, results::add);
        // This answer comes before scanImage returns, so no wait is needed.
        assertNull(results.get(1));

        // a scan request that fails is answered with no result, not with its error text
        ScannerDiscovery.ServerInfo gone = discovery.new ServerInfo();
        // Nothing listens on port 1, so the scan request to this server fails.
        gone.setUrl("http://127.0.0.1:1");
        ScannerDiscovery.Scanner unreachable = discovery.new Scanner();
        gone.addScanner(unreachable);
        discovery.getServers().add(gone);
        discovery.scanImage(unreachable, null, results::add);
        Wait.until(() -> results.size() == 3);
        assertNull(results.get(2));

        discovery.printRaw(server.getUrl(), "RECEIPT 42");
        Wait.until(() -> Backends.printed().contains("RECEIPT 42"));
    }
}
