/*
 * Manages one user's sign-in to an account server and sends file requests to a cloud server for an
 * Android app. The constructor reads two session ids from shared preferences and, when both are
 * set, calls fetchAccountInfo. FormPostTask then either fills the profile fields and sets
 * loggedIn, opens the login dialog again with remembered credentials, or logs out. Cloud calls go
 * through sendRequest, which needs loggedIn to be true. It wraps the request as base64 JSON and
 * posts it on a new thread via postToCloud; handleResponse turns the single reply line into a
 * CloudResponse for the callback. Session ids, loggedIn and the preference keys sida, sidb, aasun,
 * aaspw and aaap are shared state, written by the login listener, FormPostTask.handleResult and
 * logout.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudAccount {
    /**
     * Used for preferences, dialogs, starting browser intents, the connectivity service and
     * runOnUiThread, so it has to stay alive while this object is in use.
     */
    private FragmentActivity activity;
    /**
     * Loaded by the constructor only when an api key is given; isPremium loads it lazily if it is
     * still null.
     */
    private SharedPreferences prefs;

    private String appName; // user's friendly name for the application
    private String appCode; // the appcode or packagecode this app uses
    private String apiKey; // an api key provided for this app

    private boolean forcePremium; // handed to the login dialog
    private boolean readOnly; // disables the support menu and implies forcePremium

    /**
     * Becomes true only in FormPostTask.handleResult, after the account server returns a profile
     * that parses; cloud requests and the profile getters all check it.
     */
    private boolean loggedIn = false;
    /**
     * "0" marks a missing session id; the constructor checks the account only when both ids differ
     * from "0".
     */
    private String sessionIdA = "0";
    private String sessionIdB = "0";
    /**
     * The automatic sign-in in handleResult needs this to differ from "0", so in a new run, where
     * it starts as "0", a failed session check leads to logout.
     */
    private String savedPassword = "0"; // kept in memory only, for signing in again in this run

    /**
     * The profile fields come from the server keys un, em, bd, pre, pp, dt and bl; they stay null
     * until the first successful check and are set back to null by logout.
     */
    private String userName;
    private String email;
    private String birthDate;
    /**
     * isPremium treats exactly "1" as premium.
     */
    private String premiumStatus;
    /**
     * "0" means no picture; any other value is a file name appended to the images path in
     * getAvatarUrl.
     */
    private String profilePicture;
    /**
     * Passed to the about dialog; showProfileDialog turns null or "0" into null.
     */
    private String dateTime;
    /**
     * hasBlockLevel treats "0" as no block.
     */
    private String blockLevel;

    /**
     * Both listeners start as null, and each notification is skipped while its listener is unset.
     */
    private SessionListener stateListener = null;
    private PremiumListener premiumListener = null;

    /**
     * apiKey must not be null. When it is "0", construction stops early: appCode, apiKey, appName
     * and prefs stay null, the session ids stay "0" and isLoggedIn stays false.
     */
    public CloudAccount(FragmentActivity activity, String appName, String appCode, String apiKey, boolean readOnly, boolean forcePremium) {
        this.activity = activity;
        this.forcePremium = forcePremium;
        this.readOnly = readOnly;
        // This runs before the api key check, so readOnly forces forcePremium even when no key is
        // given.
        if (readOnly) this.forcePremium = true;
        if (apiKey.contentEquals("0")) return; // no api key

        this.appCode = appCode;
        this.apiKey = apiKey;
        this.appName = appName;

        // Uses the same preference file that isPremium reads.
        if (prefs == null) prefs = activity.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE);
        sessionIdA = prefs.getString("sida", "0");
        sessionIdB = prefs.getString("sidb", "0");
        // Both ids are needed. For example, "abc" with "0" skips the check, so the user stays
        // signed out until the login dialog succeeds.
        if (!sessionIdA.contentEquals("0") && !sessionIdB.contentEquals("0")) fetchAccountInfo();
    }

    /**
     * Handed to every LoginFragment this class shows, both from showLoginDialog and from the
     * automatic sign-in in handleResult.
     */
    private LoginFragment.LoginListener loginListener = new LoginFragment.LoginListener() {
        @Override
        public void onLoginResult(DialogFragment dialog, boolean success, String sessIdA, String sessIdB, String savedUserName, String savedPassword, String desiredAppName) {
            dialog.dismiss();
            // Reset even on success, because loggedIn only becomes true after fetchAccountInfo's
            // reply parses; cloud requests made in the meantime fail with "not logged in".
            loggedIn = false;
            if (success) {
                sessionIdA = sessIdA;
                sessionIdB = sessIdB;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("sida", sessionIdA);
                editor.putString("sidb", sessionIdB);
                editor.putString("aasun", savedUserName);
                editor.putString("aaspw", "0"); // the password is never stored; this clears an older copy
                editor.apply();
                // Kept so that handleResult can open the login dialog again with these credentials
                // if a later session check fails.
                CloudAccount.this.savedPassword = savedPassword;

                // make sure we are logged in
                fetchAccountInfo();
            } else { // not logged in, so clear all cloud connection stuff
                // Clears the ids and every stored preference, including aaap, so isPremium reports
                // false afterwards. Unlike logout, this path leaves the profile fields alone and
                // does not notify the state listener.
                sessionIdA = "0";
                sessionIdB = "0";

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("aaap", "0");
                editor.putString("aasun", "0");
                editor.putString("aaspw", "0");
                editor.putString("sida", "0");
                editor.putString("sidb", "0");
                editor.apply();
            }
        }
    };

    /**
     * Called with true after a profile loads and with false from logout.
     */
    private void notifyStateChanged(boolean success) {
        if (stateListener != null) stateListener.onStateChanged(success);
    }

    /**
     * Handles the keys "signout", "manage" and "premium" that showAccountMenu offers; each key
     * matches at most one of the independent checks.
     */
    private OptionDialog.OptionSelectedListener accountMenuListener = new OptionDialog.OptionSelectedListener() {
        @Override
        public void onDialogOptionSelected(DialogOption option) {
            if (option == null || option.getKey() == null) return;

            if (option.getKey().contentEquals("signout")) {
                logout();
            }

            if (option.getKey().contentEquals("manage")) {
                Intent accountPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.studio.example"));
                activity.startActivity(accountPage);
            }

            if (option.getKey().contentEquals("premium")) {
                // Users who are already premium are ignored, so the premium listener only ever
                // hears from users who are not.
                if (isPremium()) return;
                if (premiumListener != null) premiumListener.onPremiumRequested();
            }
        }
    };

    /**
     * Runs on the UI thread, called from fetchAvatar's posted runnables with either the fetched
     * avatar URL or an empty string.
     */
    private void showProfileDialog(boolean canLogout, boolean showLogout, final String avatarUrl, String currentApp, String currentDev, String swVersion) {
        String lc = dateTime;
        if (lc == null || lc.contentEquals("0")) lc = null;

        // This works out to canLogout || showLogout. For example, canLogout false with showLogout
        // true gives true, and both false gives false.
        boolean correctedLogout = false;
        if (showLogout == true) correctedLogout = true;
        else {
            if (canLogout == true) correctedLogout = true;
        }
        // supportMenuListener is passed in so that the dialog's options are routed to the
        // page-opening handler below.
        AboutDialogs.showAboutDialog(activity, appName, currentApp, currentDev, supportMenuListener, correctedLogout, lc, avatarUrl, showLogout, swVersion);
    }

    /**
     * Each known key opens a fixed web page in the browser. Only a null option is checked here,
     * and readOnly turns every option off.
     */
    private OptionDialog.OptionSelectedListener supportMenuListener = new OptionDialog.OptionSelectedListener() {
        @Override
        public void onDialogOptionSelected(DialogOption option) {
            if (option == null) return;
            if (readOnly) return;

            if (option.getKey().contentEquals("about")) { // the app page
                // The page path comes from the app name, lower-cased with spaces turned into
                // hyphens; for example "My Book App" becomes "my-book-app/".
                String url = "http://apps.studio.example/" + appName.toLowerCase().replace(" ", "-") + "/";
                Intent appPage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(appPage);
            }

            if (option.getKey().contentEquals("developer")) { // the dev page
                Intent devPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/profile.php?u=devuser"));
                activity.startActivity(devPage);
            }

            if (option.getKey().contentEquals("support")) { // the support page
                Intent suppPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/viewpage.php?p=4"));
                activity.startActivity(suppPage);
            }

            if (option.getKey().contentEquals("theapeshow")) {
                Intent theapeshowPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/viewpage.php?p=the-show"));
                activity.startActivity(theapeshowPage);
            }

            if (option.getKey().contentEquals("apetwit")) {
                Intent devPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplestudio"));
                activity.startActivity(devPage);
            }

            if (option.getKey().contentEquals("devtwit")) {
                Intent devPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/devuser"));
                activity.startActivity(devPage);
            }

            if (option.getKey().contentEquals("youtube")) {
                Intent devPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/examplestudio"));
                activity.startActivity(devPage);
            }

            if (option.getKey().contentEquals("donate")) {
                Intent devPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/donation/"));
                activity.startActivity(devPage);
            }

            if (option.getKey().contentEquals("patreon")) {
                Intent devPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.patreon.com/examplestudio"));
                activity.startActivity(devPage);
            }

            if (option.getKey().contentEquals("hangar")) {
                Intent devPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000"));
                activity.startActivity(devPage);
            }
        }
    };

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setStateListener(SessionListener listener) {
        this.stateListener = listener;
    }

    public void setPremiumListener(PremiumListener listener) {
        this.premiumListener = listener;
    }

    // the signed-in user's menu: manage the account, go premium, sign out
    public void showAccountMenu() {
        ArrayList<DialogOption> options = new ArrayList<DialogOption>();
        // These keys, along with "premium" and "signout" below, must match the strings checked in
        // accountMenuListener.
        options.add(new DialogOption(AppResources.ActionIcons.ic_person, "Manage Account", null, "Open your account page.", null, null, null, "manage"));
        options.add(new DialogOption(AppResources.ActionIcons.ic_premium, "Go Premium", null, "Upgrade " + appName + " to premium.", null, null, null, "premium"));
        options.add(new DialogOption(AppResources.ActionIcons.ic_back, "Sign Out", null, null, null, null, null, "signout"));
        // userName and email come from the last profile fetch and are null while signed out.
        NativeListDialogFragment menu = NativeListDialogFragment.newInstance(userName, "Close", true, email, false);
        menu.setOptions(options);
        menu.setOptionListener(accountMenuListener);
        menu.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * result is "success" or "fail". data holds the reply payload, or the failure reason. items
     * holds the entries of an array reply. time is the server's value, or local milliseconds for
     * failures built by failRequest.
     */
    public class CloudResponse {
        private String result;
        private String data;
        private Long time;

        private String[] items;

        public CloudResponse(String result, String data, Long time, String[] items) {
            this.result = result;
            this.data = data;
            this.time = time;
            this.items = items;
        }

        /**
         * First decodes data from base64 and parses it as JSON. If that throws, including when
         * decodeData returns null, it parses the raw data instead, and returns null when both
         * attempts fail.
         */
        private JSONObject parseData() {
            try {
                String decoded = decodeData();
                return new JSONObject(decoded);
            } catch (Exception ex) {
                ex.printStackTrace();

                // attempt non-decoded
                try {
                    return new JSONObject(data);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Only the exact string "success" counts; failRequest always uses "fail".
         */
        public boolean isSuccess() {
            boolean content;
            if (result.contentEquals("success")) content = true;
            else content = false;
            return content;
        }

        /**
         * For a failed response this is the human-readable reason text rather than a payload.
         */
        public String getData() {
            return data;
        }

        /**
         * Null for failures made by failRequest; an empty array for a successful reply whose data
         * was not a JSON array.
         */
        public String[] getItems() {
            return items;
        }

        /**
         * Base64 without line wrapping, read as UTF-8; malformed input prints the error and
         * returns null.
         */
        public String decodeData() {
            try {
                byte[] decoded = Base64.decode(data, Base64.NO_WRAP);
                return new String(decoded, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        public long getTime() {
            return time;
        }

        /**
         * Parses data as JSON, reads its "c" field (the key CloudRequest uses for its encoded
         * data) and decodes that from base64 a second time. For example, {"c":"aGk="} gives "hi".
         * It returns null if any step fails.
         */
        public String decodeNestedData() {
            JSONObject parsed = parseData();
            if (parsed == null) return null;
            try {
                byte[] decoded = Base64.decode(parsed.getString("c"), Base64.NO_WRAP);
                return new String(decoded, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Stamps local time and null items; with a null callback nothing happens.
     */
    private void failRequest(CloudCallback callback, String reason) {
        CloudResponse result = new CloudResponse("fail",reason, new Date().getTime(), null);
        if (callback != null) callback.onCloudRequestComplete(result);
    }

    /**
     * Action letters come from the public request methods: "l" for listing, "o" for open, "d" for
     * download and "s" for save.
     */
    private class CloudRequest {
        private String action = null;
        private String payload = null;
        private String encodedPayload = null;

        public CloudRequest(String action, String payload, String data) {
            this.action = action;
            this.payload = payload;

            // Without this, org.json's put would drop the "n" key for a null value, so the JSON
            // would lack that field.
            if (payload == null) this.payload = ""; // just in case

            // The data is encoded here once and then again with the whole JSON in toBase64, so
            // save contents are base64 inside base64.
            if (data != null) {
                try {
                    encodedPayload = new String(Base64.encode(data.getBytes("UTF-8"), Base64.NO_WRAP));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    encodedPayload = "";
                }
            } else {
                encodedPayload = "";
            }
        }

        /**
         * Keys m, n and c carry the action, path and encoded data; if building fails the result is
         * "{}".
         */
        public String toJson() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("m", action);
                obj.put("n", payload);
                obj.put("c", encodedPayload);
                return obj.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
                return "{}";
            }
        }

        /**
         * Returns null only if encoding throws; sendRequest reports that as "Error parsing
         * request!".
         */
        public String toBase64() {
            try {
                String json = toJson();
                return new String(Base64.encode(json.getBytes("UTF-8"), Base64.NO_WRAP));
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The file names arrive through CloudResponse.getItems; a null appName falls back to this
     * account's app name in sendRequest.
     */
    public void requestListing(CloudCallback callback, String appName) {
        sendRequest(new CloudRequest("l", null, null), callback, appName);
    }

    public void requestOpen(String path, CloudCallback callback, String appName) {
        sendRequest(new CloudRequest("o", path, null), callback, appName);
    }

    public void requestDownload(String path, CloudCallback callback, String appName) {
        sendRequest(new CloudRequest("d", path, null), callback, appName);
    }

    /**
     * data may be null, in which case the request carries an empty "c" field.
     */
    public void requestSave(String path, String data, CloudCallback callback, String appName) {
        sendRequest(new CloudRequest("s", path, data), callback, appName);
    }

    private void sendRequest(CloudRequest request, CloudCallback callback, String appName) {
        // Fails before any network work, so the callback runs at once on the caller's thread.
        if (!isLoggedIn()) {
            failRequest(callback, "You are not logged in!");
            return;
        }

        String payload = request.toBase64();
        if (payload == null) {
            failRequest(callback, "Error parsing request!");
            return;
        }

        if (appName == null) appName = this.appName;

        List<Pair<String,String>> postData = new ArrayList<Pair<String,String>>();
        // Every cloud request carries the session ids, the api key, the app code and app name, and
        // the encoded request under "r".
        postData.add(new Pair<String,String>("newaccount", "1"));
        postData.add(new Pair<String,String>("a", sessionIdA));
        postData.add(new Pair<String,String>("b", sessionIdB));
        postData.add(new Pair<String,String>("c", apiKey));
        postData.add(new Pair<String,String>("m", appCode));
        postData.add(new Pair<String,String>("n", appName));
        postData.add(new Pair<String,String>("r", payload));
        postToCloud(postData, callback);
    }

    public interface CloudCallback {
        void onCloudRequestComplete(CloudResponse result);
    }

    private void postToCloud(final List<Pair<String,String>> postData, final CloudCallback callback) {
        // When offline, handleResponse(null) reports "Bad response from cloud server!"
        // synchronously on the caller's thread.
        if (!isNetworkAvailable()) {
            handleResponse(null, callback);
            return;
        }

        // A new thread is started for each request, and the callback runs on it, so callers must
        // post any UI work to the main thread themselves.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL("https://cloud.studio.example:2728").openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setConnectTimeout(8000);

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(FormEncoder.encode(postData));
                    writer.flush();
                    writer.close();
                    os.close();

                    urlConnection.connect();

                    // Read in response from server
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // Only the first line is read, so the reply has to be JSON on a single line.
                    String response = in.readLine();
                    in.close();
                    urlConnection.disconnect();
                    handleResponse(response, callback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // HttpURLConnection throws from getInputStream for error status codes, so
                    // those end up here and are reported as a bad response.
                    handleResponse(null, callback);
                }
            }
        }).start();
    }

    private void handleResponse(String result, CloudCallback callback) {
        if (result != null) {
            Log.d("CloudResponse", result);
            try {
                JSONObject obj = new JSONObject(result);
                String reason = obj.getString("result");
                // Any other result forwards the server's "reason" text as a failure; if "reason"
                // is missing, getString throws and the catch reports a parse failure.
                if (reason.contentEquals("success")) {
                    String data = "";
                    String[] items = {};
                    // data may be a JSON array or a string. For example,
                    // {"result":"success","data":["a.txt","b.txt"],"time":5} gives items a.txt and
                    // b.txt with data "".
                    if (obj.get("data") instanceof JSONArray) {
                        Log.d("CloudResponse", "array result");
                        JSONArray array = obj.getJSONArray("data");
                        items = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            items[i] = array.getString(i);
                        }
                    } else {
                        data = obj.getString("data");
                    }
                    // A missing "time" field throws, which turns the whole reply into "Could not
                    // parse cloud response!".
                    Long time = obj.getLong("time");
                    CloudResponse response = new CloudResponse(reason, data, time, items);

                    Log.d("CloudResponse", "a" + reason);
                    Log.d("CloudResponse", "b" + data);
                    Log.d("CloudResponse", "c" + response.getData());
                    Log.d("CloudResponse", "d" + response.decodeData());
                    Log.d("CloudResponse", "e" + items.length);
                    Log.d("CloudResponse", "f" + items.toString());

                    if (callback != null) {
                        Log.d("CloudResponse", "calling it back");
                        callback.onCloudRequestComplete(response);
                    }
                } else {
                    failRequest(callback, obj.getString("reason"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                failRequest(callback, "Could not parse cloud response!");
            }
        } else {
            failRequest(callback, "Bad response from cloud server!");
        }
    }

    /**
     * Lists the cloud files for this app and creates empty local files for the names that do not
     * exist yet. A failed listing has null items, so nothing is created.
     */
    public void syncFolder(final File folder) {
        if (folder == null) {
            Log.d("Cloud Listing", "NULL LOCAL FOLDER!!!");
            return;
        }
        Log.d("Cloud Listing", "LETS SYNC THIS");

        sendRequest(new CloudRequest("l", null, null), new CloudCallback() {
            @Override
            public void onCloudRequestComplete(CloudResponse result) {
                Log.d("Cloud Listing", result.getData());
                // Runs on postToCloud's worker thread when the network is available, so the file
                // work stays off the main thread in that case.
                createPlaceholderFiles(folder, result.getItems());
            }
        }, null);
    }

    private void createPlaceholderFiles(File folder, String[] items) {
        if (items == null || items.length == 0) return;
        for (String itemName : items) {
            // Item names from the reply are joined directly onto the folder path.
            File saved = new File(folder + "/" + itemName);
            // Names that resolve outside the folder are skipped. For example, with folder /data/f,
            // the name "../x" resolves to /data/x, which does not start with "/data/f/".
            if (!isInsideFolder(folder, saved)) {
                Log.e(activity.getString(R.string.log_tag), "Placeholder save error!");
                continue;
            }
            try {
                if (saved.exists()) continue; // a local file keeps its content
                // Creates the file and writes zero bytes, leaving an empty placeholder.
                saved.createNewFile();
                FileOutputStream fos = new FileOutputStream(saved);
                fos.write("".getBytes());
                fos.flush();
                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(activity.getString(R.string.log_tag), "Placeholder save error!");
            }
        }
    }

    /**
     * The trailing separator stops sibling folders from matching; /data/f2/x does not start with
     * "/data/f/". Any exception from resolving paths gives false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A raw AsyncTask: doInBackground posts the form, and onPostExecute runs handleResult on the
     * main thread, which is why handleResult can show dialogs.
     */
    private class FormPostTask extends AsyncTask {
        private String url;

        public FormPostTask(String url) {
            this.url = url;
        }

        /**
         * Only the first list is posted. Returns the first reply line, or "fail" on any error,
         * including HTTP error statuses.
         */
        protected String postForm(List<Pair<String, String>>... postData) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(FormEncoder.encode(postData[0]));
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = in.readLine();
                in.close();
                urlConnection.disconnect();
                return line;
            } catch (Exception ex) {
                ex.printStackTrace();
                return "fail";
            }
        }

        protected void handleResult(String result) {
            // A null body, "fail" or "-1" all count as a failed session check.
            if (result == null || result.contentEquals("fail") || result.contentEquals("-1")) {
                String savedUserName = prefs.getString("aasun", "0");
                // Signing in again needs both the stored user name and the in-memory password. For
                // example, in a new run savedPassword is "0", so this path logs out.
                if (savedUserName.contentEquals("0") || savedPassword.contentEquals("0")) logout();
                else {
                    // log in again with the saved credentials
                    LoginFragment loginFragment = LoginFragment.newInstance(appName, appCode, apiKey, forcePremium,savedUserName, savedPassword);
                    loginFragment.setLoginListener(loginListener);
                    try {
                        // Showing can throw, for example after the activity has saved its state;
                        // the error is only printed, and loggedIn stays false without any
                        // notification.
                        loginFragment.show(activity.getSupportFragmentManager(), "dialog");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } else {
                try {
                    // The reply is a JSON array whose first object holds the profile; a missing
                    // key throws, and the catch logs out.
                    JSONArray array = new JSONArray(result);
                    JSONObject obj = array.getJSONObject(0);
                    loggedIn = true;
                    userName = obj.getString("un");
                    email = obj.getString("em");
                    birthDate = obj.getString("bd");
                    premiumStatus = obj.getString("pre");
                    profilePicture = obj.getString("pp");
                    dateTime = obj.getString("dt");
                    blockLevel = obj.getString("bl");

                    // update the premium status
                    SharedPreferences.Editor editor = prefs.edit();
                    // Caching the status under aaap lets isPremium answer while signed out or
                    // before the next check finishes.
                    editor.putString("aaap", premiumStatus);
                    editor.apply();

                    notifyStateChanged(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logout();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return postForm((List<Pair<String, String>>[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }

    /**
     * Returns true if any Wi-Fi, mobile or Ethernet network reports connected; other network types
     * are ignored.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = manager.getAllNetworkInfo();
        boolean isWiFi = false;
        boolean isMobile = false;
        boolean isEthernet = false;
        for (NetworkInfo netInfo : networkInfo) {
            Log.d("NETWORK TYPE", netInfo.getTypeName());
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (netInfo.isConnected()) isWiFi = true;
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (netInfo.isConnected()) isMobile = true;
            if (netInfo.getTypeName().equalsIgnoreCase("Ethernet"))
                if (netInfo.isConnected()) isEthernet = true;
        }
        return isWiFi || isMobile || isEthernet;
    }

    /**
     * Posts the stored session ids, app code and api key (sent under both "ak" and "apikey") to
     * the account server; FormPostTask.handleResult decides the outcome.
     */
    private void fetchAccountInfo() {
        List<Pair<String,String>> formData = new ArrayList<Pair<String,String>>();
        formData.add(new Pair<String,String>("f", "1"));
        formData.add(new Pair<String,String>("s1", sessionIdA));
        formData.add(new Pair<String,String>("s2", sessionIdB));
        formData.add(new Pair<String,String>("ak", apiKey));
        formData.add(new Pair<String,String>("apikey", apiKey));
        formData.add(new Pair<String,String>("returl", "app"));
        formData.add(new Pair<String,String>("am", appCode));
        FormPostTask task = new FormPostTask("https://accounts.studio.example/api.php");
        // AsyncTask.execute is called from the constructor and the login listener, both of which
        // run on the main thread.
        task.execute(new List[]{formData});
    }

    /**
     * Uses the same keys the account server returns for the profile; returns null while signed
     * out.
     */
    public String toProfileJson() {
        if (!loggedIn) return null;
        try {
            JSONObject object = new JSONObject();
            object.put("bd", birthDate);
            object.put("bl", blockLevel);
            object.put("dt", dateTime);
            object.put("em", email);
            object.put("pp", profilePicture);
            object.put("pre", premiumStatus);
            object.put("un", userName);
            return object.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Keys a, b and c match the session and key fields that sendRequest posts; returns null while
     * signed out.
     */
    public String toSessionJson() {
        if (!loggedIn) return null;
        try {
            JSONObject object = new JSONObject();
            object.put("a", sessionIdA);
            object.put("b", sessionIdB);
            object.put("c", apiKey);
            return object.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Uses the live profile value while signed in and the cached aaap preference otherwise. For
     * example, after logout aaap is "0", so the result is false.
     */
    public boolean isPremium() {
        if (loggedIn) {
            if (premiumStatus.contentEquals("1")) return true;
            else return false;
        } else {
            // Loads preferences lazily when the constructor skipped them because no api key was
            // given.
            if (prefs == null) {
                if (activity == null) return false;
                prefs = activity.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE);
            }

            if (prefs == null) return false;

            String prem = prefs.getString("aaap", "0");
            if (prem.contentEquals("1")) return true;
            else return false;
        }
    }

    public String getUserName() {
        if (!loggedIn) return null;
        else return userName;
    }

    /**
     * Does nothing while signed out. With no picture it shows the bundled default avatar.
     */
    public void loadAvatar(ImageView imageView, final boolean rounded) {
        if (!loggedIn) return;
        if (profilePicture.contentEquals("0")) { // no picture
            imageView.setImageResource(R.drawable.default_avatar);
        } else {
            if (rounded) {
                // The rounded version uses a 48-pixel corner radius and memory caching;
                // ImageLoader.getInstance() needs to have been initialised before this runs.
                DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(48)).cacheInMemory(true).build();
                ImageLoader.getInstance().displayImage(getAvatarUrl(), imageView, displayOptions);
            } else {
                ImageLoader.getInstance().displayImage(getAvatarUrl(), imageView);
            }
        }
    }

    public String getAvatarUrl() {
        if (!loggedIn) return null;

        if (profilePicture.contentEquals("0")) return null; // no picture

        return "https://accounts.studio.example/images/" + profilePicture;
    }

    public String getSessionIdA() {
        return sessionIdA;
    }

    public String getSessionIdB() {
        return sessionIdB;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * True only while signed in with a block level other than "0".
     */
    public boolean hasBlockLevel() {
        return (loggedIn) && !blockLevel.contentEquals("0");
    }

    public void showLoginDialog() {
        // No remembered credentials are passed here, unlike the automatic sign-in in handleResult.
        LoginFragment loginFragment = LoginFragment.newInstance(appName, appCode, apiKey, forcePremium,null, null);
        loginFragment.setLoginListener(loginListener);
        loginFragment.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * Clears the in-memory session and profile and every stored key, including the cached premium
     * flag, then tells the state listener false.
     */
    public void logout() {
        sessionIdA = "0";
        sessionIdB = "0";
        loggedIn = false;
        userName = null;
        email = null;
        birthDate = null;
        premiumStatus = null;
        profilePicture = null;
        dateTime = null;
        blockLevel = null;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("aaap", "0");
        editor.putString("sida", "0");
        editor.putString("sidb", "0");
        editor.putString("aasun", "0");
        editor.putString("aaspw", "0");
        editor.apply();

        notifyStateChanged(false);
    }

    /**
     * Fetches a token for a fixed account named in the query, builds an image URL from it and
     * shows the profile dialog on the UI thread. On any failure the dialog is still shown, with an
     * empty avatar URL.
     */
    public void fetchAvatar(final boolean canLogout, final boolean showLogout, final String currentApp, final String currentDev, final String version) {
        new Thread(new Runnable() {
            public void run() {
                List<Pair<String,String>> links = new ArrayList<Pair<String,String>>();
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL("https://tokens.studio.example/api.php?f=3&un=devuser").openConnection();
                    // The connect timeout here is 60 seconds, far longer than the 8 seconds used
                    // for cloud posts.
                    urlConnection.setConnectTimeout(60000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String result = in.readLine();
                    in.close();
                    urlConnection.disconnect();
                    JSONArray array = new JSONArray(result);
                    JSONObject obj = array.getJSONObject(0);
                    final String fetchedAvatarUrl = "https://tokens.studio.example/gettoken.php?s=72&f=37&p=" + obj.getString("token");

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showProfileDialog(canLogout, showLogout, fetchedAvatarUrl, currentApp, currentDev, version);
                        }
                    });
                } catch (Exception ex) {
                    Log.d("Avatar Fetch Error", ex.toString());
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showProfileDialog(canLogout, showLogout, "", currentApp, currentDev, version);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Receives true after a profile loads and false from logout.
     */
    public interface SessionListener {
        void onStateChanged(boolean isLoggedIn);
    }

    /**
     * Called only from the account menu's premium option, and only when the user is not already
     * premium.
     */
    public interface PremiumListener {
        void onPremiumRequested();
    }
}
