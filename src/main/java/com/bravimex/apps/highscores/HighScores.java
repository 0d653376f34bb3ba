/*
 * Connects a game to two score back ends: Google Play Games leaderboards and achievements when
 * mode is "2" and a Play session is live, and an HTTP high scores server otherwise. Everything
 * that must outlive the object lives in the "aa_scores" preferences: the username, the persisted
 * Play sign-in flag, a per-version copy of leaderboard and trophy reference data, and each
 * trophy's local progress, unlock flag and date. The constructor starts a background sync of that
 * reference data whenever the stored version differs, and leaderboardId and trophyId later map
 * local ids to Play ids through it. Server work runs in AsyncTask subclasses that post
 * form-encoded bodies built by buildQuery and read one response line; the list results are shown
 * in NativeListDialogFragment dialogs. The host activity must forward onStart and onActivityResult
 * so the Play sign-in result reaches this object.
 */
package com.bravimex.apps.highscores;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.bravimex.apps.library.DialogOption;
import com.bravimex.apps.library.NativeListDialogFragment;
import com.bravimex.apps.library.OptionDetail;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the host activity and uses it for dialogs, toasts, Play clients and
 * startActivityForResult, so every UI path depends on that activity still being valid.
 */
public class HighScores {

    /**
     * Sent as the g parameter on every server request and appended to the reference and
     * achievement URLs; the "0" default is replaced in the constructor.
     */
    private String gameId = "0";
    /**
     * Shared by every method and task. Keys are built by concatenating ids with fixed text, so a
     * key must be spelled the same everywhere it is read or written.
     */
    private SharedPreferences prefs;
    private String version;
    private String username;

    /**
     * Compared only against "0"; that value turns off every Google Play sign-in path, and
     * signInClient is then never created.
     */
    private String gplayId;

    /**
     * Only the value "2" enables the Google Play branches; any other value sends everything to the
     * high scores server and the local trophy store.
     */
    private String mode;
    /**
     * Set by a successful interactive or silent sign-in and passed to every Games client; it is
     * only meaningful while signedIn is true.
     */
    private GoogleSignInAccount account;
    /**
     * Set when submitScore had no usable username; the Save button in promptUsername replays the
     * parked leaderboard and score, then clears this flag.
     */
    private boolean pendingSubmit = false;
    private String pendingLeaderboard = "0";
    private String pendingScore = "0";
    /**
     * In-memory state for this session, separate from the persisted hs_gplay_logged flag that
     * isSignedIn reads. The Play branches test this field, so they fall back to the server until a
     * sign-in completes.
     */
    private boolean signedIn = false;
    private LoginListener listener = null;
    /**
     * When non-null, selects the remote-account variants: the f=12 score list with avatar rows and
     * the f=11 unlock sync. setRemoteUser also copies it into username.
     */
    private String remoteUser = null;
    private androidx.fragment.app.FragmentActivity activity;
    private com.google.android.gms.auth.api.signin.GoogleSignInClient signInClient; // For Google Play.
    /**
     * Base endpoint; each request picks its operation with the f query parameter.
     */
    private String serverUrl = "https://www.quillbrook.example/highscores/app_resource.php";
    /**
     * Passed unchanged to NativeListDialogFragment.newInstance for both the score list and the
     * achievement list.
     */
    private boolean showDialogs = false;

    // Trophy class
    private class Achievement {
        /**
         * Row built by FetchAchievementsTask from one server trophy merged with local preferences;
         * unlockedDate is empty unless the trophy is unlocked.
         */
        public String unlockedDate;
        public String name;
        public String description;
        public String iconUrl;
        /**
         * progress is the local step count; counter is the number of steps needed, with 0 meaning
         * a single-step trophy.
         */
        public int progress;
        public int counter;
        public boolean unlocked;
        /**
         * Taken from the server's value field; only positive values add a Point Value detail and
         * count toward the total.
         */
        public int points;
        public String trophyId;
    }

    /**
     * Called on the main thread after each sign-in attempt resolves, with the new signedIn value,
     * for failures as well as successes.
     */
    public interface LoginListener {
        public void onLoginChanged(Boolean signedIn);
    }

    /**
     * Stores the configuration and loads the saved username. The default "no name" is treated as
     * unset by every username check. Starts the reference sync when the stored
     * hs_last_updated_version differs from gameVersion. The sync runs in the background, so Play
     * id lookups made right after the first launch of a new version can still see old or missing
     * entries. The sign-in client is created only for mode "2" with a non-"0" gplayGameId, and it
     * is not signed in here.
     */
    public HighScores(
    final androidx.fragment.app.FragmentActivity activity,
    String gameMode,     // "2" selects Google Play Games.
    String gameVersion,  // Version of the app.
    String serverGameId, // Game id on the high scores server.
    String gplayGameId,  // "0" disables the Google Play sign in.
    boolean dialogs      // Passed on to the list dialogs.
    )
    {
        this.activity = activity;
        gameId = serverGameId;
        mode = gameMode;
        version = gameVersion;
        gplayId = gplayGameId;
        showDialogs = dialogs;

        prefs = activity.getSharedPreferences("aa_scores", Context.MODE_PRIVATE);
        username = prefs.getString("hs_username", "no name");
        String last_updated = prefs.getString("hs_last_updated_version", "0");
        // contentEquals compares exactly, so any version change, upgrade or downgrade, triggers a
        // new sync; a failed sync stores "0" so the next construction tries again.
        if(!last_updated.contentEquals(version)) {
            // Sync the leaderboard/achievement reference id's (for the server and other stores).
            new FetchReferenceTask().execute();
        }

        if(mode.contentEquals("2")) {
            if(!gplayId.contentEquals("0")) {
                // Get sign in client for google play.
                signInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            }
        }
    }

    /**
     * Restores a previous Play session only when the persisted flag says the last attempt
     * succeeded; signIn then takes the silent path, so no sign-in screen appears on start.
     */
    public void onStart() {
        if(mode.contentEquals("2")) {
            if(!gplayId.contentEquals("0")) {
                if(isSignedIn()) {
                    signIn();
                }
            }
        }
    }

    public void onStop () {
    }

    /**
     * Must be forwarded from the host activity; only code 114, the one startSignIn uses, is
     * handled. The outcome is persisted as hs_gplay_logged, so the next onStart tries a silent
     * sign-in only after a success.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 114) {
            // Google Play sign in intent result.
            com.google.android.gms.tasks.Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the user cancelled or sign-in failed, which
                // leaves signedIn false.
                account = task.getResult(com.google.android.gms.common.api.ApiException.class);
                signedIn = true;
            } catch (com.google.android.gms.common.api.ApiException apiException) {
                signedIn = false;
                apiException.printStackTrace();
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("hs_gplay_logged", signedIn);
            edit.apply();
            notifyListener();
        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops notifications.
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * Switches between a remote account name and the locally saved one. The saved hs_username
     * preference is never overwritten here, which is what lets a null argument restore it.
     */
    public void setRemoteUser(String username) {
        this.remoteUser = username;
        this.username = username;
        if(username == null) {
            this.username = prefs.getString("hs_username", "no name"); // restore backup name
        } else{
            // sync actual unlock times
            fetchUnlocked();
        }
    }

    /**
     * With mode "2" and a live Play session, only calls the Play achievements client and leaves
     * local preferences untouched. Otherwise records the report locally through unlockTrophy,
     * where progress is ignored and each call counts as one step.
     */
    public void reportAchievement(final String trophyId, final int progress) {
        if(mode.contentEquals("2")) {
            if(signedIn) {
                // Send it to Google Play Achievements.
                Log.d("QuillbrookHighScores", "Submitting achievement to Google Play...");

                // A positive progress is sent as an increment of that many steps; zero means the
                // caller gave no amount.
                int count = progress;

                if(progress == 0)
                {
                    // A progressive trophy reported without progress counts one step.
                    String progressString = prefs.getString("hs_trophy_" + trophyId + "_counter", "0");
                    int trophy_counter = Integer.parseInt(progressString);
                    // Example: a stored counter of "5" makes count 1, a single-step increment; a
                    // counter of "0" or "1" keeps count at 0, which selects unlock below. The
                    // counter comes from the synced reference data, so before the first successful
                    // sync every zero-progress report unlocks.
                    if(trophy_counter > 1)
                        count = 1;

                }

                // simple increment
                if(count > 0)
                    Games.getAchievementsClient(activity, account).increment(trophyId(trophyId), count);
                else
                    Games.getAchievementsClient(activity, account).unlock(trophyId(trophyId));
            } else{
                // Unlock the achievement locally.
                unlockTrophy(trophyId);
            }
        } else{
            // Outside mode "2" the report is local only; reportTrophy is the path that also posts
            // to the server.
            unlockTrophy(trophyId);
        }
    }

    /**
     * Shows one leaderboard: the Play screen for the mapped Play id when signed in, otherwise the
     * server list. The ListView passed to FetchScoresTask is never attached to a layout;
     * showScores only checks it for null and puts the rows into a list dialog.
     */
    public void showLeaderboard(String modeId) {
        if(mode.contentEquals("2")) {
            if(signedIn) {
                // Intent to pull up Google Play high scores.
                Log.d("QuillbrookHighScores", "Launching Google Play High Scores...");
                // Start Google Play Game Services High Scores UI.
                Games.getLeaderboardsClient(activity, account).getLeaderboardIntent(leaderboardId(modeId)).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // Request code 115 is not handled by onActivityResult, so returning from
                        // this screen changes no state here.
                        activity.startActivityForResult(intent, 115);
                    }
                });
            } else{ // Not signed into Google Play.
                // Use the high scores server as fallback.
                ListView lv = new ListView(this.activity);
                new FetchScoresTask().execute(lv, modeId, "0");
            }
        }
        else {
            // Use the high scores server.
            ListView lv = new ListView(this.activity);
            new FetchScoresTask().execute(lv, modeId, "0");
        }
    }

    /**
     * Records the trophy locally or on Play first. It then posts the trophy to the server under
     * playerName, but only when this report is the one that sets the local unlocked flag.
     */
    public void reportTrophy(final String trophyId, final int progress, final String playerName) {
        boolean wasUnlocked = prefs.getBoolean("hs_achievement_" + trophyId + "unlocked", false);
        reportAchievement(trophyId, progress);
        // The key has no separator before "unlocked"; it must match the form that unlockTrophy and
        // the fetch tasks write.
        boolean theTrophyUnlocked = prefs.getBoolean("hs_achievement_" + trophyId + "unlocked", false);
        if(wasUnlocked || !theTrophyUnlocked)
            return;

        // Hand off trophy submission to the server if there is a playerName.
        if(playerName != null) {
            // A blank name is skipped the same way as null.
            if(playerName.trim().length() != 0) {
                new SubmitTrophyTask().execute(new String[]{playerName, trophyId});
            }
        }
    }

    /**
     * Sends the score to Play when mode is "2" and signed in; otherwise the server path needs a
     * username. A missing username ("" or "no name") is filled from a non-blank player argument
     * and saved. If it is still missing, the score is parked in the pending fields and
     * promptUsername is shown, whose Save button calls back here with player null.
     */
    public void submitScore(String modeId, String score, String player) {

        if(mode.contentEquals("2")) {
            if(signedIn) {
                // Send score to Google Play Leaderboards.
                Log.d("QuillbrookHighScores", "Submitting score to Google Play...");
                // score must parse as a long here, or parseLong throws NumberFormatException to
                // the caller. leaderboardId returns "no name" when no Play id has been synced for
                // this mode.
                Games.getLeaderboardsClient(activity, account).submitScore(leaderboardId(modeId), Long.parseLong(score));
            } else {
                // No Google Play sign in. Send to the high scores server.
                // Take the given player name if no username is set.
                if((username.length() == 0 || username.contentEquals("no name")) && player != null) {
                    if(player.trim().length() > 0) {
                        username = player.trim();
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("hs_username", username);
                        edit.apply();
                    }
                }
                if(username.length() == 0 || username.contentEquals("no name")) {
                    // Prompt for a username.
                    pendingSubmit = true;
                    pendingLeaderboard = modeId;
                    pendingScore = score;
                    promptUsername();
                } else{
                    // Submit to the high scores server.
                    new SubmitScoreTask().execute(new String[]{modeId, score});
                }
            }
        } else {
            // Same username handling as the Play fallback above, applied to non-Play modes.
            if((username.length() == 0 || username.contentEquals("no name")) && player != null) {
                if(player.trim().length() > 0) {
                    username = player.trim();
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("hs_username", username);
                    edit.apply();
                }
            }
            if(username.length() == 0 || username.contentEquals("no name")) {
                // Prompt for a username.
                pendingSubmit = true;
                pendingLeaderboard = modeId;
                pendingScore = score;
                promptUsername();
            }
            else {
                // Use the high scores server.
                new SubmitScoreTask().execute(new String[]{modeId, score});
            }
        }
    }

    /**
     * Posts to f=9 with player_name as n, without reading or saving the stored username and
     * regardless of mode or Play sign-in. A null or blank name sends nothing.
     */
    public void submitScoreWithName(String modeId, String score, String player_name) {
        if(player_name != null) {
            if(player_name.trim().length() != 0) {
                new SubmitScoreNamedTask().execute(new String[]{modeId, score, player_name});
            }
        }
    }

    /**
     * Reads the persisted result of the last sign-in attempt, not the in-memory signedIn field, so
     * it can be true before this session has signed in.
     */
    public boolean isSignedIn(){
        return prefs.getBoolean("hs_gplay_logged", false);
    }

    /**
     * Uses the silent flow when the last attempt succeeded and the interactive one otherwise. Does
     * nothing outside mode "2" or when gplayId is "0", the cases where signInClient was never
     * created.
     */
    public void signIn() {
        if(mode.contentEquals("2")) {
            if(!gplayId.contentEquals("0")) {
                // Sign in to Google Play.
                if(isSignedIn())
                    silentSignIn();
                else
                    startSignIn();
            }
        }
    }

    /**
     * Builds a modal dialog that back presses and outside touches cannot close; only Save or
     * Cancel close it, and a Save with a blank name opens it again. It creates views, so it must
     * run on the UI thread.
     */
    public void promptUsername() {
        // Prompt the user for a username.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Set Username");
        alert.setMessage("Choose a username for the High Scores server.");
        final EditText input = new EditText(activity);
        // Pre-fills only a real name, so the "no name" placeholder never appears in the field.
        if(username.length() > 0 && !username.contentEquals("no name"))
            input.setText(username);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("username");
        alert.setView(input);
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The trimmed text is what gets saved, so leading and trailing spaces never reach
                // the server.
                String name = input.getText().toString().trim();
                if(name.length() == 0) {
                    // Don't accept: ask again, keeping any parked score.
                    promptUsername();
                    return;
                }
                username = name;
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("hs_username", name);
                edit.apply();
                dialog.dismiss();
                // username is set before this call, so submitScore takes the submit branch instead
                // of prompting again, and player null leaves the new name in place.
                if(pendingSubmit)
                    submitScore(pendingLeaderboard, pendingScore, null);
                pendingSubmit = false;
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Opens the Play achievements screen when signed in; otherwise shows the server trophy list
     * merged with local unlock state by FetchAchievementsTask.
     */
    public void showAchievements() {
        if(mode.contentEquals("2")) {
            if(signedIn) {
                // Intent to pull up Google Play achievements.
                Log.d("QuillbrookHighScores", "Launching Google Play Achievements...");

                Games.getAchievementsClient(activity, account).getAchievementsIntent().addOnSuccessListener(activity, new com.google.android.gms.tasks.OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // Code 116 is not handled by onActivityResult.
                        activity.startActivityForResult(intent, 116);
                    }
                });

            } else{ // Not signed into Google Play.
                // Use the high scores server as fallback.
                new FetchAchievementsTask().execute();
            }
        }
        else {
            // Use the high scores server.
            new FetchAchievementsTask().execute();
        }
    }
    /*
    GOOGLE API HELPER METHODS
     */
    private void startSignIn() {
        // The result arrives in onActivityResult under code 114, so the host must forward it.
        activity.startActivityForResult(signInClient.getSignInIntent(), 114);
    }

    /**
     * Tries to sign in without any UI. A failed task leaves signedIn false and clears the
     * persisted flag, so onStart stops trying and the next explicit signIn uses the interactive
     * flow.
     */
    private void silentSignIn() {
        // Passing the activity ties the callback to its lifecycle and runs it on the main thread.
        signInClient.silentSignIn().addOnCompleteListener(activity, new com.google.android.gms.tasks.OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    // The signed in account is stored in the task's result.
                    try {
                        account = task.getResult(com.google.android.gms.common.api.ApiException.class);
                        signedIn = true;
                    } catch (com.google.android.gms.common.api.ApiException apiException) {
                        signedIn = false;
                        apiException.printStackTrace();
                    }
                } else{
                    // Player will need to sign-in explicitly using via UI.
                    signedIn = false;
                }
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("hs_gplay_logged", signedIn);
                edit.apply();
                notifyListener();
            }
        });
    }

    private void notifyListener() {
        if(listener != null)
            listener.onLoginChanged(signedIn);
    }

    /**
     * Checks remoteUser here because FetchUnlockedTask URL-encodes it into its request.
     */
    private void fetchUnlocked() {
        if(remoteUser != null) {
            new FetchUnlockedTask().execute();
        }
    }

    /**
     * Maps a server mode id, the parameter modeId rather than the field mode, to the Play
     * leaderboard id stored by FetchReferenceTask. The mapping applies only while signed in to
     * Play; otherwise the server id is returned unchanged. A mode with no stored entry yields "no
     * name".
     */
    private String leaderboardId(String modeId) {
        if(mode.contentEquals("2")) {
            if(signedIn) {
                // Return google play leaderboard id.
                return prefs.getString("hs_leaderboard_"+modeId+"_gplay", "no name");
            }
        }
        return modeId;
    }

    /**
     * Same mapping as leaderboardId, but for trophy ids, using the hs_trophy_<id>_gplay entries.
     */
    private String trophyId(String trophyName) {
        if(mode.contentEquals("2")) {
            if(signedIn) {
                // Return google play ach id.
                return prefs.getString("hs_trophy_"+trophyName+"_gplay", "no name");
            }
        }
        return trophyName;
    }

    // Unlock a trophy locally.
    private void unlockTrophy(final String trophyName) {

        Log.d("boosh trophy unlock", "unlocking trophy: " + trophyName);

        // Already-unlocked trophies stop here, so repeated reports neither advance progress nor
        // show the toast again.
        boolean achievement_unlocked = prefs.getBoolean("hs_achievement_" + trophyName + "unlocked",false);
        if(achievement_unlocked) {
            return; // If already unlocked, don't re-unlock.
        }

        // check whether this is a progressive or binary trophy
        int trophy_progress = prefs.getInt("hs_trophy_" + trophyName + "_progress", 0);
        String progressString = prefs.getString("hs_trophy_" + trophyName + "_counter", "0");
        // A counter above 0 marks a progressive trophy that needs that many steps. "0", which is
        // also the default before any sync, unlocks on the first call. A non-numeric stored
        // counter throws NumberFormatException.
        int trophy_counter = Integer.parseInt(progressString);

        SharedPreferences.Editor edit = prefs.edit();
        // Example: with counter 3 and stored progress 1, progress becomes 2, is saved, and the
        // method returns; the next call saves 3, passes the check and unlocks.
        if(trophy_counter > 0) {
            trophy_progress = trophy_progress + 1;
            edit.putInt("hs_trophy_" + trophyName + "_progress", trophy_progress);

            if(trophy_progress < trophy_counter) {
                edit.apply();
                return; // Don't unlock yet
            }
        }

        // Falls back to "achievement" when the reference sync has not stored a name.
        String name = prefs.getString("hs_trophy_" + trophyName + "_name", "achievement");
        Log.d("boosh trophy unlock", "name: " + name);

        // Uses the same MM/dd/yyyy form that FetchUnlockedTask writes, because the achievement
        // list shows this date as text.
        SimpleDateFormat dateFormat_Simple = new SimpleDateFormat("MM/dd/yyyy");
        String currentDateTime = dateFormat_Simple.format(new Date());

        // Save trophy locally.
        edit.putString("hs_achievement_" + trophyName + "unlocked_date", currentDateTime);
        edit.putBoolean("hs_achievement_" + trophyName + "unlocked", true);
        // commit writes synchronously, so the unlocked flag and the final progress are stored
        // before the toast is scheduled.
        edit.commit();

        // Notify user.
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                Looper.myLooper();
                Toast.makeText(activity, "Achievement Unlocked:\n"+name, Toast.LENGTH_LONG).show();
            }
        });
        // runOnUiThread calls the Runnable's run method on the UI thread, which Toast needs; the
        // Thread object itself is never started.
        activity.runOnUiThread(thread);
    }

    /**
     * Joins the pairs into an application/x-www-form-urlencoded body, encoding keys and values as
     * UTF-8. Example: g=12 and n="Ann B" give g=12&n=Ann+B. An empty list gives an empty string.
     */
    private String buildQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }

    /*
    ASYNC TASKS TO INTERACT WITH THE HIGH SCORES WEBSERVER
     */
    private class FetchReferenceTask extends AsyncTask {

        /**
         * Downloads the leaderboard list (f=8) and the trophy list (f=7) and writes every id,
         * icon, name and counter into one editor. The editor is applied only after both lists
         * parse, so any network or JSON error discards the whole batch and leaves the previous
         * data and version in place. Each response is read as one line, so the JSON must arrive on
         * the first line.
         */
        protected String syncReference(Object... args) {
            Log.d("AAHS", "Fetching achievements...");

            SharedPreferences.Editor edit = prefs.edit();

            try {
                // Fetch all leaderboards
                String url = serverUrl + "?f=8&g="+gameId;

                // create a connection
                URL url_object = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url_object.openConnection();

                // read the result from input stream
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String result = in.readLine();
                in.close();

                JSONArray arr = new JSONArray(result);

                for(int i=0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String modeId = obj.getString("gamemode");
                    String gplay = obj.getString("gplay_id");
                    String amazon = obj.getString("amazon_id");
                    String modeIcon = obj.getString("modeicon");
                    String modeName = obj.getString("modename");

                    // Keys are per server mode id. leaderboardId reads the _gplay entry; the
                    // _amazon, _icon and _name entries are not read in this class.
                    edit.putString("hs_leaderboard_"+modeId+"_gplay", gplay);
                    edit.putString("hs_leaderboard_"+modeId+"_amazon", amazon);
                    edit.putString("hs_leaderboard_"+modeId+"_icon", modeIcon);
                    edit.putString("hs_leaderboard_"+modeId+"_name", modeName);
                }
                connection.disconnect();

                // GET ACHIEVEMENTS --------------------------------------------------------------------

                // Fetch all achievements
                String url2 = serverUrl + "?f=7&g="+gameId;

                // create a connection
                URL url_object2 = new URL(url2);
                HttpURLConnection connection2 = (HttpURLConnection) url_object2.openConnection();

                // read the result from input stream
                BufferedReader in2 = new BufferedReader(new InputStreamReader(connection2.getInputStream()));
                String result2 = in2.readLine();
                in2.close();
                connection2.disconnect();

                JSONArray arr2 = new JSONArray(result2);
                Log.d("boosh trophy", "parsing: "+result2);

                for(int i=0; i < arr2.length(); i++) {
                    JSONObject obj = arr2.getJSONObject(i);
                    String trophyId = obj.getString("trophyid");
                    String gplay = obj.getString("gplay_id");
                    String amazon = obj.getString("amazon_id");
                    String trophyIcon = obj.getString("trophyicon");
                    String description = obj.getString("description");
                    String trophyName = obj.getString("trophyname");
                    String trophyCounter = obj.getString("counter");
                    String trophyValue = obj.getString("value");

                    Log.d("boosh trophy", trophyId+": "+trophyName);

                    edit.putString("hs_trophy_" + trophyId + "_gplay", gplay);
                    edit.putString("hs_trophy_" + trophyId + "_amazon", amazon);
                    edit.putString("hs_trophy_" + trophyId + "_icon", trophyIcon);
                    edit.putString("hs_trophy_" + trophyId + "_name", trophyName);
                    edit.putString("hs_trophy_" + trophyId + "_description", description);
                    // The counter stays a string here; unlockTrophy and reportAchievement parse it
                    // with Integer.parseInt.
                    edit.putString("hs_trophy_" + trophyId + "_counter", trophyCounter);
                    edit.putString("hs_trophy_" + trophyId + "_value", trophyValue);
                }

                // Recording the version is what stops the constructor from syncing again, and it
                // is only reached when both downloads succeed.
                edit.putString("hs_last_updated_version", version);
                edit.apply(); // save changes

                // on success
                return "pass";
            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }

        /**
         * Runs on the UI thread after the background work. On failure the stored version is reset
         * to "0", so the next construction starts another sync.
         */
        protected void onResult(String result) {
            if(result.contentEquals("pass")){
                Log.d("QuillbrookHighScores", "Leaderboard and Achievement Reference Updated Successfully.");
            }
            else{
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("hs_last_updated_version", "0"); // Update again on next run.
                edit.apply();
                Log.e("QuillbrookHighScores", "Leaderboard and Achievement Reference Update Failed!");
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return syncReference(objects);
        }
    }

    private class FetchUnlockedTask extends AsyncTask {
        /**
         * Pulls the remote user's unlocks (f=11) and merges them into local state. Server progress
         * replaces local progress only when it is higher. Trophies not yet unlocked locally are
         * marked unlocked with the server date, converted from yyyy-MM-dd to MM/dd/yyyy. Local
         * unlocks and their dates are never changed. One bad date or number throws and drops the
         * whole batch, because apply comes after the loop.
         */
        protected String fetchCompleted(Object... args) {
            Log.d("AAHS", "Fetching completed achievements...");

            SharedPreferences.Editor edit = prefs.edit();
            try {

                // f=11 fetches the achievements the remote user has completed
                String url = serverUrl + "?f=11&g="+gameId+"&u="+URLEncoder.encode(remoteUser, "utf-8");
                Log.d("act ach url", "url: "+url);

                // create a connection
                URL url_object = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url_object.openConnection();

                // read the result from input stream
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String result = in.readLine();

                JSONArray arr = new JSONArray(result);
                Log.d("boosh trophy", "parsing: "+result);

                for(int i=0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String trophyId = obj.getString("achid");
                    String date = obj.getString("time");
                    String referenceId = obj.getString("unlockref");
                    String currentProgress = obj.getString("progress");

                    boolean unlocked = prefs.getBoolean("hs_achievement_" + trophyId + "unlocked", false);
                    int trophy_progress = prefs.getInt("hs_trophy_" + trophyId + "_progress", 0);
                    String progressString = prefs.getString("hs_trophy_" + trophyId + "_counter", "0");
                    int trophy_counter = Integer.parseInt(progressString);


                    // Example: local 2 and server "5" stores 5; local 5 and server "3" keeps 5.
                    if(Integer.parseInt(currentProgress) > trophy_progress)
                        edit.putInt("hs_trophy_" + trophyId + "_progress", Integer.parseInt(currentProgress));

                    if(!unlocked) {

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date_ = dateFormat.parse(date);
                        SimpleDateFormat dateFormat_Simple = new SimpleDateFormat("MM/dd/yyyy");
                        String currentDateTime = dateFormat_Simple.format(date_);

                        // Save trophy locally.
                        edit.putString("hs_achievement_" + trophyId + "unlocked_date", currentDateTime);
                        edit.putBoolean("hs_achievement_" + trophyId + "unlocked", true);

                    }
                }
                edit.apply();

                // on success
                return "pass";
            } catch (Exception e) {
                e.printStackTrace();
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Do nothing, update will be rendered when achievement UI is fetched.
            onResult((String) result);
        }

        /**
         * Empty hook; synced data shows up the next time the achievement list is built.
         */
        protected void onResult(String result) {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchCompleted(objects);
        }
    }

    private class SubmitScoreTask extends AsyncTask {

        /**
         * Args are {modeId, score} from submitScore. Posts g, m, s and n to f=6, with n being the
         * username as read when the task runs on the worker thread. Returns the first response
         * line, or null on any exception; onResult ignores the value, so failures are silent.
         */
        protected String submitScore(String... args) {
            Log.d("QuillbrookHighScores", "Submitting score to Quillbrook...");

            // grab the arguments (see execute method)
            String modeId = args[0];
            String score = args[1];

            pendingScore = score;

            try {

                String url = serverUrl + "?f=6";

                // create a connection
                URL url_object = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url_object.openConnection();
                // Writing the body through getOutputStream sends the request; the later connect
                // call does nothing more once the connection is open.
                connection.setRequestMethod("POST");

                connection.setDoInput(true);
                connection.setDoOutput(true);

                List<Pair> args_ = new ArrayList<Pair>();
                args_.add(new Pair("g",gameId));
                args_.add(new Pair("m",modeId));
                args_.add(new Pair("s",score));
                args_.add(new Pair("n",username));

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(args_));
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                // read the result from input stream
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String result = in.readLine();
                in.close();
                connection.disconnect();

                return result;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return submitScore((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {

            onResult((String) result);
        }
        protected void onResult(String result) {
        }
    }

    private class SubmitScoreNamedTask extends AsyncTask {

        /**
         * Same request shape as SubmitScoreTask, but to f=9 and with the caller's name in n
         * instead of username.
         */
        protected String submitScoreNamed(String... args) {
            Log.d("QuillbrookHighScores", "Submitting score to Quillbrook...");

            // grab the arguments (see execute method)
            String modeId = args[0];
            String score = args[1];
            String score_name = args[2];

            pendingScore = score;

            try {

                String url = serverUrl + "?f=9";

                // create a connection
                URL url_object = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url_object.openConnection();
                connection.setRequestMethod("POST");

                connection.setDoInput(true);
                connection.setDoOutput(true);

                List<Pair> args_ = new ArrayList<>();
                args_.add(new Pair("g", gameId));
                args_.add(new Pair("m", modeId));
                args_.add(new Pair("s", score));
                args_.add(new Pair("n", score_name));

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(args_));
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                // read the result from input stream
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String result = in.readLine();

                return result;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return submitScoreNamed((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {

            onResult((String) result);
        }
        protected void onResult(String result) {
        }
    }

    /**
     * Args are {ListView, modeId, index string}. The task returns the raw first response line,
     * "fail" on an exception, or null when the body is empty.
     */
    private class FetchScoresTask extends AsyncTask {

        // stored result (list view)
        private ListView resultView;

        protected String fetchScores(Object... args) {

            // grab the arguments (see execute method)
            resultView = (ListView) args[0];

            try {

                // fetch scores from the webservice
                String url = serverUrl + "?f=5";

                // A remote user switches the request to f=12, whose rows showScores turns into
                // avatar entries.
                if(remoteUser != null)  {
                    url = serverUrl + "?f=12";
                }

                // create a connection
                URL url_object = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url_object.openConnection();
                connection.setRequestMethod("POST");

                connection.setDoInput(true);
                connection.setDoOutput(true);

                List<Pair> args_ = new ArrayList<Pair>();
                args_.add(new Pair("g",gameId));
                args_.add(new Pair("m",(String) args[1]));
                // The third execute argument, "0" from showLeaderboard, is sent as i.
                args_.add(new Pair("i",(String) args[2]));

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(args_));
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                // read the result from input stream
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String result = in.readLine();

                return result;
            }
            catch (Exception e) {
                return "fail";
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchScores(objects);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Object result) {
            showScores((String) result);
        }

        /**
         * Expects entries separated by & with name and score separated by a colon; for example
         * "p1:120&p2:95" gives two rows, p1 with 120 and p2 with 95. Entries without a colon are
         * dropped, and fields after the score are ignored. null shows a "No scores!" toast, and
         * "fail" shows nothing.
         */
        protected void showScores(String result) {

            if (result == null) {
                Toast.makeText(activity, "No scores!", Toast.LENGTH_LONG).show();
                return;
            }

            // The ListView is used only in this guard; the rows go into a list dialog.
            if(activity == null || resultView == null)
                return;

            if(result.contentEquals("fail")) {
                return;
            }
            else{
                String[] scores = result.split("&");

                ArrayList<DialogOption> options = new ArrayList<>();
                NativeListDialogFragment dialog = NativeListDialogFragment.newInstance(
                        "High Scores", "Close", showDialogs, null, false );
                for(String score : scores) {
                    String[] parts = score.split(":");
                    if(parts.length > 1) {
                        if(remoteUser != null) {
                            // Build avatar url for remote account manager.
                            try {
                                // The avatar URL carries the trimmed, URL-encoded name; an
                                // encoding failure skips only that row.
                                options.add(new DialogOption("https://accounts.quillbrook.example/getavatar.php?u=" + URLEncoder.encode(parts[0].trim(), "utf-8"), parts[0].trim(),
                                        null,
                                        parts[1].trim(),
                                        null,
                                        null, null, "score"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            options.add(new DialogOption(0, parts[0].trim(),
                                    null,
                                    parts[1].trim(),
                                    null,
                                    null, null, "score"));
                        }
                    }
                }
                dialog.setOptions(options);
                // Needs the activity's fragment manager; the tag "dialog" is shared with the
                // achievements list.
                dialog.show(activity.getSupportFragmentManager(), "dialog");
            }
        }

    }

    private class FetchAchievementsTask extends AsyncTask {

        /**
         * Fetches the trophy list (f=7) fresh on every call rather than using the synced copy, and
         * merges each trophy with its local unlocked flag, date and progress. Returns null on any
         * error, which makes showList show nothing. counter and value must be numeric strings, or
         * the whole list fails.
         */
        protected ArrayList<Achievement> fetchList(Object... args) {
            try {
                // fetch achievements from webservice

                String url = serverUrl + "?f=7&g="+gameId;

                // create a connection
                URL url_object = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url_object.openConnection();

                // read the result from input stream
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String result = in.readLine();

                JSONArray arr = new JSONArray(result);

                ArrayList<Achievement> achievementList = new ArrayList<Achievement>();

                for(int i=0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String trophyId = obj.getString("trophyid");
                    String trophyIcon = obj.getString("trophyicon");
                    String description = obj.getString("description");
                    String trophyName = obj.getString("trophyname");
                    int counter = Integer.parseInt(obj.getString("counter"));
                    int value = Integer.parseInt(obj.getString("value"));

                    boolean unlocked = prefs.getBoolean("hs_achievement_" + trophyId + "unlocked", false);
                    int trophy_progress = prefs.getInt("hs_trophy_" + trophyId + "_progress", 0);

                    String date = "";
                    if(unlocked) {
                        // Falls back to "Unlocked" when the flag is set but no date was stored.
                        date = prefs.getString("hs_achievement_" + trophyId + "unlocked_date", "Unlocked");
                    }

                    Achievement newAchievement = new Achievement();
                    newAchievement.iconUrl = trophyIcon;
                    newAchievement.description = description;
                    newAchievement.name = trophyName;
                    newAchievement.progress = trophy_progress;
                    newAchievement.counter = counter;
                    newAchievement.unlockedDate = date;
                    newAchievement.unlocked = unlocked;
                    newAchievement.points = value;
                    newAchievement.trophyId = trophyId;

                    achievementList.add(newAchievement);
                }
                return achievementList;
            } catch (Exception e) {
                if(e.getMessage() != null)
                    Log.e("QuillbrookHighScores", e.getMessage());
                return null;
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Object result) {
            showList((ArrayList<Achievement>) result);
        }

        protected void showList(ArrayList<Achievement> result) {
            if(result == null) {
                return;
            }
            else{
                ArrayList<DialogOption> options = new ArrayList<>();
                NativeListDialogFragment dialog = NativeListDialogFragment.newInstance(
                        "Achievements", "Close", showDialogs, null, false );

                Integer totalPoints = 0;
                Integer unlockedPoints = 0;

                for(Achievement achievement : result) {
                    // Locked rows default to a grey tint and a 0.4 icon scale; unlocked rows clear
                    // the tint and use 1.4.
                    String description = "Locked";
                    String color = "#666666";
                    Float size = 0.4f;
                    int defaultIcon = IdResources.Ids.trophyLocked;
                    if(achievement.unlocked) {
                        description = "Unlocked on "+achievement.unlockedDate;
                        color = null;
                        size = 1.4f;
                        defaultIcon = IdResources.Ids.trophyUnlocked;
                    }

                    // Build the detail options for the achievements.
                    ArrayList<OptionDetail> details = null;
                    // Zero or negative points add no detail row and do not count toward the total.
                    if(achievement.points > 0) {
                        totalPoints += achievement.points;
                        if(achievement.unlocked)
                            unlockedPoints += achievement.points;
                        details = new ArrayList<>();
                        details.add(new OptionDetail("Point Value", Integer.toString(achievement.points), null, IdResources.Ids.trophyUnlocked));
                    }

                    // If achievement was already unlocked and the
                    // custom icon exists, use it, otherwise use default icon.
                    DialogOption option;
                    // The server icon is used only for unlocked trophies whose iconUrl contains
                    // ".png"; that file name is appended to the fixed icon path.
                    if(achievement.iconUrl.contains(".png") && achievement.unlocked) {
                        option = new DialogOption("https://www.quillbrook.example/highscores/gameicons/" + achievement.iconUrl, achievement.name,
                                null,
                                achievement.description,
                                description,
                                color, details,
                                "developer");
                        option.setIconSize(size);
                    }
                    else { // Use default icon.
                        option = new DialogOption(defaultIcon, achievement.name,
                                null,
                                achievement.description,
                                description,
                                color, details,
                                "developer");
                        option.setIconSize(size);

                        // Shows a progress bar only for locked progressive trophies with at least
                        // one step. Example: progress 3 of counter 8 gives 37.5, rounded to 38;
                        // progress past the counter is capped at 100.
                        if(!achievement.unlocked && achievement.counter > 0) { // Apply progress bar if it hasn't been unlocked.
                            int progress = prefs.getInt("hs_trophy_" + achievement.trophyId + "_progress", 0);
                            if(progress > 0) {
                                int percent = (int) Math.round(((double)progress / (double)achievement.counter) * 100.0d);
                                if(percent > 100)
                                    percent = 100;
                                option.setProgress(percent);
                            }
                        }
                    }
                    options.add(option);
                }
                // Example: 30 of 120 points unlocked shows "30/120" with a 25 percent bar.
                // Inserting at index 0 puts this summary row first.
                if(totalPoints > 0) {
                    // Show total achievement progress.
                    DialogOption option;
                    option = new DialogOption(0, "Total Progress",
                            null,
                            null,
                            Integer.toString(unlockedPoints) + "/" + Integer.toString(totalPoints),
                            null, null,
                            "developer");
                    int percent = (int) Math.round(((double)unlockedPoints / (double)totalPoints) * 100.0d);
                    if(percent > 100)
                        percent = 100;
                    option.setProgress(percent);
                    options.add(0, option);
                }
                dialog.setOptions(options);
                dialog.show(activity.getSupportFragmentManager(), "dialog");
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchList(objects);
        }
    }

    private class SubmitTrophyTask extends AsyncTask {

        /**
         * Args are {playername, trophyId} from reportTrophy. Posts g, t and n to f=10 and returns
         * the first response line, or null on error, which onResult ignores.
         */
        protected String postTrophy(String... args) {
            // grab the arguments (see execute method)
            String playername = args[0];
            String trophyId = args[1];
            Log.d("QuillbrookHighScores", "Submitting score to Quillbrook...");
            try {

                String url = serverUrl + "?f=10";

                // create a connection
                URL url_object = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url_object.openConnection();
                connection.setRequestMethod("POST");

                connection.setDoInput(true);
                connection.setDoOutput(true);

                List<Pair> args_ = new ArrayList<Pair>();
                args_.add(new Pair("g",gameId));
                args_.add(new Pair("t",trophyId));
                args_.add(new Pair("n",playername));

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(args_));
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                // read the result from input stream
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String result = in.readLine();

                return result;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return postTrophy((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {

            onResult((String) result);
        }
        protected void onResult(String result) {
        }
    }

}
