// Stand-in for Google Play Games' Games: no games service is behind it. The clients keep, for
// this process, the best submitted score per leaderboard, the unlocked achievement ids and the
// incremented steps per achievement, whoever the account is; the stand-in GamesScreen shows them.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Games {
    private static final Map<String, Long> bestScores = new TreeMap<>();
    private static final TreeSet<String> unlocked = new TreeSet<>();
    private static final Map<String, Integer> incremented = new TreeMap<>();

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(activity);
    }

    static synchronized void keepScore(String leaderboardId, long score) {
        Long best = bestScores.get(leaderboardId);
        if (best == null || score > best) bestScores.put(leaderboardId, score);
    }

    /** The best kept score of the board, or null when none was submitted. */
    static synchronized Long bestScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }

    static synchronized void keepUnlock(String achievementId) {
        unlocked.add(achievementId);
    }

    static synchronized void keepIncrement(String achievementId, int steps) {
        Integer kept = incremented.get(achievementId);
        incremented.put(achievementId, (kept == null ? 0 : kept) + steps);
    }

    static synchronized ArrayList<String> unlockedIds() {
        return new ArrayList<>(unlocked);
    }

    static synchronized Map<String, Integer> incrementedSteps() {
        return new TreeMap<>(incremented);
    }
}
