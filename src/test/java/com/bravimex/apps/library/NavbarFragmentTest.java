/*
 * Drives NavbarFragment inside a plain activity. host builds a fresh container with four menu
 * entries, a MarketPromotion and an optional CloudAccount, then records each item handed to the
 * selection callback in selected as "item/label". Taps go through the navbar list's
 * performItemClick. Results are read from that list, from the library's list dialogs through
 * Screens, and from the sign-in label. Backends.reset runs before each test, so every test starts
 * from the same server data.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import backends.Backends;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.LoginForm;
import com.bravimex.testing.Screens;
import com.bravimex.testing.Wait;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class NavbarFragmentTest {
    private AppCompatActivity host;
    private View navbar;
    private NavbarFragment fragment;
    /**
     * The list is kept across both host calls in a test, so selections made with the second navbar
     * are added after the first one's (see the last check of the first test).
     */
    private final List<String> selected = new ArrayList<>();

    @Before
    public void setUp() {
        Backends.reset();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Each call replaces the content view with a new frame and fragment, so a second call in a
     * test starts a new navbar; the account is returned, or null when withAccount is false.
     */
    private CloudAccount host(boolean withAccount) {
        FrameLayout frame = new FrameLayout(host);
        frame.setId(View.generateViewId());
        host.setContentView(frame);
        ArrayList<ColorEntry> items = new ArrayList<>(List.of(new ColorEntry("About", "aboutapp", null, null),
                new ColorEntry("Feedback", "feedback", null, null), new ColorEntry("More Apps", "categoriesmenu", null, null),
                new ColorEntry("Scores", "scores", null, null)));
        MarketPromotion app = new MarketPromotion(host, "Hangman Online", "101", "5.1", host.getPackageName(), "1",
                "Hangman Online", "promo", "hangman-online");
        CloudAccount account = withAccount ? new CloudAccount(host, "Hangman Online", "101", "key-1", false, false) : null;
        fragment = new NavbarFragment();
        // setup runs before the fragment is committed, so the fragment already holds its items
        // when its view is built.
        fragment.setup(items, item -> selected.add(item + "/" + item.getLabel()), app, account);
        host.getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commitNow();
        // After commitNow the fragment's view is the frame's only child.
        navbar = frame.getChildAt(0);
        return account;
    }

    private void tap(int position) {
        ListView list = navbar.findViewById(R.id.navbar_list);
        // The position is passed as both the position and the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String label() {
        return ((TextView) navbar.findViewById(R.id.sign_in_label)).getText().toString();
    }

    @Test
    public void tapsAreToldApartByLabel() {
        host(true);
        // "Scores" is an entry of the app's own, so the callback receives it as "Scores/scores".
        tap(3);
        assertEquals(List.of("Scores/scores"), selected);

        // With an account, "About" opens the library's About list instead of reaching the
        // callback: 11 rows, the first giving the app name and version.
        tap(0);
        Wait.until(() -> Screens.listShowing("About Hangman Online"));
        assertEquals("Hangman Online v5.1 | ", Screens.rows().get(0));
        assertEquals(11, Screens.rows().size());

        tap(1);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message_text);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith(
                "I am always looking for ways to expand and improve Hangman Online.  Updates are made"));

        tap(2);
        Wait.until(() -> Screens.listShowing("More Apps"));
        assertEquals(List.of("Hangman Online | Guess the word before the rope runs out.",
                "Pocket Scanner | Scan documents from your LAN scanner.",
                "Spelling Coach | Practise spelling with daily word lists."), Screens.rows());
        // a category query handed in narrows the list to that category
        fragment.setAppState(false, true, "promo", null, "tools");
        // After setAppState with the category "tools", the same item lists only the single app in
        // that category.
        tap(2);
        Wait.until(() -> Screens.rows().size() == 1);
        assertEquals("Pocket Scanner | Scan documents from your LAN scanner.", Screens.rows().get(0));
        // None of the library-handled taps reached the callback.
        assertEquals(List.of("Scores/scores"), selected);

        // without an account, "About" is the app's own item
        host(false);
        tap(0);
        assertEquals(List.of("Scores/scores", "About/aboutapp"), selected);
    }

    @Test
    public void signInAreaShowsStateAndAccountMenuRequestsPremium() {
        CloudAccount account = host(true);
        List<Boolean> signIns = new ArrayList<>();
        // The listener receives true on sign-in and false on sign-out, in order.
        fragment.setSignInListener(signIns::add);
        // The fourth argument labels the premium entry, which the callback later receives as "Go
        // Ad-Free/premium".
        fragment.setAppState(false, true, null, "Go Ad-Free", null);
        assertEquals("Sign in", label());
        // Signed out, tapping the area opens the sign-in dialog that LoginForm fills in.
        navbar.findViewById(R.id.sign_in_area).performClick();
        LoginForm.submit("ben", "birch-bark-3");
        Wait.until(() -> label().equals("ben"));
        assertEquals(List.of(true), signIns);

        // Signed in, the same tap opens an account list titled with the user name.
        navbar.findViewById(R.id.sign_in_area).performClick();
        assertTrue(Screens.listShowing("ben"));
        Screens.tapRow("Go Premium");
        assertEquals(List.of("Go Ad-Free/premium"), selected);

        navbar.findViewById(R.id.sign_in_area).performClick();
        Screens.tapRow("Sign Out");
        assertEquals("Sign in", label());
        assertEquals(List.of(true, false), signIns);
        // After signing out, the tap opens the sign-in dialog again.
        navbar.findViewById(R.id.sign_in_area).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.username_input) != null);

        // a navbar built while signed in shows the user at once
        LoginForm.submit("ben", "birch-bark-3");
        // The account must be signed in before the navbar is rebuilt, so the new fragment reads
        // that state when it is set up.
        Wait.until(account::isLoggedIn);
        host(true);
        Wait.until(() -> label().equals("ben"));
    }
}
