/*
 * Robolectric tests of the FMGoogleApi that OriginNativeActivity.onCreate creates, driven only
 * through FMGoogleApiInterface and its auth object. Each test starts the activity, then checks
 * sign-in and sign-out, achievements, leaderboards, cloud saves and loads, the Play services check
 * and the review prompt by three outputs. These are the native calls recorded in
 * ShadowOriginJNIFunctions.calls, the log lines under a tag, and the toasts and
 * activities-for-result the activity shows. Play Games is the stub under stubs, where the player
 * is not signed in at first, as the failed automatic attempt in the first test shows.
 */
package com.jalsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.common.ShadowGooglePlayServicesUtil;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.play.core.review.ShadowReviewManagerFactory;
import com.obritra.FMGoogleApiAuthInterface;
import com.obritra.FMGoogleApiInterface;
import com.obritra.OriginNativeActivity;
import com.obritra.ShadowOriginJNIFunctions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Play Games, Play services and the review prompt, run from the googleApi the program creates. */
@RunWith(RobolectricTestRunner.class)
public class FMGoogleApiTest {
    private ActivityController<OriginNativeActivity> controller;
    private FMGoogleApiInterface api;
    private FMGoogleApiAuthInterface auth;
    /**
     * Shared static list of the native calls the program makes, each written as a method name with
     * its arguments, such as originOnCloudEvent(7, 2). Tests assert the whole list, which is why
     * signIn() clears it.
     */
    private final List<String> engine = ShadowOriginJNIFunctions.calls;

    @Before
    public void start() throws Exception {
        Host.device();
        // setup() runs onCreate, which creates the googleApi read below. This class sets no
        // ShadowGooglePlayServicesUtil, so the Play services check reports false, as
        // withoutPlayServicesTheInstallPromptFailsAndTheGameCloses asserts.
        controller = Robolectric.buildActivity(OriginNativeActivity.class).setup();
        Host.settle();
        api = OriginNativeActivity.nativeActivity.googleApi;
        auth = api.getAuth();
    }

    private void signInResult(int requestCode) {
        // OriginNativeActivity.onActivityResult forwards only request code 1002 to
        // handleSignInResult; any other code, such as 1003, reaches nothing.
        shadowOf(OriginNativeActivity.nativeActivity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent());
    }

    private void signIn() throws Exception {
        auth.logIn();
        Host.settle();
        // Clearing drops the authentication call the sign-in makes, so later assertions see only
        // the calls from the step under test.
        engine.clear();
    }

    private List<String> log(String tag) {
        // Messages come in the order they were logged, so a test can compare their positions with
        // indexOf.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    private void resume() throws Exception {
        // Pausing then resuming runs googleApi.onPause and onResume, the path by which the tests
        // below see the sign-in checked again.
        controller.pause().resume();
        Host.settle();
    }

    private IntentForResult shown() {
        // Takes the next activity started for a result off Robolectric's queue, or gives null when
        // none was started, so each call sees a screen only once.
        return shadowOf(OriginNativeActivity.nativeActivity).getNextStartedActivityForResult();
    }

    @Test
    public void signInChecksSilentlyFirstThenSignsOut() throws Exception {
        // The stub starts signed out, so the silent check fails and the sign-in screen succeeds.
        // The log must show that order, and the engine must hear of the player exactly once.
        auth.logIn();
        Host.settle();
        assertTrue(auth.isConnected());
        assertFalse(auth.getCurrentPlayerId().isEmpty());
        assertEquals("Player", auth.getCurrentPlayerName());
        List<String> steps = log(FMGoogleApiAuth.TAG);
        assertTrue(steps.indexOf("automatically log in attempt: failure") < steps.indexOf("manual sign in: success"));
        assertEquals(Arrays.asList("originOnPlayerAuthenticated()"), engine);

        // After log-out the id and name are empty strings and shouldBeLoggedIn is false, so the
        // resume below must not sign the player back in.
        auth.logOut();
        assertFalse(auth.isConnected());
        assertFalse(auth.shouldBeLoggedIn());
        assertEquals("", auth.getCurrentPlayerId());
        assertEquals("", auth.getCurrentPlayerName());
        resume();
        assertFalse(auth.isConnected());
        assertEquals(Arrays.asList("originOnPlayerAuthenticated()", "originLogOutPlayer()"), engine);
    }

    @Test
    public void theSamePlayerIsAuthenticatedOnceAcrossResumeAndSignInResult() throws Exception {
        auth.logIn();
        Host.settle();
        // The resume and the 1002 result both check the same player again. The list still holds a
        // single originOnPlayerAuthenticated, so a repeat check of a known player must not report
        // it again.
        resume();
        signInResult(1002);
        Host.settle();
        assertTrue(auth.isConnected());
        assertEquals(Arrays.asList("originOnPlayerAuthenticated()"), engine);
    }

    @Test
    public void aDeclinedSignInLogsTheNativePlayerOutAndIsRetriedOnResume() throws Exception {
        // In the stub this makes signIn() leave the player signed out.
        PlayGames.getGamesSignInClient(OriginNativeActivity.nativeActivity).setPlayerDeclines(true);
        auth.logIn();
        Host.settle();
        assertFalse(auth.isConnected());
        // shouldBeLoggedIn stays true after a declined screen, which is what lets the resume try
        // again.
        assertTrue(auth.shouldBeLoggedIn());
        resume();
        // onActivityResult does not forward 1003, so this line adds no call; the three
        // originLogOutPlayer calls all come from the other steps.
        signInResult(1003);
        signInResult(1002);
        Host.settle();
        assertEquals(Arrays.asList("originLogOutPlayer()", "originLogOutPlayer()", "originLogOutPlayer()"), engine);
    }

    @Test
    public void achievementsAreReportedAndShown() throws Exception {
        // While signed out the call only shows a toast and starts no screen.
        api.showAchievements();
        Host.settle();
        assertEquals("You must be connected to Google Play Services to see achievements!", ShadowToast.getTextOfLatestToast());
        assertNull(shown());

        signIn();
        // The stub keeps the larger step count for each id, so a goes from 40 to 100 and ends at
        // 100. The empty id is reported with 100 but appears neither in the steps bundle, whose
        // size is 2, nor in the unlocked list, which holds only a.
        api.reportAchievement("a", 40);
        api.reportAchievement("a", 100);
        api.reportAchievement("b", 40);
        api.reportAchievement("", 100);
        api.showAchievements();
        Host.settle();
        IntentForResult screen = shown();
        assertEquals(1003, screen.requestCode);
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
        assertEquals(100, screen.intent.getBundleExtra("steps").getInt("a"));
        assertEquals(40, screen.intent.getBundleExtra("steps").getInt("b"));
        assertEquals(2, screen.intent.getBundleExtra("steps").size());
        assertEquals(Arrays.asList("a"), screen.intent.getStringArrayListExtra("unlocked"));
    }

    @Test
    public void scoresAreReportedAndLeaderboardsShown() throws Exception {
        api.showLeaderboard("lb");
        Host.settle();
        assertEquals("You must be connected to Google Play Services to view leaderboards!", ShadowToast.getTextOfLatestToast());
        assertNull(shown());

        signIn();
        // Two scores go to lb, and its screen shows 10, not the later 5. The score with a null id
        // adds no entry, so the bundle for all leaderboards holds one.
        api.reportScore("lb", 10);
        api.reportScore("lb", 5);
        api.reportScore(null, 50);
        api.showLeaderboard("lb");
        Host.settle();
        IntentForResult one = shown();
        assertEquals(1004, one.requestCode);
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, one.intent.getAction());
        assertEquals(10, one.intent.getLongExtra("score", -1));

        // An empty id opens the screen of all leaderboards, while a null id starts nothing.
        api.showLeaderboard("");
        Host.settle();
        IntentForResult all = shown();
        assertEquals(1004, all.requestCode);
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, all.intent.getAction());
        assertEquals(1, all.intent.getBundleExtra("scores").size());

        api.showLeaderboard(null);
        Host.settle();
        assertNull(shown());
    }

    @Test
    public void saveToCloudRejectsWhileSignedOutOverOneMegabyteAndBusy() throws Exception {
        // Made while signed out. signIn() then clears its event, so the three events asserted
        // below come from the three later saves.
        api.saveToCloud(new byte[1], true);
        signIn();
        // 1024 * 1024 + 1 = 1048577 bytes, one byte over the megabyte limit the test name states;
        // the next save is exactly 1048576 bytes.
        api.saveToCloud(new byte[1024 * 1024 + 1], true);
        api.saveToCloud(new byte[1024 * 1024], true);
        api.saveToCloud(new byte[1], true);
        Host.settle();
        assertEquals(Arrays.asList("originOnCloudEvent(7, 2)", "originOnCloudEvent(6, 3)", "originOnCloudEvent(1, 0)"), engine);
        // A lone 1-byte save, made once nothing is pending, adds the same (1, 0) event as the
        // fourth entry.
        api.saveToCloud(new byte[1], true);
        Host.settle();
        assertEquals("originOnCloudEvent(1, 0)", engine.get(3));
    }

    @Test
    public void loadFromCloudHandsTheSaveToTheEngine() throws Exception {
        api.loadFromCloud();
        // Asserted without a settle, so the signed-out refusal reaches the engine at once.
        assertEquals(Arrays.asList("originOnCloudEvent(5, 6)"), engine);
        signIn();
        api.loadFromCloud();
        // Two loads before any settle, with nothing saved yet, give these two events and no
        // originOnCloudData.
        api.loadFromCloud();
        Host.settle();
        assertEquals(Arrays.asList("originOnCloudEvent(6, 7)", "originOnCloudEvent(3, 8)"), engine);

        // Once [1, 2, 3] is saved, each settled load hands the same bytes to originOnCloudData.
        // The clear() drops the save's own event first.
        api.saveToCloud(new byte[] {1, 2, 3}, true);
        Host.settle();
        engine.clear();
        api.loadFromCloud();
        Host.settle();
        api.loadFromCloud();
        Host.settle();
        assertEquals(Arrays.asList("originOnCloudData([1, 2, 3])", "originOnCloudData([1, 2, 3])"), engine);
    }

    @Test
    public void withoutPlayServicesTheInstallPromptFailsAndTheGameCloses() throws Exception {
        // Without the shadow the check fails and shows the required dialog, whose Quit button
        // calls finish().
        assertFalse(api.isGooglePlayServicesAvailable(OriginNativeActivity.nativeActivity, false));
        assertEquals("Google Play services are required to play this game. [Quit]", Host.screen());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(OriginNativeActivity.nativeActivity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowGooglePlayServicesUtil.class)
    public void playServicesOnTheDeviceAreAvailable() {
        // With ShadowGooglePlayServicesUtil the same check passes.
        assertTrue(api.isGooglePlayServicesAvailable(OriginNativeActivity.nativeActivity, true));
    }

    @Test
    public void theReviewPromptFailsWithoutThePlayStore() throws Exception {
        // Without ShadowReviewManagerFactory the review request fails and logs that under the
        // reviewprompt tag.
        api.showReviewPrompt(OriginNativeActivity.nativeActivity);
        Host.settle();
        assertEquals(Arrays.asList("review prompt failure"), log("reviewprompt"));
    }

    @Test
    @Config(shadows = ShadowReviewManagerFactory.class)
    public void theReviewPromptRunsWithThePlayStore() throws Exception {
        // With the shadow, the first reviewprompt message starts with the success text; the rest
        // of that message is not checked.
        api.showReviewPrompt(OriginNativeActivity.nativeActivity);
        Host.settle();
        assertTrue(log("reviewprompt").get(0).startsWith("review prompt success: "));
    }
}
