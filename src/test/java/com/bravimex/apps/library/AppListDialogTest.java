/*
 * Drives the app list dialog in an emulated activity and checks which rows it lists and which view
 * link a tapped row opens. show builds the dialog for a category query and a store id and waits
 * for a new "More Apps" list. tap picks a row, checks that the dialog closed and reads the intent
 * that was started.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Screens;
import com.bravimex.testing.Wait;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class AppListDialogTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private List<String> show(String query, String storeId) {
        // Keeping the latest dialog from before this call lets the wait tell a newly built dialog
        // apart from one an earlier show in the same test left behind.
        Dialog previous = ShadowDialog.getLatestDialog();
        // The constructor alone puts the dialog up, so the new object is not kept.
        new AppListDialog(activity, query, storeId, "101", true, false);
        Wait.until(() -> ShadowDialog.getLatestDialog() != previous && Screens.listShowing("More Apps"));
        return Screens.rows();
    }

    //Taps the app and returns the link opened; the list closes
    private String tap(String app) {
        Screens.tapRow(app);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void makersAppsAreListedAndOpenInTheStore() {
        assertEquals(List.of("Hangman Online | Guess the word before the rope runs out.",
                "Pocket Scanner | Scan documents from your LAN scanner.",
                "Spelling Coach | Practise spelling with daily word lists."), show(null, "2"));
        assertEquals("market://details?id=com.bravimex.apps.spelling", tap("Spelling Coach"));
    }

    @Test
    public void categoryQueryNarrowsTheListAndLinksFollowTheStore() {
        assertEquals(List.of("Pocket Scanner | Scan documents from your LAN scanner."), show("tools", "3"));
        assertEquals("amzn://apps/android?p=com.bravimex.apps.scanner", tap("Pocket Scanner"));
        // With store id "1" the link expected below is a web page that carries the numeric id 103,
        // where stores "2" and "3" give links by package name.
        assertEquals(1, show("education", "1").size());
        assertEquals("https://market.quillworks.example/app.php?app=103", tap("Spelling Coach"));
    }
}
