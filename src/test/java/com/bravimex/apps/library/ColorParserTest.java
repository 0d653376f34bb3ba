/*
 * Checks how ColorParser.getIconResId maps icon names to drawable ids: exact lowercase names get
 * their own icon, aliases share an icon, and an unmatched name, a differently cased one or null
 * gets ic_default.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;

import com.bravimex.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ColorParserTest {
    @Test
    public void iconNamesMapToTheirIcons() {
        assertEquals(R.drawable.ic_search, ColorParser.getIconResId("search"));
        assertEquals(R.drawable.ic_premium, ColorParser.getIconResId("premium"));
        // aliases share one icon, and near names fall back to the default
        assertEquals(R.drawable.ic_mail, ColorParser.getIconResId("envelope"));
        assertEquals(R.drawable.ic_shop, ColorParser.getIconResId("money"));
        // "nolocation" resolves to its own drawable.
        assertEquals(R.drawable.ic_nolocation, ColorParser.getIconResId("nolocation"));
        assertEquals(R.drawable.ic_default, ColorParser.getIconResId("Search"));
        assertEquals(R.drawable.ic_default, ColorParser.getIconResId(null));
    }
}
