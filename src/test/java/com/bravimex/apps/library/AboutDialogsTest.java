/*
 * Checks the About list built by AboutDialogs and by CloudAccount.fetchAvatar: which rows appear
 * for each build and version type, that tapping a row reaches the listener or opens a page, and
 * that a read-only account opens nothing. Rows are read through Screens.rows() as "title |
 * secondary" strings, and titles() cuts each one down to its title.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravimex.testing.AppTestRunner;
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
public class AboutDialogsTest {
    private AppCompatActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private List<String> titles(boolean lite, String versionType, List<String> keys) {
        // The listener adds each tapped option's key to keys; only lite and versionType differ
        // between calls.
        AboutDialogs.showAboutDialog(host, "Hangman Online", "5.1", "Guess the word.", option -> keys.add(option.getKey()),
                true, null, "", lite, versionType);
        // Lets the dialog show before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (String row : Screens.rows()) {
            titles.add(row.substring(0, row.indexOf(" | ")));
        }
        return titles;
    }

    @Test
    public void aboutListRowsFollowBuildAndVersionTypeAndTapReachesListener() {
        List<String> keys = new ArrayList<>();
        // A full build with version type "1" has eleven rows, with the version row first.
        assertEquals(List.of("Hangman Online v5.1", "Developer", "Support Community", "The Kestrel Show",
                "Watch Kestrel Soft", "Dev's Gaming Channel", "Follow Kestrel Soft", "Follow the Developer",
                "Contact", "Become a Patron", "Donation"), titles(false, "1", keys));
        // The version row's secondary line is the description argument.
        assertEquals("Hangman Online v5.1 | Guess the word.", Screens.rows().get(0));
        assertTrue(Screens.listShowing("About Hangman Online"));

        // A tap sends the row's key to the listener and dismisses the dialog.
        Screens.tapRow("Contact");
        assertEquals(List.of("contact"), keys);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // version type "2": no patron or donation rows
        List<String> paidVersion = titles(false, "2", keys);
        // Version type "2" drops two of the eleven rows.
        assertEquals(9, paidVersion.size());
        assertFalse(paidVersion.contains("Become a Patron") || paidVersion.contains("Donation"));
        // lite: no forum, podcast, Twitter, patron or donation rows
        assertEquals(List.of("Hangman Online v5.1", "Developer", "Watch Kestrel Soft", "Dev's Gaming Channel",
                "Contact"), titles(true, "1", keys));
    }

    @Test
    public void accountSupportMenuShowsTokenAvatarAndOpensRowPage() {
        // With the fifth argument false, row taps open pages.
        CloudAccount account = new CloudAccount(host, "Hangman Online", "101", "key-1", false, false);
        account.fetchAvatar(true, false, "5.1", "Made by Alex.", "1");
        Wait.until(() -> Screens.listShowing("About Hangman Online"));
        // The same eleven rows as the full type "1" list.
        assertEquals(11, Screens.rows().size());
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        String icon = ((DialogOption) list.getAdapter().getItem(1)).iconUrl;
        // The second row's icon is a token image URL ending in a 32-hex-digit parameter; the
        // message shows the actual URL if the match fails.
        assertTrue(icon, icon.matches("https://tokens\\.studio\\.example/gettoken\\.php\\?s=72&f=37&p=[0-9a-f]{32}"));

        Screens.tapRow("Support Community");
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Tapping a row opens its page with ACTION_VIEW.
        assertEquals("https://www.studio.example/viewpage.php?p=4", page.getDataString());

        // a read-only (TV) account shows the same menu but opens nothing
        CloudAccount readOnly = new CloudAccount(host, "Hangman Online", "101", "key-1", true, false);
        readOnly.fetchAvatar(true, false, "5.1", "Made by Alex.", "1");
        Wait.until(() -> Screens.listShowing("About Hangman Online"));
        Screens.tapRow("Support Community");
        // No activity is started for the tap.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
