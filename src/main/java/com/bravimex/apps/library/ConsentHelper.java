package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;

/**
 * The user's choice on personalised ads, kept as ad_consent in the "prefs" preferences; without a
 * choice the ads are not personalised.
 */
public class ConsentHelper {
    private boolean personalized;

    public ConsentHelper(Activity activity) {
        personalized = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("ad_consent", false);
    }

    public boolean isPersonalized() {
        return personalized;
    }
}
