// Stand-in for Google Play Games' LeaderboardsClient: the best submitted score per board is kept
// in this process (see Games); the leaderboard intent opens the stand-in GamesScreen with it.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class LeaderboardsClient {
    private final Activity activity;

    LeaderboardsClient(Activity activity) {
        this.activity = activity;
    }

    public void submitScore(String id, long score) {
        if (id != null) Games.keepScore(id, score);
    }

    public Task<Intent> getLeaderboardIntent(String id) {
        Intent intent = new Intent(activity, GamesScreen.class);
        intent.putExtra(GamesScreen.EXTRA_KIND, GamesScreen.KIND_LEADERBOARD);
        intent.putExtra(GamesScreen.EXTRA_LEADERBOARD_ID, id);
        Long best = id == null ? null : Games.bestScore(id);
        if (best != null) intent.putExtra(GamesScreen.EXTRA_SCORE, best.longValue());
        return Tasks.forResult(intent);
    }
}
