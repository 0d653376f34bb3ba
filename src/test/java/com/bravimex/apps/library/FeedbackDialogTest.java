/*
 * Shows the feedback dialog fragment for product "101" and checks what a submitted comment posts
 * to the fake backend, along with the thank-you toast and the closing of the dialog. show builds
 * the fragment with newInstance, shows it and returns its dialog; submit fills the comment field
 * and clicks submit. The backends are reset before each test, so post counts cover only that test.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import backends.Backends;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Wait;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class FeedbackDialogTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Before
    public void reset() {
        Backends.reset();
    }

    private Dialog show(String appname) {
        FeedbackDialog feedback = FeedbackDialog.newInstance("101", "1", appname, false);
        feedback.show(activity.getSupportFragmentManager(), "feedback");
        assertTrue(feedback.getDialog().isShowing());
        return feedback.getDialog();
    }

    private static void submit(Dialog dialog, String comment) {
        ((EditText) dialog.findViewById(R.id.comment_input)).setText(comment);
        dialog.findViewById(R.id.submit_button).performClick();
    }

    @Test
    public void commentIsPostedThankedAndClosed() {
        Dialog dialog = show("ann");
        submit(dialog, "More words, please");

        Wait.until(() -> !dialog.isShowing());
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Backends.feedback().size());
        // The post holds the product id "a", the second newInstance argument "p", the comment "c",
        // version "1.0" as "v", the device model as "d" and the app name as "ape".
        assertEquals(Map.of("a", "101", "p", "1", "c", "More words, please", "v", "1.0", "d", Build.MODEL, "ape", "ann"),
                Backends.feedback().get(0));
    }

    @Test
    public void blankCommentSendsNothingAndCancelCloses() {
        Dialog dialog = show(null);
        // A whitespace-only comment counts as blank: the dialog stays open and no toast appears.
        submit(dialog, "   ");
        // Idling the main looper runs any work the click posted, so a toast or a closed dialog
        // would show up in the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // a real comment after it is the only post (a sent blank one would have been thanked too)
        submit(dialog, "Second try");
        Wait.until(() -> !dialog.isShowing());
        // One toast over the whole test shows that the blank submit was never thanked.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, Backends.feedback().size());
        // a missing app name is sent as "Unknown"
        assertEquals("Unknown", Backends.feedback().get(0).get("ape"));

        Dialog other = show("ann");
        // Cancel closes the dialog at once, with no wait needed.
        other.findViewById(R.id.cancel_button).performClick();
        assertFalse(other.isShowing());
    }
}
