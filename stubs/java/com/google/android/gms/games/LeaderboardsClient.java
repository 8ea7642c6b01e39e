// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public final class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    private final PlayGames.Service service;

    LeaderboardsClient(PlayGames.Service service) {
        this.service = service;
    }

    /** Keeps the player's best score on each leaderboard. */
    public void submitScore(String leaderboardId, long score) {
        service.bestScores.merge(leaderboardId, score, Math::max);
    }

    /** The screen of all leaderboards, with the player's best score on each. */
    public Task<Intent> getAllLeaderboardsIntent() {
        Bundle scores = new Bundle();
        for (Map.Entry<String, Long> e : service.bestScores.entrySet())
            scores.putLong(e.getKey(), e.getValue());
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS).putExtra("scores", scores));
    }

    /** The screen of one leaderboard, with the player's best score on it if any. */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboardId", leaderboardId);
        Long best = service.bestScores.get(leaderboardId);
        if (best != null)
            intent.putExtra("score", best.longValue());
        return Tasks.forResult(intent);
    }
}
