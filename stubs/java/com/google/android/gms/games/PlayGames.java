// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/** Hands out the clients; they share the state the services keep for the application. */
public final class PlayGames {
    private static final Map<Context, Service> SERVICES = new WeakHashMap<>();

    /** What the game services keep for one device's player. */
    static final class Service {
        /**
         * Each process gets a fresh random ID and the name "Player" here, while the real services
         * return the account's own stable profile and keep scores, achievements and saved games on
         * their servers, not in memory.
         */
        final Player player = new Player(UUID.randomUUID().toString(), "Player");
        boolean signedIn;
        boolean playerDeclines;
        final Map<String, Integer> achievementSteps = new HashMap<>();
        final Set<String> unlockedAchievements = new HashSet<>();
        final Map<String, Long> bestScores = new HashMap<>();
        final Map<String, byte[]> savedGames = new HashMap<>();
        final Map<String, SnapshotMetadata> savedGameMetadata = new HashMap<>();
        final Set<String> openSnapshots = new HashSet<>();
    }

    static synchronized Service service(Context context) {
        return SERVICES.computeIfAbsent(context.getApplicationContext(), c -> new Service());
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(service(activity));
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(service(activity));
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(service(activity));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient(service(activity));
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient(service(activity));
    }
}
