// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;

public final class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    private final PlayGames.Service service;

    AchievementsClient(PlayGames.Service service) {
        this.service = service;
    }

    /** Steps never go back. */
    public void setSteps(String id, int numSteps) {
        service.achievementSteps.merge(id, numSteps, Math::max);
    }

    public void unlock(String id) {
        service.unlockedAchievements.add(id);
    }

    /** The achievements screen, with each achievement's steps and the unlocked ones. */
    public Task<Intent> getAchievementsIntent() {
        Bundle steps = new Bundle();
        for (Map.Entry<String, Integer> e : service.achievementSteps.entrySet())
            steps.putInt(e.getKey(), e.getValue());
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS).putExtra("steps", steps)
                .putStringArrayListExtra("unlocked", new ArrayList<>(service.unlockedAchievements)));
    }
}
