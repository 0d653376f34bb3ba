// Stand-in games screen for Google Play Games: no games service is behind it. It lists only what
// its intent extras carry: a leaderboard's id and kept score, or the unlocked achievement ids and
// the incremented achievement ids with their steps.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

public class GamesScreen extends Activity {
    /** String extra: KIND_LEADERBOARD or KIND_ACHIEVEMENTS. */
    public static final String EXTRA_KIND = "com.google.android.gms.games.KIND";
    public static final String KIND_LEADERBOARD = "leaderboard";
    public static final String KIND_ACHIEVEMENTS = "achievements";
    /** String extra of a leaderboard intent: the board's id. */
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
    /** long extra of a leaderboard intent: the best kept score; absent when none was submitted. */
    public static final String EXTRA_SCORE = "com.google.android.gms.games.SCORE";
    /** String ArrayList extra of an achievements intent: the unlocked ids. */
    public static final String EXTRA_UNLOCKED = "com.google.android.gms.games.UNLOCKED";
    /** Bundle extra of an achievements intent: incremented id to its total steps (int). */
    public static final String EXTRA_INCREMENTED = "com.google.android.gms.games.INCREMENTED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean leaderboard = KIND_LEADERBOARD.equals(intent.getStringExtra(EXTRA_KIND));
        setTitle(leaderboard ? "Leaderboard" : "Achievements");
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(this);
        text.setId(android.R.id.message);
        text.setText("Stand-in games screen: no games service is behind it."
                + (leaderboard ? describeLeaderboard(intent) : describeAchievements(intent)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button close = new Button(this);
        close.setId(android.R.id.button1);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        setContentView(root);
    }

    private static String describeLeaderboard(Intent intent) {
        return "\nLeaderboard: " + intent.getStringExtra(EXTRA_LEADERBOARD_ID) + "\nScore: "
                + (intent.hasExtra(EXTRA_SCORE) ? String.valueOf(intent.getLongExtra(EXTRA_SCORE, 0L)) : "none submitted");
    }

    private static String describeAchievements(Intent intent) {
        StringBuilder text = new StringBuilder();
        ArrayList<String> unlocked = intent.getStringArrayListExtra(EXTRA_UNLOCKED);
        Bundle steps = intent.getBundleExtra(EXTRA_INCREMENTED);
        if (unlocked != null) {
            for (String id : unlocked) text.append("\nUnlocked: ").append(id);
        }
        if (steps != null) {
            for (String id : new TreeSet<>(steps.keySet())) {
                text.append("\nIncremented: ").append(id).append(" (").append(steps.getInt(id)).append(" steps)");
            }
        }
        return text.length() == 0 ? "\nNo achievements kept." : text.toString();
    }
}
