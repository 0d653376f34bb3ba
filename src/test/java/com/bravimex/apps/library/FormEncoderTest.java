/*
 * Checks two things. The market reporting client posts launch, purchase and event records built
 * from its constructor arguments. The static encode joins key/value pairs into a form-urlencoded
 * string with both sides escaped.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import backends.Backends;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Wait;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class FormEncoderTest {
    @Before
    public void reset() {
        Backends.reset();
    }

    @Test
    public void marketClientReportsLaunchPurchaseAndEvents() {
        // The boolean is sent as "tv" ("0" here, "1" for true in the fourth record) and the last
        // argument as "d".
        FormEncoder market = new FormEncoder(RuntimeEnvironment.getApplication(), "101", "1", false, "phone");
        market.trackLaunch("5.1");
        market.trackPurchase("1.99");
        market.sendEvent("5.1", "page", "open", "menu & more");
        new FormEncoder(RuntimeEnvironment.getApplication(), "101", "3", true, "firetv").trackLaunch("5.1");

        // Posts arrive asynchronously, so the wait needs all four before reading. They are
        // recorded in call order.
        Wait.until(() -> Backends.marketEvents().size() >= 4);
        List<Map<String, String>> events = Backends.marketEvents();
        // A launch sends "x", "y" and "z" as empty values.
        assertEquals(Map.of("t", "launch", "a", "101", "p", "1", "v", "5.1", "tv", "0", "d", "phone",
                "x", "", "y", "", "z", ""), events.get(0));
        assertEquals("purchase 1.99", events.get(1).get("t") + " " + events.get(1).get("v"));
        assertEquals(Map.of("t", "event", "a", "101", "p", "1", "v", "5.1", "tv", "0", "d", "phone",
                "x", "page", "y", "open", "z", "menu & more"), events.get(2));
        assertEquals("launch 3 1 firetv", events.get(3).get("t") + " " + events.get(3).get("p") + " "
                + events.get(3).get("tv") + " " + events.get(3).get("d"));
    }

    @Test
    public void encodeEscapesKeysAndValues() throws Exception {
        // A space becomes "+" and "&" becomes "%26", so a value cannot split the pairs.
        assertEquals("a=1&b=x+y&c=%26", FormEncoder.encode(List.of(new Pair<>("a", "1"), new Pair<>("b", "x y"),
                new Pair<>("c", "&"))));
        // Keys are escaped too: "k=+" becomes "k%3D%2B". The "é" is sent as its UTF-8 bytes
        // %C3%A9, and an empty value still gives "e=".
        assertEquals("k%3D%2B=%C3%A9%3D%2B%3F&e=", FormEncoder.encode(List.of(new Pair<>("k=+", "é=+?"),
                new Pair<>("e", ""))));
    }
}
