package com.bravimex.apps.library;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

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

/**
 * Form encoding for the library's posts, and the market client that reports launches, purchases
 * and page events of an app to the market backend.
 */
public class FormEncoder {

    /**
     * Joins the pairs as key=value with "&", both URL-encoded as UTF-8; a=1 and b="x y" give
     * a=1&b=x+y. Every pair must hold Strings.
     */
    public static String encode(List<? extends Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String) pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String) pair.second, "UTF-8"));
        }

        return result.toString();
    }

    private String marketAppId;
    private String storeId;
    private boolean tvMode;
    private String deviceType;

    public FormEncoder(Context context, String marketAppId, String storeId, boolean tvMode, String deviceType) {
        this.marketAppId = marketAppId;
        this.storeId = storeId;
        this.tvMode = tvMode;
        this.deviceType = deviceType;
    }

    public void trackLaunch(String version) {
        post("launch", version, "", "", "");
    }

    public void trackPurchase(String price) {
        post("purchase", price, "", "", "");
    }

    public void sendEvent(String version, String a, String b, String c) {
        post("event", version, a, b, c);
    }

    /**
     * Posts one market event on a background thread; the reply is not read further.
     */
    private void post(String type, String value, String a, String b, String c) {
        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("t", type));
        params.add(new Pair("a", marketAppId));
        params.add(new Pair("p", storeId));
        params.add(new Pair("v", value));
        params.add(new Pair("tv", tvMode ? "1" : "0"));
        params.add(new Pair("d", deviceType));
        params.add(new Pair("x", a));
        params.add(new Pair("y", b));
        params.add(new Pair("z", c));
        new MarketPostTask().execute(params);
    }

    private static class MarketPostTask extends AsyncTask<List<Pair>, Void, String> {
        @Override
        protected String doInBackground(List<Pair>... params) {
            return post("https://market.quillworks.example/app_resources/market_event.php", params[0]);
        }
    }

    /**
     * Posts the pairs as a form and returns the first line of the reply, or null when the post
     * fails. Blocks: call it off the UI thread.
     */
    public static String post(String url, List<? extends Pair> params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(encode(params));
            writer.flush();
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            return in.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
