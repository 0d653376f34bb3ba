/*
 * Checks ThemeUtils: choosing a light, dark or accent theme from a colour, and the helpers that
 * darken, normalize and judge colour strings and colour the status and navigation bars. Every
 * expected value is a worked example of what the helpers return.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.bravimex.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class ThemeUtilsTest {
    @Test
    public void themesFollowTheColour() {
        // The activity is only built, not created, so the theme is applied before any view exists.
        AppCompatActivity light = Robolectric.buildActivity(AppCompatActivity.class).get();
        // A near-white colour, with alpha, gives the light theme; the dark blue below gives the
        // dark one.
        ThemeUtils.applyThemeForColor(light, "#ffeeeeee");
        assertEquals(R.style.LightTheme, light.getThemeResId());

        AppCompatActivity dark = Robolectric.buildActivity(AppCompatActivity.class).get();
        ThemeUtils.applyThemeForColor(dark, "#203040");
        assertEquals(R.style.DarkTheme, dark.getThemeResId());

        ThemeUtils.applyAccentTheme(dark, "#203040");
        assertEquals(R.style.AccentTheme, dark.getThemeResId());
    }

    @Test
    public void coloursAreDarkenedAndJudged() {
        // Each channel loses 20: 0x33 (51) becomes 0x1f (31), 0x66 (102) becomes 0x52 (82), 0x99
        // (153) becomes 0x85 (133); 0x10 (16) stops at 0, and a name such as "red" gives black.
        assertEquals("#1f5285", ThemeUtils.darkenColor("#336699"));
        assertEquals("#000000", ThemeUtils.darkenColor("#101010"));
        assertEquals("#000000", ThemeUtils.darkenColor("red"));
        // The alpha byte is dropped, leaving #rrggbb.
        assertEquals("#112233", ThemeUtils.normalizeColor("#ff112233"));

        // Mid grey counts as medium light but not bright, while #a0a0a0 is bright with its alpha
        // ignored; a string without '#', or null, is judged false.
        assertTrue(ThemeUtils.isMediumLight("#808080"));
        assertFalse(ThemeUtils.isBrightColor("#808080"));
        assertTrue(ThemeUtils.isBrightColor("#ffa0a0a0"));
        assertFalse(ThemeUtils.isMediumLight("808080"));
        assertFalse(ThemeUtils.isMediumLight(null));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The status bar gets the colour itself and the navigation bar its darkened form, #1f5285.
        ThemeUtils.applyStatusBarColor(activity, "#336699");
        assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#1f5285"), activity.getWindow().getNavigationBarColor());
    }
}
