/*
 * Checks the helper that hands file tasks to a separate file browser app. The folder picker, file
 * picker and save-as each start an activity for result, read back in launch order from the
 * activity's shadow. The upgrade nag opens the browser's store page and reports Presented,
 * Accepted or Rejected to the analytics tracker. The installed and intent checks answer from the
 * emulated package manager.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import backends.Backends;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Wait;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class HeliosHelperTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void pickersAndSaveAsStartTheFileBrowser() {
        ShadowActivity shadow = shadowOf(activity);
        HeliosHelper.launchFolderPicker(activity, "#336699");
        ShadowActivity.IntentForResult folder = shadow.getNextStartedActivityForResult();
        // The three launches use distinct request codes (9412 folder, 9413 file, 9411 save as), so
        // a result can be matched to its request.
        assertEquals(9412, folder.requestCode);
        assertEquals("com.bravimex.apps.filebrowser.PickerDialog", folder.intent.getComponent().getClassName());
        assertEquals("folder", folder.intent.getStringExtra("picker_method"));

        HeliosHelper.launchFilePicker(activity, null, new ArrayList<>(Arrays.asList("txt", "csv")));
        ShadowActivity.IntentForResult file = shadow.getNextStartedActivityForResult();
        assertEquals(9413, file.requestCode);
        // The extensions are joined with commas and no spaces, and the caller's package name goes
        // along as "ret_package_name".
        assertEquals("txt,csv", file.intent.getStringExtra("allowed_types"));
        assertEquals(activity.getPackageName(), file.intent.getStringExtra("ret_package_name"));

        File notes = new File(activity.getFilesDir(), "notes.txt");
        HeliosHelper.launchSaveAsDialog(activity, "notes.txt", null, null, notes, "com.bravimex.files");
        ShadowActivity.IntentForResult save = shadow.getNextStartedActivityForResult();
        assertEquals(9411, save.requestCode);
        // The file name is split at its extension: "notes.txt" gives default name "notes" and type
        // "txt".
        assertEquals("notes", save.intent.getStringExtra("default_name"));
        assertEquals("txt", save.intent.getStringExtra("allowed_types"));
        assertEquals(Uri.parse("content://com.bravimex.files" + notes.getAbsolutePath()), save.intent.getData());
        assertEquals(save.intent.getData(), save.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * True if any recorded hit has event category "Helios Nag" and the given label.
     */
    private boolean tracked(String label) {
        for (Map<String, String> hit : Backends.hits()) {
            if ("Helios Nag".equals(hit.get("ec")) && label.equals(hit.get("el"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void upgradeNagIsTrackedAndOpensTheStore() {
        // Only this test reads tracker hits, so it resets the backends itself.
        Backends.reset();
        AnalyticsTracker tracker = new AnalyticsTracker(activity, "UA-1", "Hangman Online", "5.1", "2");
        HeliosHelper.showUpgradeNag(activity, "2", "Hangman Online", "Save As", tracker);
        AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
        nag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click handler run, so the started activity is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // With store id "2", accepting opens a market details link for the file browser package.
        assertEquals("market://details?id=com.bravimex.apps.filebrowser", shadowOf(activity).getNextStartedActivity().getDataString());
        // Tracker hits are sent asynchronously, hence the wait.
        Wait.until(() -> tracked("Presented") && tracked("Accepted"));

        HeliosHelper.showUpgradeNag(activity, "1", "Hangman Online", "Save As", tracker);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Wait.until(() -> tracked("Rejected"));
    }

    @Test
    public void installedAndHandledChecks() {
        assertFalse(HeliosHelper.isHeliosInstalled(activity));
        // A null context is answered false, without a throw.
        assertFalse(HeliosHelper.isHeliosInstalled(null));
        PackageInfo helios = new PackageInfo();
        helios.packageName = "com.bravimex.apps.filebrowser";
        shadowOf(activity.getPackageManager()).installPackage(helios);
        assertTrue(HeliosHelper.isHeliosInstalled(activity));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/"));
        // No app in the emulated package manager resolves this view intent.
        assertFalse(HeliosHelper.canHandleIntent(activity, view));
    }
}
