// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    /** The in-process services need no set-up; they start with a signed-out player. */
    public static void initialize(Context context) {
    }
}
