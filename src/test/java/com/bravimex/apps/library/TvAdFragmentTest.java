/*
 * Shows TvAdFragment for an asking app id and platform, then checks the promoted app's description
 * and image and the store URL that download opens. show waits for the description, which arrives
 * in the background, before asserting on it. download taps the button, checks that the dialog
 * closed and that a VIEW intent started, and returns that intent's URL.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class TvAdFragmentTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    //Shows the TV ad and waits until the promoted app's description is in
    private Dialog show(String appId, String platform, String description) {
        // The fragment is shown through the activity's fragment manager, so the dialog exists as
        // soon as show returns.
        TvAdFragment ad = TvAdFragment.newInstance(appId, platform);
        ad.show(activity.getSupportFragmentManager(), "dialog");
        Dialog dialog = ad.getDialog();
        TextView text = dialog.findViewById(R.id.description_text);
        // The description is loaded in the background, so the wait ends once the text view holds
        // any text.
        Wait.until(() -> text.length() > 0);
        assertEquals(description, text.getText().toString());
        return dialog;
    }

    //Taps download and returns the URL opened; the dialog closes
    private String download(Dialog dialog) {
        dialog.findViewById(R.id.download_button).performClick();
        // The dialog has to be dismissed by the tap itself; only then is the started intent read.
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void promotedAppIsShownAndDownloadOpensItsStorePage() {
        // The feature image also arrives in the background, so it is waited for separately.
        Dialog dialog = show("101", "2", "Practise spelling with daily word lists.");
        ImageView feature = dialog.findViewById(R.id.feature_image);
        Wait.until(() -> feature.getDrawable() != null);
        // Platform "2" links to the Play details page of the promoted app's package.
        assertEquals("market://details?id=com.bravimex.apps.spelling", download(dialog));
    }

    @Test
    public void downloadLinkFollowsThePlatformAndCloseCloses() {
        // the asking app is never promoted to itself; the description's HTML is rendered
        Dialog amazon = show("103", "3", "Scan documents from your LAN scanner.");
        // Platform "3" links to the Amazon Appstore page of the promoted package.
        assertEquals("amzn://apps/android?p=com.bravimex.apps.scanner", download(amazon));

        // Platform "1" links to a download page whose query carries the promoted app id (103) and
        // the platform (1).
        assertEquals("https://market.quillworks.example/download.php?app=103&plat=1",
                download(show("102", "1", "Practise spelling with daily word lists.")));

        Dialog closed = show("101", "2", "Practise spelling with daily word lists.");
        // Close dismisses the dialog without starting any activity.
        closed.findViewById(R.id.close_button).performClick();
        assertFalse(closed.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
