/*
 * Shows the login dialog fragment for "Hangman Online" and checks sign-in against the fake
 * backend. Each result the listener receives is recorded as one space-joined string of success,
 * both session ids, user name, password and props, so tests match it with a regular expression.
 * Prefilled credentials sign in without a submit, a wrong password shows the server's reason and
 * blank fields send nothing.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import backends.Backends;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.LoginForm;
import com.bravimex.testing.Wait;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginFragmentTest {
    private AppCompatActivity host;
    /**
     * JUnit builds a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        Backends.reset();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private Dialog show(String user, String password) {
        LoginFragment login = LoginFragment.newInstance("Hangman Online", "101", "key-1", false, user, password);
        login.setLoginListener((dialog, success, sida, sidb, un, pw, props) ->
                results.add(success + " " + sida + " " + sidb + " " + un + " " + pw + " " + props));
        login.show(host.getSupportFragmentManager(), "dialog");
        return login.getDialog();
    }

    @Test
    public void manualSignInHandsSessionAndCredentialsToListener() {
        show(null, null);
        // The spaces around the user name are trimmed: the session and the listener both get
        // "ann".
        LoginForm.submit(" ann ", "maple-leaf-7");
        Wait.until(() -> !results.isEmpty());
        assertEquals(List.of("ann"), Backends.sessions());
        // Each session id is 32 lowercase hex characters, and props arrive as null.
        assertTrue(results.get(0), results.get(0).matches("true [0-9a-f]{32} [0-9a-f]{32} ann maple-leaf-7 null"));
    }

    @Test
    public void prefilledCredentialsSignInAutomatically() {
        show("ben", "birch-bark-3");
        Wait.until(() -> !results.isEmpty());
        assertEquals(List.of("ben"), Backends.sessions());
        assertTrue(results.get(0), results.get(0).matches("true \\S+ \\S+ ben birch-bark-3 null"));
    }

    @Test
    public void wrongPasswordShowsServerReasonAndEmptyFieldsSendNothing() {
        Dialog dialog = show(null, null);
        TextView error = dialog.findViewById(R.id.error_text);
        View button = dialog.findViewById(R.id.login_button);
        View progress = dialog.findViewById(R.id.login_progress);
        assertEquals(View.GONE, error.getVisibility());

        LoginForm.submit("ann", "wrong");
        // While the request runs, the progress view replaces the button. This is checked at once,
        // before the wait.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        // The server's reply arrives asynchronously, hence the wait for the error to show.
        Wait.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Unknown user name or wrong password.", error.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // blank after trimming: a toast, the button back, the old error hidden, nothing sent
        LoginForm.submit("ann", "   ");
        // Idling runs the posted UI work, so the toast and visibilities are final.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Check your username or password!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        // Neither a listener call nor a session resulted, and the dialog stays open for another
        // try.
        assertTrue(results.isEmpty() && Backends.sessions().isEmpty());
        assertTrue(dialog.isShowing());
    }
}
