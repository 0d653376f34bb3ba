/*
 * Posts the app id, the store id and an optional category query to the market's app list endpoint
 * on a background task, reads the reply as a JSON array of apps, and shows one
 * NativeListDialogFragment row per app. The constructor starts the task, so the dialog appears on
 * its own once the reply arrives: onPostExecute hands the reply to showApps on the UI thread. Each
 * row's key is the app's store link, built by storeLink from the storeId field, and a tapped row
 * opens that link with an ACTION_VIEW intent.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the maker's apps from the market, by category when a query is given, and lists them; a
 * tapped app opens its page in the store the app came from.
 */
public class AppListDialog {
    /**
     * Kept so the row listener can start activities and the dialog can be shown through its
     * fragment manager after the reply arrives.
     */
    private FragmentActivity activity;
    /**
     * Picks the link form in storeLink; it must not be null, since storeLink calls contentEquals
     * on it.
     */
    private String storeId;
    private boolean cancelable;

    public AppListDialog(FragmentActivity activity, String categoryQuery, String storeId, String appId, boolean cancelable, boolean isPremium) {
        this.activity = activity;
        this.storeId = storeId;
        this.cancelable = cancelable;

        // Pairs "a" and "p" are always sent and "q" only for a non-null query, so a null query
        // leaves the key out rather than sending an empty value.
        List<Pair> form = new ArrayList<Pair>();
        form.add(new Pair("a", appId));
        form.add(new Pair("p", storeId));
        if (categoryQuery != null) {
            form.add(new Pair("q", categoryQuery));
        }
        // Runs asynchronously, so the constructor returns before any reply; the dialog is shown
        // later from onPostExecute.
        new AppListTask().execute(form);
    }

    //The app's page in the store with the given id
    private String storeLink(JSONObject app) throws Exception {
        if (storeId.contentEquals("2"))
            return "market://details?id=" + app.getString("androidmarket");
        if (storeId.contentEquals("3"))
            return "amzn://apps/android?p=" + app.getString("amazon_market");
        return "https://market.quillworks.example/app.php?app=" + app.getString("appid");
    }

    /**
     * Any failure, whether a null reply from a failed post, a reply that is not an array or an app
     * missing a field, returns before the dialog is built, so either every app is listed or
     * nothing is shown.
     */
    private void showApps(String result) {
        ArrayList<DialogOption> options = new ArrayList<DialogOption>();
        try {
            JSONArray apps = new JSONArray(result);
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                //The description is HTML, shown as TvAdFragment shows it
                CharSequence description = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.fromHtml(app.getString("description"), Html.FROM_HTML_MODE_LEGACY)
                        : Html.fromHtml(app.getString("description"));
                // The icon URL is the icon field appended to a fixed base path; the key is the
                // store link, which the listener reads back.
                options.add(new DialogOption("https://market.quillworks.example/icons/" + app.getString("icon"),
                        app.getString("app_name"), null, description, null, null, null, storeLink(app)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // No subtitle, and tvMode false, which gives the light dialog theme.
        NativeListDialogFragment dialog = NativeListDialogFragment.newInstance("More Apps", "Close", cancelable, null, false);
        dialog.setOptions(options);
        dialog.setOptionListener(new NativeListDialogFragment.OptionSelectedListener() {
            @Override
            public void onDialogOptionSelected(DialogOption option) {
                // Uri.parse on the key turns a market:, amzn: or https link into an intent;
                // startActivity throws ActivityNotFoundException when nothing handles the scheme,
                // and nothing here catches it.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(option.getKey())));
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * doInBackground runs off the UI thread, and onPostExecute runs back on it, which is where the
     * dialog may be shown.
     */
    private class AppListTask extends AsyncTask<List<Pair>, Void, String> {
        @Override
        protected String doInBackground(List<Pair>... form) {
            // Only the first list passed to execute is posted; the result is the reply's first
            // line, or null when the post fails.
            return FormEncoder.post("https://market.quillworks.example/app_resources/app_list.php", form[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            showApps(result);
        }
    }
}
