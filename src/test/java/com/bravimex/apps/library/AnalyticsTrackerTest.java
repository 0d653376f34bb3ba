/*
 * Checks what AnalyticsTracker sends. Each hit is read back from Backends as a map from parameter
 * names to values, and hits() waits for the expected total before filtering by hit type. The tests
 * show that install tracking fires only once per install and keeps one client id across trackers,
 * that screens and flagged events are copied to a second tracking id, that transactions go out
 * twice, and that the installer id follows the store id.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backends.Backends;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Wait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AnalyticsTrackerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        Backends.reset();
    }

    private AnalyticsTracker tracker(String storeId) {
        // Tracking id, app name and version are fixed; only the store id varies.
        return new AnalyticsTracker(app, "UA-1", "Hangman Online", "5.1", storeId);
    }

    //Waits for n hits in all and returns the given fields ("|"-joined) of those of type t
    private static List<String> hits(int n, String t, String... keys) {
        // Waits on the total over all types, so n must count every hit the test has sent so far.
        Wait.until(() -> Backends.hits().size() >= n);
        List<String> found = new ArrayList<>();
        for (Map<String, String> hit : Backends.hits()) {
            if (t.equals(hit.get("t"))) {
                // A missing key is joined as the text "null".
                found.add(String.join("|", Arrays.stream(keys).map(hit::get).toArray(String[]::new)));
            }
        }
        return found;
    }

    @Test
    public void installIsTrackedOncePerInstall() {
        tracker("1").trackInstall("Quill Market");
        String pkg = app.getPackageName();
        // Install sends an edition event and a package check to both the main id and the second
        // id: four events in all.
        assertEquals(List.of("1|UA-1|Hangman Online|5.1|Installation|Edition|Quill Market",
                "1|UA-XXXXXXXX-16|Hangman Online|5.1|Installation|Edition|Quill Market",
                "1|UA-1|Hangman Online|5.1|Package Check|Android|" + pkg,
                "1|UA-XXXXXXXX-16|Hangman Online|5.1|Android Package Check|Hangman Online|" + pkg),
                hits(4, "event", "v", "tid", "an", "av", "ec", "ea", "el"));
        String cid = hits(4, "event", "cid").get(0);
        // 36 characters, the length of a UUID in its usual text form.
        assertEquals(36, cid.length());

        // the next launch: a new tracker keeps the client id and sends no install events
        AnalyticsTracker next = tracker("1");
        next.trackInstall("Quill Market");
        next.trackCheckout("Hangman Online Premium Upgrade", "PayPal");
        List<String> events = hits(5, "event", "cid", "tid", "ec", "ea", "el");
        // The four install events plus one checkout: the second trackInstall sent nothing.
        assertEquals(5, events.size());
        // The checkout carries the client id created at install.
        assertEquals(cid + "|UA-1|Checkout|PayPal|Hangman Online Premium Upgrade", events.get(4));
    }

    @Test
    public void screensAppViewsEventsAndTransactionsAreSent() {
        AnalyticsTracker tracker = tracker("1");
        tracker.trackScreen("Web App Core v5.0 for Android", true);
        tracker.trackAppView("UA-2", "Hangman Online");
        tracker.trackEvent("Banner Ad", "Shown", "Personalized", false);
        tracker.trackEvent("TV App", "Opened", "Hangman Online", true);
        // Eight hits in all: three app views, three events and two transactions.
        tracker.trackTransaction("Hangman Online Premium Upgrade", "GPA.1234", 1.99);

        // the secondary view is logged under the app name
        assertEquals(List.of("UA-1|Web App Core v5.0 for Android|com.bravimex.market",
                "UA-XXXXXXXX-16|Hangman Online|com.bravimex.market", "UA-2|Hangman Online|com.bravimex.market"),
                hits(8, "appview", "tid", "cd", "aiid"));
        // sr holds the screen size as width x height.
        assertTrue(hits(8, "appview", "sr").get(0).matches("\\d+x\\d+"));
        // An event with its last argument false goes only to the main id; with true it also goes
        // to the second id.
        assertEquals(List.of("UA-1|Banner Ad|Shown|Personalized", "UA-1|TV App|Opened|Hangman Online",
                "UA-XXXXXXXX-16|TV App|Opened|Hangman Online"), hits(8, "event", "tid", "ec", "ea", "el"));

        List<String> sales = hits(8, "transaction", "tid", "ta", "ts", "tt", "c", "ti", "tr");
        assertEquals(2, sales.size());
        // ti is the sixth field, and both sales share it.
        String ti = sales.get(0).split("\\|")[5];
        assertTrue(ti.matches("t\\d{4}"));
        assertTrue(sales.get(0).startsWith("UA-1|GPA.1234|0.00|0.00|USD|" + ti + "|"));
        // The copy goes to a different second id from the one the events use.
        assertTrue(sales.get(1).startsWith("UA-XXXXXXXX-17|GPA.1234|0.00|0.00|USD|" + ti + "|"));
        for (String sale : sales) {
            // The revenue for a price of 1.99 is 1.393, since 1.99 * 0.7 = 1.393.
            assertEquals(1.393, Double.parseDouble(sale.substring(sale.lastIndexOf('|') + 1)), 1e-9);
        }
    }

    @Test
    public void installerIdComesFromTheStoreId() {
        tracker("3").trackScreen("Amazon", false);
        tracker("9").trackScreen("Other", false);
        // Store "3" yields an installer id, and "9" yields none, so its aiid is joined as "null".
        assertEquals(List.of("Amazon|com.amazon.venezia", "Other|null"), hits(2, "appview", "cd", "aiid"));
    }
}
