/*
 * Color and theme helpers on "#RRGGBB" strings; 9-character inputs first lose the two characters
 * after "#". Brightness is the plain sum of the three channels, 0 to 765. Above 382,
 * applyThemeForColor picks the light theme, and isBrightColor uses a higher cut of 440.
 * applyStatusBarColor paints the status bar with the color and the navigation bar with
 * darkenColor's result.
 */
package com.bravimex.apps.library;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

public class ThemeUtils {
     /**
      * Only length decides: "#80FF0000" becomes "#FF0000", any other length is returned as is, and
      * a null color throws.
      */
     public static final String normalizeColor (String aColor) {
        if (aColor.length() == 9) {
            return "#" + aColor.substring(3);
        } else {
            return aColor;
        }
     }

    /**
     * Runs only on API 21 and later; parseColor throws IllegalArgumentException for a string it
     * cannot read.
     */
    public static final void applyStatusBarColor(androidx.appcompat.app.AppCompatActivity activity, String primaryColor) {
        primaryColor = normalizeColor(primaryColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            activity.getWindow().setStatusBarColor(Color.parseColor(primaryColor));
            activity.getWindow().setNavigationBarColor(Color.parseColor(darkenColor(primaryColor)));
        }
    }

    /**
     * Takes 20 from each channel, floors at 0 and pads each to two lower-case hex digits:
     * "#1E90FF" is 30,144,255, giving 10,124,235 and "#0a7ceb". A channel of 20 or less becomes 0,
     * and any length but 7 yields "#000000".
     */
    public static String darkenColor (String primaryColor) {
        int min = 20;
        if (primaryColor.length() == 7) {
            int prim1 = Integer.valueOf(primaryColor.substring(1,3),16);
            int prim2 = Integer.valueOf(primaryColor.substring(3,5),16);
            int prim3 = Integer.valueOf(primaryColor.substring(5,7),16);
            int dark1 = 0;
            int dark2 = 0;
            int dark3 = 0;
            if (prim1 > min) {
                dark1 = prim1 - min;
            }
            if (prim2 > min) {
                dark2 = prim2 - min;
            }
            if (prim3 > min) {
                dark3 = prim3 - min;
            }
            String d1 = Integer.toHexString(dark1);
            String d2 = Integer.toHexString(dark2);
            String d3 = Integer.toHexString(dark3);
            if (d1.length() == 1) {
                d1 = "0" + d1;
            }
            if (d2.length() == 1) {
                d2 = "0" + d2;
            }
            if (d3.length() == 1) {
                d3 = "0" + d3;
            }
            return "#" + d1 + d2 + d3;
        }
        return "#000000";
    }

    /**
     * setTheme must come before the activity inflates its views for the theme to apply.
     */
    public static final void applyThemeForColor (androidx.appcompat.app.AppCompatActivity activity, String primaryColor) {
         primaryColor = normalizeColor(primaryColor);
        if (isMediumLight(primaryColor)) {
            activity.setTheme(AppResources.Themes.lightTheme);
        } else {
            activity.setTheme(AppResources.Themes.darkTheme);
        }
        if (activity.getWindow().getDecorView() != null) {
            isMediumLight(primaryColor);
        }
    }

    public static final void applyDarkTheme (androidx.appcompat.app.AppCompatActivity activity, String primaryColor) {
        activity.setTheme(AppResources.Themes.darkTheme);
    }

    public static final void applyDefaultTheme (androidx.appcompat.app.AppCompatActivity activity, String primaryColor) {
        activity.setTheme(AppResources.Themes.defaultTheme);
    }

    /**
     * null, no "#", or a length other than 7 or 9 give false; otherwise the result is true when
     * the channel sum exceeds 440. For example, "#C0C0C0" sums to 576 and is bright, while
     * "#808080" sums to 384 and is not.
     */
    public static boolean isBrightColor (String chosenColor) {
        if (chosenColor == null) {
            return false;
        }
        if (chosenColor.contains("#") == false) {
            return false;
        }
        if ((chosenColor.length() != 7) && (chosenColor.length() != 9)) {
            return false;
        }
        if (chosenColor.length() == 9) {
            chosenColor = "#" + chosenColor.substring(3);
        }
        int c1 = Integer.valueOf(chosenColor.substring(1,3),16);
        int c2 = Integer.valueOf(chosenColor.substring(3,5),16);
        int c3 = Integer.valueOf(chosenColor.substring(5,7),16);
        int val = c1 + c2 + c3;
        Log.d("Theme Setter","Color Value: " + val);
        if (val > 440) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same result as isMediumLight, true exactly when the channel sum exceeds 382.
     */
    public static boolean isLightText (String chosenColor) {
        return isMediumLight(chosenColor);
    }

    /**
     * Same checks as isBrightColor with a cut of 382, half of 765 rounded down: "#808080" (384)
     * passes and "#7F7F7F" (381) does not. Non-hex digits throw NumberFormatException.
     */
    public static boolean isMediumLight (String chosenColor) {
        if (chosenColor == null) {
            return false;
        }
        if (chosenColor.contains("#") == false) {
            return false;
        }
        if ((chosenColor.length() != 7) && (chosenColor.length() != 9)) {
            return false;
        }
        if (chosenColor.length() == 9) {
            chosenColor = "#" + chosenColor.substring(3);
        }
        int c1 = Integer.valueOf(chosenColor.substring(1,3),16);
        int c2 = Integer.valueOf(chosenColor.substring(3,5),16);
        int c3 = Integer.valueOf(chosenColor.substring(5,7),16);
        int val = c1 + c2 + c3;
        if (val > 382) {
            return true;
        } else {
            return false;
        }
    }

    public static final void applyAccentTheme (androidx.appcompat.app.AppCompatActivity activity, String primaryColor) {
        activity.setTheme(AppResources.Themes.accentTheme);
    }

    public static final void applyCustomTheme (androidx.appcompat.app.AppCompatActivity activity, String primaryColor) {
        activity.setTheme(AppResources.Themes.customTheme);
    }
}
