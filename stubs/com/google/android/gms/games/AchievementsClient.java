// Stand-in for Google Play Games' AchievementsClient: unlocks and increments are kept in this
// process (see Games); the achievements intent opens the stand-in GamesScreen with them.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public final class AchievementsClient {
    private final Activity activity;

    AchievementsClient(Activity activity) {
        this.activity = activity;
    }

    public void increment(String id, int steps) {
        if (id != null && steps > 0) Games.keepIncrement(id, steps);
    }

    public void unlock(String id) {
        if (id != null) Games.keepUnlock(id);
    }

    public Task<Intent> getAchievementsIntent() {
        Intent intent = new Intent(activity, GamesScreen.class);
        intent.putExtra(GamesScreen.EXTRA_KIND, GamesScreen.KIND_ACHIEVEMENTS);
        intent.putStringArrayListExtra(GamesScreen.EXTRA_UNLOCKED, Games.unlockedIds());
        Bundle steps = new Bundle();
        for (Map.Entry<String, Integer> entry : Games.incrementedSteps().entrySet()) {
            steps.putInt(entry.getKey(), entry.getValue());
        }
        intent.putExtra(GamesScreen.EXTRA_INCREMENTED, steps);
        return Tasks.forResult(intent);
    }
}
