// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    private final PlayGames.Service service;

    PlayersClient(PlayGames.Service service) {
        this.service = service;
    }

    public Task<Player> getCurrentPlayer() {
        if (!service.signedIn)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        // The same in-memory player on every call, not the signed-in account's own profile.
        return Tasks.forResult(service.player);
    }
}
