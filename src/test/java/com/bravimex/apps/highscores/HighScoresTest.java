/*
 * Runs HighScores against the Backends high-score server: syncing board and trophy definitions
 * into the "aa_scores" preferences, local trophy unlocks and their toasts, which trophy reports
 * get posted, the username prompt, the list dialogs for boards and trophies, fetching a remote
 * user's data, and the Play Games path. Each test resets Backends, builds a fresh activity and
 * waits for the reference sync through synced() before acting, because the board and trophy names,
 * ids and step counters that the assertions rely on come from that sync. Network results are
 * awaited with Wait.until, and queued UI work is run with idle().
 */
package com.bravimex.apps.highscores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import backends.Backends;

import com.bravimex.apps.library.R;
import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Screens;
import com.bravimex.testing.Wait;
import com.google.android.gms.auth.api.signin.SignInScreen;
import com.google.android.gms.games.GamesScreen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class HighScoresTest {
    /**
     * Month/day/year, the same form as the stored unlock dates and the "Unlocked on" line.
     */
    private static final String TODAY = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

    private AppCompatActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Resets the backend first, so scores and trophies posted by an earlier test don't show up
        // in this test's lists.
        Backends.reset();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // HighScores writes to this file; the tests read its keys directly to check sync, progress
        // and username state.
        prefs = activity.getSharedPreferences("aa_scores", 0);
    }

    // As WebAppActivity builds it (version 5.1, server game "12"), once the reference sync is done
    private HighScores synced(String mode, String playId) {
        // The sync counts as done once the stored version equals the version passed in here.
        HighScores scores = new HighScores(activity, mode, "5.1", "12", playId, false);
        // The default "0" keeps the wait going until the first sync has written "5.1".
        Wait.until(() -> "5.1".equals(prefs.getString("hs_last_updated_version", "0")));
        return scores;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The high scores server's answer (f=11 lists a player's unlocked trophies as JSON)
    private static String server(String query) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new URL("https://www.quillbrook.example/highscores/app_resource.php?" + query).openStream()))) {
            // Only the first line of the reply is returned; the f=11 checks search it for trophy
            // ids.
            return in.readLine();
        } catch (Exception e) {
            // Any I/O failure becomes an AssertionError, so a broken request fails the test.
            throw new AssertionError(e);
        }
    }

    // The secondary line and progress of a row of the latest list dialog, as "secondary / percent"
    private static String status(int i) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        // Builds the row without a recycled view, the same way the list would, so its text and
        // progress come straight from the adapter's data.
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.option_secondary)).getText() + " / "
                + ((ProgressBar) row.findViewById(R.id.option_progress)).getProgress();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * Types the name into the prompt's view, clicks the positive button and idles, so the handling
     * and any follow-up prompt have run before the caller checks.
     */
    private static void save(AlertDialog prompt, String name) {
        ((EditText) shadowOf(prompt).getView()).setText(name);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void referenceSyncStoresBoardsAndTrophies() {
        synced("1", "0");

        // Each board keeps its Play id and its name under hs_leaderboard_<id>_ keys, and each
        // trophy its name and step counter under hs_trophy_<id>_ keys; 102 needs 3 steps.
        assertEquals("CgkIhangman_classic", prefs.getString("hs_leaderboard_1_gplay", null));
        assertEquals("Against the Clock", prefs.getString("hs_leaderboard_2_name", null));
        assertEquals("First Word", prefs.getString("hs_trophy_101_name", null));
        assertEquals("3", prefs.getString("hs_trophy_102_counter", null));
    }

    @Test
    public void localTrophiesUnlockOnceWithAToast() {
        HighScores scores = synced("1", "0");

        // 101 has a single step, so the first report unlocks it, shows a toast and stores today's
        // date.
        scores.reportAchievement("101", 0);
        idle();
        assertEquals("Achievement Unlocked:\nFirst Word", ShadowToast.getTextOfLatestToast());
        assertEquals(TODAY, prefs.getString("hs_achievement_101unlocked_date", null));

        scores.reportAchievement("101", 0); // already unlocked: no second toast
        scores.reportAchievement("102", 5); // progressive: each report is one step, whatever the amount
        scores.reportAchievement("102", 0);
        idle();
        // Only the first 101 unlock has shown a toast so far, and the two 102 reports moved its
        // progress from 0 to 2 of 3.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, prefs.getInt("hs_trophy_102_progress", 0));

        // The third step reaches the counter of 3, which unlocks 102 with a second toast and sets
        // the unlocked flag.
        scores.reportAchievement("102", 0);
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Achievement Unlocked:\nOn a Roll", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("hs_achievement_102unlocked", false));
    }

    @Test
    public void trophyReportPostsOnlyTheReportThatUnlocksIt() {
        HighScores scores = synced("1", "0");

        // Unlocked locally first, so the trophy report below finds 101 already unlocked.
        scores.reportAchievement("101", 0);
        scores.reportTrophy("101", 0, "ann"); // unlocked here already: not posted
        scores.reportTrophy("102", 0, "ann"); // steps one and two of three: not posted
        scores.reportTrophy("102", 0, "ann");
        scores.reportTrophy("103", 0, "ann"); // single step, unlocked by this report: posted
        // posts run in order, so any earlier one has landed once 103 has
        Wait.until(() -> server("f=11&g=12&u=ann").contains("\"achid\":\"103\""));
        // f=11 lists ann's unlocked trophies, and neither 101 nor the half-done 102 is among them.
        assertFalse(server("f=11&g=12&u=ann").contains("\"achid\":\"101\""));
        assertFalse(server("f=11&g=12&u=ann").contains("\"achid\":\"102\""));

        scores.reportTrophy("102", 0, "ann"); // the last step unlocks it: posted
        Wait.until(() -> server("f=11&g=12&u=ann").contains("\"achid\":\"102\""));
        // Progress now stands at the full counter of 3.
        assertEquals(3, prefs.getInt("hs_trophy_102_progress", 0));
    }

    @Test
    public void scoreWithoutUsernameAsksForOneThenSubmits() {
        HighScores scores = synced("1", "0");

        // With no saved name and no player, the score is held back and the username prompt opens.
        scores.submitScore("1", "120", null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set Username", title(prompt));
        save(prompt, "   "); // a blank name is not taken: the prompt asks again
        // A blank name saves nothing.
        assertNull(prefs.getString("hs_username", null));
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        save(prompt, " Cleo "); // the parked score goes out under the name
        assertFalse(prompt.isShowing());
        // The saved name is trimmed, so " Cleo " becomes "Cleo".
        assertEquals("Cleo", prefs.getString("hs_username", null));

        scores.submitScore("1", "90", "Ben"); // a saved name wins over the player argument
        scores.showLeaderboard("1");
        Wait.until(() -> Screens.listShowing("High Scores"));
        // Cleo has one row, showing 120: the later 90 under the same name neither adds a row nor
        // replaces it.
        assertEquals(List.of("Cleo | 120"), Screens.rows());
    }

    @Test
    public void namedScoreGoesUnderTheGivenNameOnly() {
        HighScores scores = synced("1", "0");

        // Goes out under Dan without saving Dan as the username and without a prompt.
        scores.submitScoreWithName("2", "75", "Dan");
        scores.showLeaderboard("2");
        Wait.until(() -> Screens.listShowing("High Scores"));

        assertEquals(List.of("Dan | 75"), Screens.rows());
        assertNull(prefs.getString("hs_username", null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void listsShowScoresBestFirstAndTrophyProgress() {
        HighScores scores = synced("1", "0");

        scores.submitScore("1", "80", "Ben"); // no saved name yet: the player's is saved and used
        scores.submitScoreWithName("1", "120", "Ann");
        scores.submitScoreWithName("1", "95", "Cleo");
        scores.showLeaderboard("1");
        Wait.until(() -> Screens.listShowing("High Scores"));
        // Rows are sorted by score, highest first: 120, 95, 80.
        assertEquals(List.of("Ann | 120", "Cleo | 95", "Ben | 80"), Screens.rows());
        assertEquals("Ben", prefs.getString("hs_username", null));

        scores.showLeaderboard("2"); // nobody has played this board
        // An empty board shows a toast instead of a list.
        Wait.until(() -> "No scores!".equals(ShadowToast.getTextOfLatestToast()));

        scores.reportAchievement("101", 0);
        scores.reportAchievement("102", 0);
        scores.showAchievements();
        Wait.until(() -> Screens.listShowing("Achievements"));
        // The first row is the summary, with an empty secondary text; the trophy rows follow with
        // their descriptions.
        assertEquals(List.of("Total Progress | ", "First Word | Guess your first word.",
                "On a Roll | Win three games in a row.", "So Close | Lose a game with one letter left."), Screens.rows());
        // With 101 unlocked and 102 at one step of three, the total is 10 of 35, shown as 29
        // because 10*100/35 = 28.6 is rounded to the nearest percent.
        assertEquals("10/35 / 29", status(0));
        // An unlocked trophy reads "Unlocked on" plus its date, with progress 0.
        assertEquals("Unlocked on " + TODAY + " / 0", status(1));
        // 102 at one step of three gives 100/3 = 33.3, shown as 33.
        assertEquals("Locked / 33", status(2));
    }

    @Test
    public void remoteUserBringsTheirTrophiesAndScores() {
        // Seeds the server directly, before HighScores exists: trophy 102 and a score of 300 on
        // board 1, both for ann.
        server("f=10&g=12&t=102&n=ann");
        server("f=9&g=12&m=1&s=300&n=ann");
        HighScores scores = synced("1", "0");

        scores.setRemoteUser("ann");
        // Fetching ann's data unlocks 102 outright, with progress 3 and today's date.
        Wait.until(() -> prefs.getBoolean("hs_achievement_102unlocked", false));
        assertEquals(3, prefs.getInt("hs_trophy_102_progress", 0));
        assertEquals(TODAY, prefs.getString("hs_achievement_102unlocked_date", null));

        scores.showLeaderboard("1");
        Wait.until(() -> Screens.listShowing("High Scores"));
        assertEquals(List.of("ann | 300"), Screens.rows());

        scores.setRemoteUser(null); // back to the saved name, of which there is none
        scores.submitScore("1", "5", null);
        assertEquals("Set Username", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void playGamesSignInThenScoresAndTrophiesGoToPlay() {
        // Mode "2" with a Play id sends sign-in, scores and trophies through Play Games.
        HighScores scores = synced("2", "gp-hangman");
        List<Boolean> told = new ArrayList<>();
        // The listener receives each sign-in outcome, false or true, in order.
        scores.setListener(told::add);

        scores.signIn();
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // 114 is the sign-in request code, and the result must come back through onActivityResult
        // with that same code.
        assertEquals(114, signIn.requestCode);
        assertEquals(SignInScreen.class.getName(), signIn.intent.getComponent().getClassName());
        scores.onActivityResult(114, Activity.RESULT_CANCELED, new Intent());
        assertEquals(List.of(false), told);
        assertFalse(scores.isSignedIn());

        scores.signIn();
        assertEquals(114, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        scores.onActivityResult(114, Activity.RESULT_OK, new Intent().putExtra(SignInScreen.EXTRA_DISPLAY_NAME, "Ann"));
        assertEquals(List.of(false, true), told);
        assertTrue(scores.isSignedIn());

        // Once signed in, the score goes to Play, so no username prompt opens and no trophy is
        // unlocked locally.
        scores.submitScore("1", "150", null);
        scores.reportAchievement("101", 0);
        scores.reportAchievement("102", 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.getBoolean("hs_achievement_101unlocked", false));
        scores.showLeaderboard("1");
        idle();
        IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
        // The leaderboard screen uses request code 115, and its intent carries the board's Play id
        // from the sync and the 150 submitted above.
        assertEquals(115, board.requestCode);
        assertEquals("CgkIhangman_classic", board.intent.getStringExtra(GamesScreen.EXTRA_LEADERBOARD_ID));
        assertEquals(150L, board.intent.getLongExtra(GamesScreen.EXTRA_SCORE, -1));
        scores.showAchievements();
        idle();
        Intent trophies = shadowOf(activity).getNextStartedActivityForResult().intent;
        // 101 is sent as unlocked and 102 as one increment, each under its Play id.
        assertEquals(List.of("CgkIhangman_first"), trophies.getStringArrayListExtra(GamesScreen.EXTRA_UNLOCKED));
        assertEquals(1, trophies.getBundleExtra(GamesScreen.EXTRA_INCREMENTED).getInt("CgkIhangman_streak"));

        // the next start signs in silently
        HighScores restarted = new HighScores(activity, "2", "5.1", "12", "gp-hangman", false);
        restarted.setListener(told::add);
        // onStart signs in silently, so a third true reaches the listener.
        restarted.onStart();
        idle();
        assertEquals(List.of(false, true, true), told);
        restarted.showLeaderboard("2");
        idle();
        Intent timed = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Board 2 maps to its own Play id from the sync.
        assertEquals("CgkIhangman_timed", timed.getStringExtra(GamesScreen.EXTRA_LEADERBOARD_ID));
    }
}
