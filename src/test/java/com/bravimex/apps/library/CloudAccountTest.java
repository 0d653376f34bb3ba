/*
 * Exercises the cloud account against the fake backends: sign-in through the login form, the
 * session kept in the "aaah_prefs" preferences and restored by a fresh account object, the account
 * menu, cloud file calls, folder sync and the sign-out of a stale session. setUp resets the
 * backends and builds a new host activity before each test, so sessions and files never carry over
 * between tests. The call helper turns a callback request into one that blocks until the first
 * response arrives.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;

import backends.Backends;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.LoginForm;
import com.bravimex.testing.Screens;
import com.bravimex.testing.Wait;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class CloudAccountTest {
    private AppCompatActivity host;

    @Before
    public void setUp() {
        Backends.reset();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // name the networks as a device does (Robolectric's default ones have no type name)
        for (NetworkInfo info : ((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            // For example, a network of type TYPE_WIFI gets the type name "WIFI".
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
        }
    }

    private CloudAccount account() {
        // Each call builds a new account with the same app name, product id and key, so a second
        // build stands for the next start of the app.
        return new CloudAccount(host, "Hangman Online", "101", "key-1", false, false);
    }

    private SharedPreferences prefs() {
        return host.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Shows the login dialog on this account, submits the form and blocks until this same account
     * reports that it is signed in.
     */
    private CloudAccount signedIn(String user, String password) {
        CloudAccount account = account();
        account.showLoginDialog();
        LoginForm.submit(user, password);
        Wait.until(account::isLoggedIn);
        return account;
    }

    /**
     * The request gets a callback that stores its response, and the wait returns the first
     * response delivered.
     */
    private CloudAccount.CloudResponse call(java.util.function.Consumer<CloudAccount.CloudCallback> request) {
        AtomicReference<CloudAccount.CloudResponse> answer = new AtomicReference<>();
        request.accept(answer::set);
        Wait.until(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void signInKeepsSessionRestoresItOnNextStartAndSignsOut() throws Exception {
        CloudAccount account = signedIn("ann", "maple-leaf-7");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("ann", account.getUserName());
        assertTrue(account.isPremium());
        assertEquals("https://accounts.studio.example/images/ann.png", account.getAvatarUrl());
        assertEquals(List.of("ann"), Backends.sessions());
        // Session id A is stored under "sida" and the user name under "aasun". The "0" default
        // also equals the value that signing out writes back.
        assertEquals(account.getSessionIdA(), prefs().getString("sida", "0"));
        assertEquals("ann", prefs().getString("aasun", "0"));
        assertFalse(prefs().getAll().containsValue("maple-leaf-7")); // the password is not stored
        // The profile JSON carries the user name as "un" and premium as "pre" = "1". The session
        // JSON carries both session ids as "a" and "b" and the constructor key as "c".
        JSONObject profile = new JSONObject(account.toProfileJson());
        assertEquals("ann", profile.getString("un"));
        assertEquals("1", profile.getString("pre"));
        JSONObject session = new JSONObject(account.toSessionJson());
        assertEquals(account.getSessionIdA(), session.getString("a"));
        assertEquals(account.getSessionIdB(), session.getString("b"));
        assertEquals("key-1", session.getString("c"));

        // No login dialog is shown here, so the wait passes only if the new account restores the
        // saved session by itself.
        CloudAccount nextStart = account();
        Wait.until(nextStart::isLoggedIn);
        assertEquals("ann", nextStart.getUserName());

        // The listener is attached after the restore, so it records only the sign-out, as a single
        // false.
        List<Boolean> states = new ArrayList<>();
        nextStart.setStateListener(states::add);
        nextStart.logout();
        assertEquals(List.of(false), states);
        assertFalse(nextStart.isLoggedIn());
        assertFalse(nextStart.isPremium());
        assertNull(nextStart.toProfileJson());
        assertNull(nextStart.toSessionJson());
        assertEquals("0", prefs().getString("sida", "?"));
    }

    @Test
    public void accountMenuManagesGoesPremiumOnlyWhenNotPremiumAndSignsOut() {
        CloudAccount ben = signedIn("ben", "birch-bark-3");
        List<String> requests = new ArrayList<>();
        ben.setPremiumListener(() -> requests.add("premium"));

        ben.showAccountMenu();
        assertTrue(Screens.listShowing("ben"));
        // For a non-premium user the menu is titled with the user name and has three rows. The
        // Sign Out row has an empty description.
        assertEquals(List.of("Manage Account | Open your account page.", "Go Premium | Upgrade Hangman Online to premium.",
                "Sign Out | "), Screens.rows());
        Screens.tapRow("Manage Account");
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://accounts.studio.example", page.getDataString());

        ben.showAccountMenu();
        // Go Premium only calls the premium listener; the test checks no started activity for it.
        Screens.tapRow("Go Premium");
        assertEquals(List.of("premium"), requests);

        ben.showAccountMenu();
        Screens.tapRow("Sign Out");
        assertFalse(ben.isLoggedIn());
        assertEquals("0", prefs().getString("sida", "?"));

        // a premium account is not offered premium again
        CloudAccount ann = signedIn("ann", "maple-leaf-7");
        ann.setPremiumListener(() -> requests.add("ann"));
        ann.showAccountMenu();
        Screens.tapRow("Go Premium");
        // The list still holds only the earlier request, so the premium account's listener never
        // ran.
        assertEquals(List.of("premium"), requests);
    }

    @Test
    public void cloudSavesListsOpensDownloadsAndSyncsPlaceholders() throws Exception {
        CloudAccount account = signedIn("cleo", "cedar-cone-9");
        CloudAccount.CloudResponse saved = call(cb -> account.requestSave("words.txt", "apple, birch", cb, null));
        assertTrue(saved.getData(), saved.isSuccess());
        // Both saves land under user "cleo" and product "101", whether the last argument is null
        // or the app name.
        call(cb -> account.requestSave("best.txt", "42", cb, "Hangman Online"));
        assertEquals(Map.of("words.txt", "apple, birch", "best.txt", "42"), Backends.cloudFiles("cleo", "101"));

        CloudAccount.CloudResponse listing = call(cb -> account.requestListing(cb, null));
        assertTrue(listing.isSuccess());
        // best.txt is listed first although words.txt was saved first.
        assertArrayEquals(new String[] {"best.txt", "words.txt"}, listing.getItems());
        assertEquals("apple, birch", call(cb -> account.requestOpen("words.txt", cb, null)).decodeNestedData());
        assertEquals("42", call(cb -> account.requestDownload("best.txt", cb, null)).decodeNestedData());

        CloudAccount.CloudResponse missing = call(cb -> account.requestOpen("nope.txt", cb, null));
        assertFalse(missing.isSuccess());
        // A failed response carries the server's message in getData.
        assertEquals("No such file: nope.txt", missing.getData());

        File folder = new File(host.getFilesDir(), "sync");
        assertTrue(folder.mkdirs());
        java.nio.file.Files.writeString(new File(folder, "best.txt").toPath(), "57");
        // words.txt exists only in the cloud and is created empty (length 0). best.txt exists
        // locally with "57" and is not overwritten with the cloud's "42".
        account.syncFolder(folder);
        Wait.until(() -> new File(folder, "words.txt").exists());
        assertEquals(0, new File(folder, "words.txt").length());
        // a file that is already here keeps its content
        assertEquals("57", java.nio.file.Files.readString(new File(folder, "best.txt").toPath()));
    }

    @Test
    public void notSignedInFailsAndStaleSessionIsSignedOut() {
        // The backends were just reset and no session is stored, so the listing is refused.
        CloudAccount.CloudResponse refused = call(cb -> account().requestListing(cb, null));
        assertFalse(refused.isSuccess());
        assertEquals("You are not logged in!", refused.getData());

        // a stale session is signed out, with no password kept from a sign-in before this start
        prefs().edit().putString("sida", "dead").putString("sidb", "beef")
                .putString("aasun", "ben").putString("aaspw", "birch-bark-3").putString("aaap", "1").commit();
        List<Boolean> states = new ArrayList<>();
        // The new account tries to restore the stored session "dead"/"beef", which the backend
        // does not know. It reports a single false, resets "sida" and "aaspw" to "0" and stays
        // non-premium although "aaap" was "1".
        CloudAccount stale = account();
        stale.setStateListener(states::add);
        Wait.until(() -> !states.isEmpty());
        assertEquals(List.of(false), states);
        assertEquals("0", prefs().getString("sida", "?"));
        assertEquals("0", prefs().getString("aaspw", "?"));
        assertFalse(stale.isPremium());
        // The stored user name and password were not used to sign in again.
        assertTrue(Backends.sessions().isEmpty());
    }
}
