/*
 * Shows a sign-in dialog that takes a username and password, posts them as a form to an account
 * server on a background task, and reports a successful sign-in through LoginListener. newInstance
 * packs the inputs into the fragment arguments, and onCreateView reads them back and wires the
 * buttons. When preset credentials survive its checks, onCreateView also starts attemptLogin on
 * its own after a short delay. attemptLogin picks the credentials, keeps them in savedUsername and
 * savedPassword, and hands the query pairs to LoginTask. LoginTask.onPostExecute restores the
 * button, parses the one-line JSON reply, and either passes the session ids and credentials to the
 * listener or shows an error inside the dialog.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoginFragment extends DialogFragment {

    /**
     * Callback for the host. In this class it is called only on success, with loginSuccess true
     * and props null; every failure is shown in the dialog instead.
     */
    public interface LoginListener{
        public void onLoginResult(DialogFragment dialog, boolean loginSuccess, String sida, String sidb, String un, String pw, String props);
    }

    /**
     * Stays null until setLoginListener is called; with no listener a successful login changes
     * nothing outside the dialog.
     */
    private LoginListener listener = null;

    private String marketName;
    private String apiKey;

    /**
     * Credentials for the current attempt. They start from the preUN and prePW arguments, are
     * cleared when either is "0", and are replaced by the field text on a button press. The same
     * values are passed to the listener on success.
     */
    private String savedUsername;
    private String savedPassword;

    /**
     * Read from the "tv" argument; when true, onCreateView hides the register and about buttons
     * and shows a signup hint as text.
     */
    private boolean tvMode;

    /**
     * The argument keys written here are the ones that onCreateView reads back. If tv is null, the
     * unboxing in the check throws before the bundle is built.
     */
    public static LoginFragment newInstance(String app, String market, String key, Boolean tv, String un, String pw){
        LoginFragment frag = new LoginFragment();

        // In TV mode the dialog is drawn without a frame.
        if(tv == true)
            frag.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);

        Bundle args = new Bundle();
        args.putString("appName", app);
        args.putString("apeMarket", market);
        args.putString("apiKey", key);
        args.putBoolean("tv", tv);
        args.putString("preUN", un);
        args.putString("prePW", pw);

        frag.setArguments(args);

        return frag;
    }

    public void setLoginListener(LoginListener ll){
        listener = ll;
    }

    private Button loginButton;
    private ProgressBar progressBar;

    private TextView errorView;

    private EditText usernameField;
    private EditText passwordField;

    /**
     * Every failure reply in LoginTask lands here. It makes the error view visible again, because
     * attemptLogin hides it at the start of each try.
     */
    private void showError(String error){
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(error);
    }

    /**
     * pressMode is true for a login button press and false for the automatic attempt that
     * onCreateView schedules.
     */
    private void attemptLogin(boolean pressMode){

        // Hiding the keyboard is best effort: any exception is printed and ignored, so the login
        // still goes ahead.
        try {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The button is replaced by the progress bar, so it can't be pressed again while a request
        // runs; every path that ends the attempt shows it again.
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        // A press always takes the field text. The automatic attempt keeps the preset credentials
        // and falls back to the fields only when either preset is null.
        boolean allow = false;

        if(pressMode){
            allow = true;
        }
        else {
            if (savedUsername == null || savedPassword == null)
                allow = true;
        }

        if(allow) {
            savedUsername = username;
            savedPassword = password;
        }

        boolean attemptConnect = true;

        // Empty after trimming counts as missing. For example, a username of "  " trims to "",
        // stops here with a toast and restores the button without any request.
        if(savedUsername.length() == 0 || savedPassword.length() == 0){
            attemptConnect = false;
            Toast.makeText(getActivity().getApplicationContext(), "Check your username or password!", Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }

        if(attemptConnect){
            try {

                // Both values go out as Base64 of their UTF-8 bytes with no line breaks; for
                // example "ab" becomes "YWI=".
                String un = new String(Base64.encode(savedUsername.getBytes("UTF-8"), Base64.NO_WRAP));
                String pw = new String(Base64.encode(savedPassword.getBytes("UTF-8"), Base64.NO_WRAP));

                // The whole list is passed to FormEncoder.encode in LoginTask. apiKey is sent
                // twice, under "apikey" and under "ak".
                List<Pair> queryData = new ArrayList<Pair>();
                queryData.add(new Pair("am", marketName));
                queryData.add(new Pair("apikey", apiKey));
                queryData.add(new Pair("returl", "app"));
                queryData.add(new Pair("ak", apiKey));
                queryData.add(new Pair("r", un));
                queryData.add(new Pair("x", pw));
                queryData.add(new Pair("f", "3"));

                String loginUrl = "https://accounts.quillworks.example/api.php";

                // The request runs off the UI thread, and its result comes back in onPostExecute.
                new LoginTask(loginUrl).execute(queryData);
            }
            catch(Exception e) {
            }
        }
    }

    /**
     * Posts the form and keeps only the first line of the reply. A thrown exception becomes the
     * string "fail", and an empty body becomes null (readLine at end of stream), so onPostExecute
     * can show two different messages.
     */
    private class LoginTask extends AsyncTask<List<Pair>, Void, String>{

        private String url;

        public LoginTask(String url){
            this.url = url;
        }

        @Override
        protected String doInBackground(List<Pair>... post_data) {

            String resultString = "fail";

            try {
                URL url = new URL(this.url);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                // The connect timeout is 8000 ms (8 seconds); no read timeout is set here.
                connection.setConnectTimeout(8000);
                connection.setDoOutput(true);

                // Opening the output stream starts the connection and sends the body, so the later
                // connect() call has no further effect.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(FormEncoder.encode(post_data[0]));
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                BufferedReader in;
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // Only the first line is read, so the JSON reply has to fit on one line.
                resultString = in.readLine();
                in.close();
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                resultString = "fail";
            }


            return resultString;
        }

        @Override
        protected void onPostExecute(String responseResult) {

            // Restored before any parsing, so the user can retry whatever the outcome is.
            progressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);

            // the response carries session ids, so only its presence is logged
            Log.d("LOGIN RES", responseResult == null ? "no response" : "response received");

            if(responseResult == null) {
                showError("Unable to connect to the login server!  Check connection and try again.");
                return;
            }

            // "fail" is the value doInBackground returns when an exception was thrown.
            if(responseResult.contentEquals("fail")) {
                showError("Error connecting to the login server!  Check connection and try again.");
                return;
            }

            try {
                JSONObject resultJson = new JSONObject(responseResult);
                // A reply such as {"success":true,"sida":"…","sidb":"…"} passes both ids and the
                // saved credentials to the listener; the dialog is not dismissed here.
                // {"success":false,"reason":"…"} shows the reason. A missing key or text that is
                // not JSON throws into the catch below.
                if(resultJson.getBoolean("success")){
                    String sidA = resultJson.getString("sida");
                    String sidB = resultJson.getString("sidb");

                    if(listener != null)
                        listener.onLoginResult(LoginFragment.this, true, sidA, sidB, savedUsername, savedPassword, null);
                }
                else{
                    String reason = resultJson.getString("reason");
                    showError(reason);
                }

            } catch (Exception e) {
                e.printStackTrace();
                showError("Error parsing login data!  Please try again.");
            }
        }
    }


    /**
     * Reads the arguments and looks up the views that attemptLogin and LoginTask use. Those
     * lookups must run before the delayed automatic attempt fires.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        View view = inflater.inflate(AppResources.Layouts.loginDialog, container, false);

        getDialog().setTitle("Sign In");

        Bundle args = getArguments();

        marketName = args.getString("apeMarket");
        apiKey = args.getString("apiKey");
        tvMode = args.getBoolean("tv");

        savedUsername = args.getString("preUN");
        savedPassword = args.getString("prePW");

        // The value "0" in either preset means there are no saved credentials, so both are cleared
        // together. For example, preUN "abc" with prePW "0" leaves both null, and no automatic
        // attempt is made.
        if(savedUsername != null){
            if(savedUsername.contentEquals("0")){
                savedUsername = null;
                savedPassword = null;
            }
        }

        if(savedPassword != null){
            if(savedPassword.contentEquals("0")){
                savedUsername = null;
                savedPassword = null;
            }
        }

        String subhead = "Sign in to " + args.get("appName") + " with your Quill Works account.";

        TextView infoView = view.findViewById(AppResources.Ids.loginSubtitle);
        infoView.setText(subhead);

        Button registerButton = view.findViewById(AppResources.Ids.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.quillworks.example/register.php"));
                startActivity(browserIntent);
            }
        });

        Button aboutButton = view.findViewById(AppResources.Ids.aboutButton);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.quillworks.example/about.php"));
                startActivity(browserIntent);
            }
        });

        ImageView iconView = view.findViewById(AppResources.Ids.logoImage);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quillworks.example"));
                startActivity(browserIntent);
            }
        });

        // On TV the buttons that open a browser are hidden, and the signup address is shown as
        // plain text instead.
        if(tvMode){

            String text = "No account?  Create one at\naccounts.quillworks.example";
            TextView signupText = view.findViewById(AppResources.Ids.signupText);
            signupText.setText(text);

            aboutButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
        }

        loginButton = view.findViewById(AppResources.Ids.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click already runs on the UI thread, so runOnUiThread runs the login at once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        attemptLogin(true);
                    }
                });
            }
        });

        usernameField = view.findViewById(AppResources.Ids.usernameInput);
        passwordField = view.findViewById(AppResources.Ids.passwordInput);

        progressBar = view.findViewById(AppResources.Ids.loginProgress);

        errorView = view.findViewById(AppResources.Ids.errorText);

        // Both stay hidden until an attempt starts or fails.
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        // The dialog signs in by itself only when both presets survived the "0" check. It does so
        // 100 ms after scheduling, once the views exist. TimerTask runs on the timer's own thread,
        // so the login is posted back to the UI thread because it touches views.
        if(savedUsername != null && savedPassword != null) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel(); // runs once, so its thread ends
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            attemptLogin(false);
                        }
                    });
                }
            }, 100);
        }

        return view;

    }

}
