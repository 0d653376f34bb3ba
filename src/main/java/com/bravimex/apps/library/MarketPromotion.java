/*
 * Chooses which app store to point users at from a market id, builds that store's label and URLs,
 * and keeps launch counters in the "aap_prefs" preferences for a rate prompt and an update check.
 * The constructor does all the setup. It falls back from id 2 to 1 when the Play store app doesn't
 * handle market links, maps the id to a label and URLs, and then, unless appId is "0", loads and
 * bumps the stored counters and may start UpdateCheckTask. The show methods read that state, and
 * the dialog buttons write counters back to the same preferences. UpdateCheckTask asks a server
 * whether a newer version exists and stores the flag and location it returns.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class MarketPromotion {

    /**
     * Mirrors "run_count" and rises by one per construction. The rate prompt fires at exactly 5;
     * agreeing sets it to 99 so that check never matches again, and "later" or cancel set it to 0.
     */
    private int runCount = 0;
    private int unusedCount = 0;

    /**
     * Loaded from "update_ready" and changed only by UpdateCheckTask; showUpdateDialog picks its
     * dialog from this flag.
     */
    private boolean updateReady = false;
    private boolean gplayNagDue = false;

    private String appName;
    private String appId;
    private String appVersion;
    private String packageName;
    private String marketId;
    private String displayName;
    private String promoText;
    private String marketLabel;
    /**
     * When null, UpdateCheckTask returns at once without making a request.
     */
    private String updateCheckKey = null;

    /**
     * launchUrl is what openLaunchUrl and the update button open. webUrl is an https page for the
     * same app, and storeUrlPrefix is the store link without the app part.
     */
    private String launchUrl;
    private String webUrl;
    private String storeUrlPrefix;
    /**
     * Mirrors "update_location", which defaults to "0" when not stored.
     */
    private String updateLocation;

    private String unusedLabel = null;

    /**
     * Kept so the dialog callbacks can write to the same preferences after the constructor
     * returns.
     */
    private Context context;

    public MarketPromotion(Context context, String appName, String appId, String appVersion, String packageName, String marketId, String appDisplayName, String promoText, String updateCheckKey){
        this.context = context;

        this.appName = appName;
        this.appId = appId;
        this.appVersion = appVersion;
        this.packageName = packageName;
        this.marketId = marketId;
        this.displayName = appDisplayName;
        this.promoText = promoText;

        this.updateCheckKey = updateCheckKey;

        SharedPreferences prefs = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);

        // Market 2 only makes sense if the Play store app can open market links, so otherwise
        // market 1 is used with its URLs.
        if(this.marketId.contentEquals("2")){
            if(isGooglePlayInstalled(context) == false){
                this.marketId = "1";
            }
        }

        // Defaults for id 1 and any id not remapped below. The page name is the app name in lower
        // case with spaces replaced by hyphens, so "My App" gives my-app.html.
        marketLabel = "Quill Market";
        launchUrl = "https://market.quillworks.example/" + this.appName.toLowerCase().replace(" ", "-") + ".html";
        webUrl = launchUrl;
        storeUrlPrefix = "https://market.quillworks.example/app.php?app=";

        //MAP UNIFORM URLs FOR OTHER MARKETS

        //Google Play
        if(this.marketId.contentEquals("2")) {
            marketLabel = "Google Play";
            launchUrl = "market://details?id=" + this.packageName;
            storeUrlPrefix = "market://details?id=";
            webUrl = "https://play.google.com/store/apps/details?id=" + this.packageName;
        }

        //Amazon Appstore
        if (this.marketId.contentEquals("3")) {
            marketLabel = "Amazon Appstore";
            launchUrl = "amzn://apps/android?p=" + this.packageName;
            storeUrlPrefix = "amzn://apps/android?p=";
            webUrl = "https://www.amazon.com/gp/mas/dl/android?p=" + this.packageName;

        }

        //SlideMe
        if (this.marketId.contentEquals("7")) {
            marketLabel = "SlideMe";
            launchUrl = "sam://details?id=" + this.packageName;
            webUrl = "https://slideme.org/app/" + this.packageName;
            storeUrlPrefix = "sam://details?id=";
        }

        // Ids 8, 9, 11 and 12 change only the label; their URLs stay the defaults set above.
        if(this.marketId.contentEquals("8"))
            marketLabel = "Opera Mobile Store";

        //Anzhi Market
        if(this.marketId.contentEquals("9"))
            marketLabel = "Anzhi Market";

        //GetJar
        if(this.marketId.contentEquals("11"))
            marketLabel = "GetJar";

        //Aptoide
        if(this.marketId.contentEquals("12"))
            marketLabel = "Aptoide";

        // With appId "0" no counter is read or saved, so runCount stays 0, the rate prompt never
        // shows and updateReady stays false.
        if(appId.contentEquals("0"))
            return;

        // For market 7 the counters start at -5 when not yet stored, so they need five more runs
        // to reach the same values as other markets.
        int countOffset = 0;
        if(this.marketId.contentEquals("7"))
            countOffset = -5;

        int updateCount = prefs.getInt("updateCount", countOffset);
        int gplayNagCount = prefs.getInt("gplayNagCount", countOffset);
        runCount = prefs.getInt("run_count", 0);

        updateReady = prefs.getBoolean("update_ready", false);
        updateLocation = prefs.getString("update_location", "0");

        // The check runs only on market 1, once the stored count is above 3. Starting from 0, runs
        // one to four only count up, the fifth run checks and stores 2, and after that every third
        // run checks again.
        if(updateCount > 3) {
            if(this.marketId.contentEquals("1")) {
                UpdateCheckTask verCheckTask = new UpdateCheckTask();
                verCheckTask.execute();
                updateCount = 1;
            }
        }

        gplayNagCount++;
        updateCount++;
        runCount++;

        // apply() writes the counters in the background, so the constructor does not wait for the
        // disk.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("run_count", runCount);
        editor.putInt("updateCount", updateCount);
        editor.putInt("gplayNagCount", gplayNagCount);
        editor.apply();
    }

    public void onPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        return;
    }

    /**
     * Scans the activities that can open market links for one whose package name contains the
     * vending package.
     */
    public static boolean isGooglePlayInstalled(Context context) {

        List<ResolveInfo> resolveInfoList = queryMarketApps(context);

        boolean foundPlay = false;

        for (ResolveInfo ri: resolveInfoList) {
            if(ri.activityInfo.packageName.contains("com.android.vending")){
                foundPlay = true;
                break;
            }
        }

        return foundPlay;
    }

    /**
     * Lists the activities that can view a market: search link; queryIntentActivities gives an
     * empty list when none can.
     */
    public static List<ResolveInfo> queryMarketApps(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=foo"));
        PackageManager pm = context.getPackageManager();
        return pm.queryIntentActivities(intent, 0);

    }

    /**
     * "Yes" stores 99 and opens the store page, while "later" and cancel reset the count to 0.
     * After a reset the prompt returns when five more constructions bring runCount back to 5.
     */
    private void showRatePrompt(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String promptTitle = context.getString(AppResources.StringRes.ratePromptTitle) + " " + displayName;

        builder.setTitle(promptTitle);

        builder.setCancelable(true);

        builder.setPositiveButton(context.getString(AppResources.StringRes.promptYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                runCount = 99;
                // Uses the context kept by the constructor, not the dialog's context, so
                // preferences go to the same store the constructor reads.
                SharedPreferences prefs = MarketPromotion.this.context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("run_count", runCount);
                editor.apply();

                openLaunchUrl(context);
            }
        });
        builder.setNegativeButton(context.getString(AppResources.StringRes.rateLater), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                resetRunCount();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                resetRunCount();

            }
        });

        String body = context.getString(AppResources.StringRes.rateMessageStart) + "  " + context.getString(AppResources.StringRes.rateMessageMiddle) + " " + displayName + ".  " + context.getString(AppResources.StringRes.rateMessageEnd);

        builder.setMessage(body);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Zero in memory and in storage, so the next construction counts from 1 again.
     */
    private void resetRunCount(){
        runCount = 0;
        SharedPreferences prefs = MarketPromotion.this.context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("run_count", runCount);
        editor.apply();
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public String getPromoText() {
        return promoText;
    }

    public String getMarketLabel() {
        return marketLabel;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getStoreUrlPrefix() {
        return storeUrlPrefix;
    }

    public boolean isUpdateReady() {return updateReady;}

    public String getAppVersion() {return appVersion;}

    /**
     * The update branch names the market in a fixed text and its button opens launchUrl;
     * updateLocation is not used here. The other branch only reports that no update is available.
     */
    public void showUpdateDialog(final Activity parentActivity) {
        AlertDialog.Builder builder;
        String body;
        if(updateReady) {
            builder = new AlertDialog.Builder(parentActivity);

            builder.setTitle(parentActivity.getString(AppResources.StringRes.updateTitle));
            builder.setCancelable(true);
            builder.setPositiveButton(parentActivity.getString(AppResources.StringRes.updateButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent browserIntent = new Intent("android.intent.action.VIEW");
                    browserIntent.setData(Uri.parse(launchUrl));
                    parentActivity.startActivity(browserIntent);
                }
            });
            builder.setNegativeButton(parentActivity.getString(AppResources.StringRes.promptNo), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {

                }
            });

            body = parentActivity.getString(AppResources.StringRes.updateMessage) + " " + displayName + " on the Quill Market.  " + parentActivity.getString(AppResources.StringRes.updateMessageEnd);
            builder.setMessage(body);

        }

        else{
            builder = new AlertDialog.Builder(parentActivity);

            builder.setTitle(parentActivity.getString(AppResources.StringRes.noUpdateTitle));
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {

                }
            });

            body = parentActivity.getString(AppResources.StringRes.noUpdateMessage) + " " + displayName + ".";
            builder.setMessage(body);

        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Exact match: only the construction that brings runCount to 5 makes this show the prompt, and
     * later calls do nothing until a reset.
     */
    public void showPromptIfDue(Context context){
        if(runCount == 5)
            showRatePrompt(context);
    }

    public void openLaunchUrl(Context context){
        Intent browserIntent = new Intent("android.intent.action.VIEW");
        browserIntent.setData(Uri.parse(launchUrl));
        context.startActivity(browserIntent);
    }

    public String getMarketId() {
        return marketId;
    }



    /**
     * Returns at once unless gplayNagDue is true. "Yes" opens the app's market page and stores -1,
     * and "no" or cancel store -4; the constructor then adds one to that count on each run.
     */
    public void showGooglePlayNag(final Context context){

        if(gplayNagDue != true){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String promptTitle = context.getString(AppResources.StringRes.playNagTitle);

        builder.setTitle(promptTitle);

        builder.setCancelable(true);

        builder.setPositiveButton(context.getString(AppResources.StringRes.promptYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));


                context.startActivity(i);

                SharedPreferences prefs = MarketPromotion.this.context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("gplayNagCount", -1);
                editor.apply();

            }
        });

        builder.setNegativeButton(context.getString(AppResources.StringRes.promptNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = MarketPromotion.this.context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("gplayNagCount", -4);
                editor.apply();

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                SharedPreferences prefs = MarketPromotion.this.context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("gplayNagCount", -4);
                editor.apply();
            }
        });

        String body = displayName + "  " + context.getString(AppResources.StringRes.playNagMessage);

        builder.setMessage(body);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends app id, version and market id as plain URL parameters and returns the first line of
     * the reply, or "fail" on any exception.
     */
    private class UpdateCheckTask extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... params) {
            if(updateCheckKey == null)
                return null;

            try {

                String appControlLoc = "https://market.quillworks.example/app_resources/new_check_for_updates.php?"
                        + "a=" + appId
                        + "&v=" + appVersion
                        + "&p=" + marketId;

                Log.d("QuillWorksPromotion", "checking: " + appControlLoc);

                URL appControlURL = new URL(appControlLoc);
                URLConnection appControl = appControlURL.openConnection();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(appControl.getInputStream()));

                String line = in.readLine();
                in.close();
                return line;
            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String locationString) {

            SharedPreferences prefs = MarketPromotion.this.context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // A null, "fail" or blank reply leaves the update flag as it is. Only "current" clears
            // it, both stored and in memory.
            if(locationString == null)
                return;
            if (locationString.contentEquals("fail"))
                return;

            if(locationString.contentEquals("current")){
                updateReady = false;
                editor.putBoolean("update_ready", false);
                editor.apply();
                return;
            }

            // Checked after "current" so a blank line leaves both the flag and the location as
            // they were.
            if (locationString.trim().length() < 1)
                return;

            // Any other non-blank reply is taken as the update location and saved together with
            // the flag.
            updateLocation = locationString;
            updateReady = true;

            editor.putBoolean("update_ready", true);
            editor.putString("update_location", updateLocation);
            editor.apply();

            Log.d("QuillWorksPromotion", "updateLocation: " + updateLocation);
        }
    }
}
