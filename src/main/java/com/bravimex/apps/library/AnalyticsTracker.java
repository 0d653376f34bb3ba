/*
 * Sends usage hits (events, screen views and transactions) to the Google Analytics collection
 * endpoint as URL-encoded POST bodies. The constructor fixes the app details, resolves an
 * installer package, and loads or creates a persistent random client ID in private preferences.
 * Each public track method builds a parameter list through one of three private senders, and every
 * sender hands its list to a fresh SendHitTask that posts it off the main thread. Several methods
 * also send a copy to a second, fixed tracking ID, and no caller ever reads a hit's result.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class AnalyticsTracker {

    /**
     * Random UUID string kept under "ah_uuid"; the same value goes in every hit's cid, so all hits
     * from one install share it.
     */
    private String clientId;
    private String trackingId;
    private String packageName;
    private String appName;
    private String appVersion;
    /**
     * Installer package or a store-based fallback; it is only sent with a hit when it contains a
     * dot.
     */
    private String installerPackage;
    private Context context;
    private SharedPreferences prefs;


    public AnalyticsTracker(Context applicationContext, String trackingId, String appName, String appVersion, String storeID) {

        // Load basic app info
        this.context = applicationContext;
        this.trackingId = trackingId;
        this.appName = appName;
        this.appVersion = appVersion;
        this.packageName = applicationContext.getPackageName();


        // Check for valid installer package
        installerPackage = applicationContext.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null name or one without a dot counts as unknown; storeID "1", "2" or "3" then picks a
        // fixed package, and any other storeID leaves the value as it was, possibly null.
        if (installerPackage == null || !installerPackage.contains(".")) {
            if ("1".equals(storeID)) installerPackage = "com.bravimex.market";
            if ("2".equals(storeID)) installerPackage = "com.android.vending"; // Google Play
            if ("3".equals(storeID)) installerPackage = "com.amazon.venezia"; // Amazon AppStore
        }

        // Load client ID
        this.prefs = applicationContext.getSharedPreferences("ah_prefs", Context.MODE_PRIVATE);
        // "0" marks a missing ID; the first run generates a UUID and stores it with apply, so
        // later instances reuse the same client ID.
        this.clientId = prefs.getString("ah_uuid", "0");
        if (clientId.contentEquals("0")) {
            clientId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ah_uuid", clientId);
            editor.apply();
        }

    }

    /**
     * Joins the pairs in list order as key=value separated by "&", URL-encoding both sides as
     * UTF-8: ("t","event") and ("el","a b") give "t=event&el=a+b". A null key or value makes
     * URLEncoder throw, which postHit catches, so that hit is dropped.
     */
    private String buildQuery(List<Pair> params) throws UnsupportedEncodingException {

        StringBuilder query = new StringBuilder();

        boolean first = true;

        for (Pair p : params) {
            if (first) first = false;
            else query.append("&");

            query.append(URLEncoder.encode((String) p.first, "UTF-8"));
            query.append("=");
            query.append(URLEncoder.encode((String) p.second, "UTF-8"));
        }

        return query.toString();
    }


    private void sendTransaction(String trackingId, Double Amount, String transactionID, String affiliation) {
        // Reported revenue is the amount scaled by 0.7, so an Amount of 2.0 is sent as "1.4";
        // shipping and tax are fixed at zero and currency at USD. A null Amount throws on unboxing
        // here, before any task starts.
        Double revAdjusted = Amount * 0.7;

        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("v", "1"));
        params.add(new Pair("tid", trackingId));
        params.add(new Pair("cid", clientId));
        params.add(new Pair("t", "transaction"));
        params.add(new Pair("an", appName));
        params.add(new Pair("av", appVersion));
        params.add(new Pair("ti", transactionID));
        params.add(new Pair("ta", affiliation));
        params.add(new Pair("tr", Double.toString(revAdjusted)));
        params.add(new Pair("ts", "0.00"));
        params.add(new Pair("tt", "0.00"));
        params.add(new Pair("c", "USD"));

        SendHitTask postTask = new SendHitTask();
        postTask.execute(params);
    }

    private void sendEvent(String trackingId, String Category, String Action, String Label) {

        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("v", "1"));
        params.add(new Pair("tid", trackingId));
        params.add(new Pair("cid", clientId));
        params.add(new Pair("t", "event"));
        params.add(new Pair("an", appName));
        params.add(new Pair("av", appVersion));
        params.add(new Pair("ec", Category));
        params.add(new Pair("ea", Action));
        params.add(new Pair("el", Label));

        SendHitTask postTask = new SendHitTask();
        postTask.execute(params);
    }

    private void sendAppView(String trackingId, String screenName) {

        // Resolution comes from the default display's size; 1080 by 1920 gives "1080x1920".
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        String resolution = Integer.toString(width) + "x" + Integer.toString(height);


        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("v", "1"));
        params.add(new Pair("tid", trackingId));
        params.add(new Pair("cid", clientId));
        params.add(new Pair("t", "appview"));
        params.add(new Pair("an", appName));
        params.add(new Pair("av", appVersion));
        params.add(new Pair("cd", screenName));
        params.add(new Pair("sr", resolution));
        // Repeats the constructor's dot test, so an unresolved installer simply omits aiid.
        if (installerPackage != null && installerPackage.contains(".")) params.add(new Pair("aiid", installerPackage));

        SendHitTask postTask = new SendHitTask();
        postTask.execute(params);
    }

    public void trackInstall(String AppEdition) {

        // A stored 0 means the install hasn't been reported yet; the flag is set to 1 right after
        // the edition events are queued, so later calls send nothing even if those posts fail.
        int installFlag = prefs.getInt("installFlag", 0);
        if (installFlag == 0) {
            sendEvent(trackingId, "Installation", "Edition", AppEdition);
            sendEvent("UA-XXXXXXXX-16", "Installation", "Edition", AppEdition);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("installFlag", 1);
            editor.apply();
            // The package check events go out only on that first run and only when the package
            // name is not blank.
            if (packageName != null && packageName.trim().length() > 0) {
                sendEvent(trackingId, "Package Check", "Android", packageName);
                sendEvent("UA-XXXXXXXX-16", "Android Package Check", appName, packageName);
            }
        }

    }

    public void trackAppView(String Tracker, String ActivityName) {

        sendAppView(Tracker, ActivityName);

    }

    public void trackTransaction(String Tracker, String Store, Double Revenue) {

        // nextInt(8999) yields 0 to 8998, so IDs run from "t1000" to "t9998"; the same ID goes to
        // both trackers so their two records match.
        String TransactionID = "t" + Integer.toString(new Random().nextInt(9000 - 1) + 1000);

        sendTransaction(trackingId, Revenue, TransactionID, Store);
        sendTransaction("UA-XXXXXXXX-17", Revenue, TransactionID, Store);

    }

    public void trackEvent(String Category, String Action, String Label, boolean trackSecondary) {

        sendEvent(trackingId, Category, Action, Label);
        // With trackSecondary, the identical event is also sent to the fixed secondary tracking
        // ID.
        if (trackSecondary) sendEvent("UA-XXXXXXXX-16", Category, Action, Label);

    }

    public void trackCheckout(String Product, String Vendor) {

        sendEvent(trackingId, "Checkout", Vendor, Product);

    }

    public void trackScreen(String ScreenName, boolean trackSecondary) {

        sendAppView(trackingId, ScreenName);
        // The secondary view reports appName as its screen name instead of ScreenName.
        if (trackSecondary) sendAppView("UA-XXXXXXXX-16", appName);

    }


    // Does nothing.
    public void placeholder(String trackerID, String placeolerID) {

    }


    /**
     * Posts one parameter list per execution; only the first list handed to execute is read.
     */
    private class SendHitTask extends AsyncTask<List<Pair>, Void, String> {

        @Override
        protected String doInBackground(List<Pair>... params) {
            return postHit(params);
        }

        protected String postHit(List<Pair>[] params) {

            try {
                URL url = new URL("https://www.google-analytics.com/collect");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is written, flushed and closed before the response stream is opened.
                writer.write(buildQuery(params[0]));
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                // Only the first response line is read and returned; on any exception the stack
                // trace is printed and null comes back, so failures never reach the caller.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = reader.readLine();
                reader.close();
                urlConnection.disconnect();

                return line;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

    }

}
