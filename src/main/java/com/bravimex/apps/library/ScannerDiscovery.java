/*
 * Finds servers on the local network and sends them scan and raw-print commands over HTTP. The
 * constructor starts one ServerProbe thread for each address that shares the device IP's first
 * three parts, ending 1 to 255, on port 2734. An address that answers becomes a ServerInfo named
 * by its first reply line and is added to the shared servers list. It then gets a capabilities
 * request, whose JSON reply fills in its name, raw-print settings and scanners. scanImage and
 * printRaw pick servers from that list and post to them through RequestTask, and scan results come
 * back through the ScanResultListener.
 */
package com.bravimex.apps.library;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScannerDiscovery {
    /**
     * One scanner as reported by a server; equals is not overridden, so scanImage finds it by
     * identity in a server's list.
     */
    public class Scanner {
        private String id;
        private String name;
        private boolean flatbed = false;
        private boolean feeder = false;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFlatbed(boolean flatbed) {
            this.flatbed = flatbed;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setFeeder(boolean feeder) {
            this.feeder = feeder;
        }

        public boolean hasFlatbed() {
            return flatbed;
        }

        public boolean hasFeeder() {
            return feeder;
        }

    }
    /**
     * One server: the probe sets url and a first name, and the capabilities reply may replace the
     * name and adds raw-print details and scanners.
     */
    public class ServerInfo {
        private String serverName;
        private String url;
        private boolean rawPrintSupported;
        private String rawPrintName;
        private String rawPrintConfig;
        private ArrayList<Scanner> scanners = new ArrayList<Scanner>();

        public void addScanner (Scanner scanner) {
            scanners.add(scanner);
        }

        public void setRawPrintName(String name) {
            this.rawPrintName = name;
        }

        public void setRawPrintSupported(boolean v) {
            this.rawPrintSupported = v;
        }

        public boolean isRawPrintSupported() {
            return rawPrintSupported;
        }

        public String getRawPrintName() {
            return rawPrintName;
        }

        public void setRawPrintConfig(String config) {
            rawPrintConfig = config;
        }

        public String getRawPrintConfig() {
            return rawPrintConfig;
        }

        public void setServerName(String name) {
            serverName = name;
        }

        public String getServerName() {
            return serverName;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Swaps in a new list rather than emptying the old one, so a list already returned by
         * getScanners keeps its entries.
         */
        public void clearScanners() {
            scanners = new ArrayList<Scanner>();
        }

        public ArrayList<Scanner> getScanners() {
            return scanners;
        }


    }

    /**
     * Sends one command to one server off the main thread, then handles the reply in
     * onPostExecute. With a payload the request is a POST of its UTF-8 text; without one, no
     * method is set here.
     */
    private class RequestTask extends AsyncTask {
        private ServerInfo server;
        private String command;
        private String payload;

        public RequestTask(ServerInfo server, String command, String payload) {
            this.command = command;
            this.server = server;
            this.payload = payload;
            Log.d("AALSRH", "INTERFACE METHOD: " + this.command);
        }

        /**
         * Returns the reply's first line, or "fail" when anything throws, such as a refused or
         * timed-out connection.
         */
        protected String sendRequest(List<Pair>... forms) {
            String out = "fail";
            try {
                String url = server.getUrl() + "/" + command;
                Log.d("AALSRH", "TRYING: " + url);
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(url).openConnection();
                connection.setDoOutput(true);
                // 2 * 60 * 1000 = 120000 ms, two minutes; this bounds connecting only, and no read
                // timeout is set.
                connection.setConnectTimeout(2 * 60 * 1000);

                if (payload != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);


                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(payload);
                    writer.flush();
                    writer.close();
                    os.close();

                }

                connection.connect();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                // Only the first line is kept; an empty body gives null, which handleResponse
                // ignores.
                out = reader.readLine();
                reader.close();
                connection.disconnect();
                Log.d("AALSRH", "GOT BACK: " + out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return out;
        }

        /**
         * Acts by command: scanimage passes the result to the waiting listener, capabilities
         * parses it into the server, and any other command, printraw among them, has its reply
         * dropped. A null result does nothing, so a pending scan listener then goes uncalled.
         */
        protected void handleResponse(String result) {
            if (result != null) {

                if (command.contentEquals("scanimage")) {
                    if (listener != null) {
                        // a failed request is answered with no result, as a missing scanner is
                        listener.onScanResult(result.contentEquals("fail") ? null : result);
                        // Cleared so each scanImage call answers its listener at most once.
                        listener = null;
                    }
                }

                if (command.contentEquals("capabilities")) {

                    try {
                        // A "fail" result or a missing key throws and stops parsing there, leaving
                        // the fields already set, and the probe's name when even "server" is
                        // absent.
                        JSONObject json = new JSONObject(result);
                        server.setServerName(json.getString("server"));
                        server.setRawPrintSupported(json.getBoolean("rawPrint"));
                        if (server.isRawPrintSupported() == true) {
                            server.setRawPrintName(json.getString("rawPrintName"));
                            server.setRawPrintConfig(json.getString("rawPrintConfig"));
                        }
                        JSONArray scanners = json.getJSONArray("scanners");
                        // The previous scanners are dropped only when the reply lists at least
                        // one; an empty array keeps what the server had.
                        if (scanners.length() > 0) {
                            server.clearScanners();
                            for (int i = 0; i < scanners.length(); i++) {
                                JSONObject scanner = scanners.getJSONObject(i);
                                Scanner thisScanner = new Scanner();
                                // id takes the JSON "name" and name takes the JSON "id"; scanImage
                                // sends getName(), that is the JSON "id", as the scanner.
                                thisScanner.setId(scanner.getString("name")); //Weird that it is this way for it
                                thisScanner.setName(scanner.getString("id"));
                                thisScanner.setFeeder(scanner.getBoolean("hasFeeder"));
                                thisScanner.setFlatbed(scanner.getBoolean("hasFlatbed"));
                                //Check to be sure it has either a feeder or flatbed
                                if ((thisScanner.hasFeeder() == true) || (thisScanner.hasFlatbed() == true)) {
                                    server.addScanner(thisScanner);
                                }
                            }
                        }
                        Log.d("AALSRH", "PARSE SUCCESS: " + server.getServerName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((List[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResponse((String) o);
        }
    }

    /**
     * Checks one address: a first line read from it makes it a server, and any exception leaves it
     * out without a trace.
     */
    public class ServerProbe extends Thread {
        String url;

        public ServerProbe(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            try {
                URLConnection connection = new URL(this.url).openConnection();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                ServerInfo server = new ServerInfo();
                server.setServerName(reader.readLine());
                reader.close();
                server.setUrl(url);
                Log.d("AALSRH", "FOUND: " + url);
                // Capabilities are requested before the server is added, so getServers can list it
                // while its scanners are still empty.
                new RequestTask(server,"capabilities", null).execute(new List[0]);
                // Locked because up to 255 probe threads may add at the same time.
                synchronized (servers) {
                    servers.add(server);
                }
            } catch (Exception e) {
                // Nothing answering at this address
            }
        }
    }

    private ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();

    public ScannerDiscovery() {
        probeSubnet();
    }

    private void probeSubnet() {
        String ip = LanScanner.getLocalIp();
        if (ip == null) {
            return;
        }
        String[] pieces = ip.split("\\.");
        if (pieces.length < 3) {
            return;
        }
        String prefix = pieces[0] + "." + pieces[1] + "." + pieces[2] + ".";
        for (int i = 1; i < 256; i++) {
            String url = "http://" + prefix + Integer.toString(i) + ":2734";
            Log.d("RESOURCE SHARING","CHECK: " + url);
            ServerProbe probe = new ServerProbe(url);
            probe.start();
        }
    }

    /**
     * Returns the live list that probe threads keep adding to, not a copy.
     */
    public ArrayList<ServerInfo>getServers() {
        return servers;
    }

    public static interface ScanResultListener {
        public void onScanResult(String result);
    }

    private ScanResultListener listener;
    /**
     * Posts {"scanner": name, "source": source} to the first server whose list holds this very
     * Scanner, with source defaulting to "default". With no scanner or no such server, the
     * listener gets null at once. The listener is a single field, so a new call replaces one still
     * waiting.
     */
    public void scanImage(Scanner scannerData,String source, ScanResultListener scanListener) {
        listener = scanListener;
        if (source == null) {
            source = "default";
        }
        if (scannerData != null) {
            for (int i=0; i< servers.size(); i++) {
                if (servers.get(i).getScanners().contains(scannerData)) {
                    ServerInfo server = servers.get(i);
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("scanner",scannerData.getName());
                        payload.put("source",source);
                        String data = payload.toString();
                        new RequestTask(server,"scanimage", data).execute(new List[0]);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
        if (listener != null) {
            listener.onScanResult(null);
            listener = null;
        }
    }

    /**
     * printerName is compared with each server's url, not its name or rawPrintName; every matching
     * server gets a printraw POST of data, and the reply is dropped.
     */
    public void printRaw (String printerName, String data) {
        Log.d("AALSRH","PRINT RAW: " + printerName);
        Log.d("AALSRH","PRINT RAW: " + data);
        for (int i=0; i<servers.size(); i++) {
            ServerInfo server = servers.get(i);
            if (server.getUrl().contentEquals(printerName)) {
                new RequestTask(server, "printraw", data).execute(new List[0]);
            }
        }
    }
}
