/*
 * Shows a full-screen dialog that advertises another app. onCreateView posts the app id and
 * platform to an ad endpoint. AdLoadTask parses the JSON array reply into the description and
 * feature image and builds downloadUrl for the platform. The download button opens that URL and
 * then dismisses the dialog, and the close button just dismisses it. A failed request or a reply
 * that can't be parsed also dismisses the dialog.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class TvAdFragment extends DialogFragment {

    /**
     * The full-screen theme is set here, before the dialog is created. The two arguments are read
     * back in onCreateView.
     */
    public static TvAdFragment newInstance(String appId, String platform){
        TvAdFragment frag = new TvAdFragment();
        frag.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);

        Bundle args = new Bundle();
        args.putString("appId", appId);
        args.putString("platform", platform);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Stays "" until a reply is parsed. Pressing download before then makes starting the activity
     * throw; the exception is printed and the dialog still closes.
     */
    private String downloadUrl = "";
    /**
     * Defaults to "1". It is replaced from the arguments in onCreateView before any download URL
     * is built.
     */
    private String platform = "1";

    /**
     * Joins the pairs as a form body, with each key and value URL-encoded as UTF-8. For example,
     * (a, "5") and (p, "1") give "a=5&p=1". Both key and value are cast to String.
     */
    private String buildQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String)pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String) pair.second, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Posts the query and returns the first line of the reply, or null if any step throws.
     */
    private class AdLoadTask extends AsyncTask<List<Pair>, Void, String> {

        private String url;

        public AdLoadTask(String url){
            this.url = url;
        }

        @Override
        protected String doInBackground(List<Pair>... post_data) {

            String resultString = null;

            try {
                URL url = new URL(this.url);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");

                connection.setDoInput(true);

                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(post_data[0]));
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                BufferedReader in;
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                resultString = in.readLine();
                in.close();
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                resultString = null;
            }

            return resultString;
        }

        @Override
        protected void onPostExecute(String jsonString) {

            String appTitle;
            String appDesc;
            String featureImage;
            String iconImage;
            String apkSource;
            String androidMarketID = "0";
            String amazonMarketID = "0";

            try{
                JSONArray appsArray = new JSONArray(jsonString);
                // Each element overwrites the same views and downloadUrl, so with several entries
                // the last one is shown. An empty array leaves the inflated layout unchanged and
                // downloadUrl as "".
                for(int i=0; i<appsArray.length(); i++){
                    JSONObject appData = appsArray.getJSONObject(i);

                    String appId = appData.getString("appid");
                    appTitle = appData.getString("app_name");
                    appDesc = appData.getString("description");
                    iconImage = appData.getString("icon");
                    apkSource = appData.getString("apk_file");
                    androidMarketID = appData.getString("androidmarket");
                    amazonMarketID = appData.getString("amazon_market");
                    featureImage = appData.getString("feature");

                    TextView descView;
                    Spanned descText;
                    // The mode flag overload of Html.fromHtml exists only from API 24 (N); older
                    // versions use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        descView = rootView.findViewById(AppResources.Ids.descriptionText);
                        descText = Html.fromHtml(appDesc, Html.FROM_HTML_MODE_LEGACY);
                    }
                    else {
                        descView = rootView.findViewById(AppResources.Ids.descriptionText);
                        descText = Html.fromHtml(appDesc);
                    }
                    descView.setText(descText);

                    // The image URL is built from the "feature" file name and loaded into the
                    // featureImage view through the shared ImageLoader instance.
                    String iconUrl = "https://market.quillworks.example/features/"+featureImage;

                    ImageView iconView = rootView.findViewById(AppResources.Ids.featureImage);
                    ImageLoader.getInstance().displayImage(iconUrl, iconView);

                    // Platform "2" and "3" switch to store links that use the ids from the reply.
                    // Any other platform keeps the server download link, which always passes
                    // plat=1.
                    downloadUrl = "https://market.quillworks.example/download.php?app="+appId+"&plat=1";
                    if (platform.contentEquals("2"))
                        downloadUrl = "market://details?id=" + androidMarketID;
                    if (platform.contentEquals("3"))
                        downloadUrl = "amzn://apps/android?p=" + amazonMarketID;

                }

            }
            catch(Exception e){
                e.printStackTrace();
                dismiss();
            }
        }
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        rootView = inflater.inflate(AppResources.Layouts.tvAd, container, false);

        String loadUrl = "https://market.quillworks.example/app_resources/tv_ad_native.php";

        Bundle args = getArguments();

        List<Pair> queryPairs = new ArrayList<Pair>();
        queryPairs.add(new Pair("a", args.getString("appId")));
        queryPairs.add(new Pair("p", args.getString("platform")));

        // Set before the task starts. onPostExecute runs later on the UI thread, so it reads this
        // value and not the "1" default.
        platform = args.getString("platform");

        new AdLoadTask(loadUrl).execute(queryPairs);

        Button downloadButton = rootView.findViewById(AppResources.Ids.downloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d("TVADHELPER", "DO DOWNLOAD");
                    Log.d("TVADHELPER", downloadUrl);
                    // A failure to start the activity is printed, and the dialog is dismissed
                    // either way.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    getContext().startActivity(browserIntent);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                dismiss();
            }
        });

        Button closeButton = rootView.findViewById(AppResources.Ids.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;

    }
}
