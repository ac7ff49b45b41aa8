/*
 * Tests ShareActivity, the screen that AppUtils.share, appInvite and likePage start for a game.
 * Each test builds the activity from the intent the game's activity started, then plays every
 * Facebook login or dialog it opens by feeding back LoginScreen or DialogScreen answers. Callbacks
 * append to results, so the ordered success values can be checked at the end. setUp clears the
 * access token, so only the first op of a test has to log in, and the landscape property is
 * restored after each test.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.LoginScreen;
import com.facebook.share.DialogScreen;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * ShareActivity started through the AppUtils starts, with the Facebook screens played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Callback values in arrival order: share and invite add a boolean, and each likePage lambda
     * adds what its test chooses.
     */
    private final List<Object> results = new ArrayList<Object>();
    private Activity game;
    private String landscape;

    @Before
    public void setUp() throws Exception {
        TestHost.server();
        // With no token, the first op of each test goes through login; later ops in the same test
        // reuse the token that login left.
        AccessToken.setCurrentAccessToken(null);
        landscape = AppUtils.getProperty("landscape", "false");
        // A plain Activity plays the game: AppUtils starts ShareActivity from it, and launch reads
        // that start back.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreLandscape() {
        AppUtils.setProperty("landscape", landscape);
    }

    /** Starts ShareActivity as Android would with the intent the start handed over. */
    private ActivityController<ShareActivity> launch() {
        // Takes the next start recorded on the game, checks that it targets ShareActivity, then
        // builds that activity to resumed with that exact intent.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivity.class, started).setup();
    }

    /** Plays the Facebook screen the activity opened last; returns the intent that opened it. */
    private static Intent answer(Activity activity, boolean accept) {
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // The opened intent's action tells a login screen from a share, invite or like dialog, so
        // the matching helper builds the answer; a refusal is sent with RESULT_CANCELED.
        Intent data = LoginScreen.ACTION.equals(opened.intent.getAction()) ? LoginScreen.answer(accept)
                : DialogScreen.answer(accept);
        shadowOf(activity).receiveResult(opened.intent, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        return opened.intent;
    }

    @Test
    public void eachOpRunsAfterLoginOrAtOnceWithAValidToken() {
        AppUtils.share(game, new ShareContentRef(new ShareLinkContent(Uri.parse("https://example.com/game")),
                results::add));
        ShareActivity share = launch().get();
        // The share opens login first; once login is accepted it opens the share dialog with the
        // link from ShareLinkContent, and it finishes only after that dialog returns.
        assertEquals(LoginScreen.ACTION, answer(share, true).getAction());
        assertEquals("https://example.com/game", answer(share, true).getStringExtra(DialogScreen.EXTRA_LINK));
        assertTrue(share.isFinishing());

        AppUtils.appInvite(game, new AppInviteRef("https://example.com/app", "https://example.com/p.png", results::add));
        ShareActivity invite = launch().get();
        // No login is needed here because the share above left a valid token, so the first screen
        // opened is the invite dialog.
        Intent dialog = answer(invite, true);
        assertEquals(DialogScreen.ACTION_APP_INVITE, dialog.getAction());
        assertNotNull(AppUtils.getUnid());
        // The invite link gets ?ref= followed by the device's unid, so the unid must already exist
        // by now.
        assertEquals("https://example.com/app?ref=" + AppUtils.getUnid(), dialog.getStringExtra(DialogScreen.EXTRA_LINK));
        assertTrue(invite.isFinishing());

        AppUtils.likePage(game, (success, url) -> results.add(success + " " + url));
        ShareActivity like = launch().get();
        assertEquals(DialogScreen.ACTION_LIKE, answer(like, true).getAction());
        assertTrue(like.isFinishing());
        // Share and invite each add true; the likePage lambda adds the success value and the page
        // URL that ShareActivity passes to it.
        assertEquals(Arrays.asList(true, true, "true https://www.facebook.com/fendedex"), results);
    }

    @Test
    public void cancelledOrFailedLoginReportsFalse() {
        AppUtils.share(game, new ShareContentRef(new ShareLinkContent(Uri.parse("https://example.com/game")),
                results::add));
        ShareActivity share = launch().get();
        answer(share, false);
        assertTrue(share.isFinishing());

        AppUtils.appInvite(game, new AppInviteRef("https://example.com/app", null, results::add));
        ShareActivity invite = launch().get();
        Intent login = shadowOf(invite).getNextStartedActivityForResult().intent;
        // A cancelled login that carries an error also ends the op with false; the invite's null
        // image URL does not stop it from starting.
        shadowOf(invite).receiveResult(login, Activity.RESULT_CANCELED, LoginScreen.answerError("no network"));
        assertTrue(invite.isFinishing());
        assertEquals(Arrays.asList(false, false), results);
    }

    @Test
    public void opsWithoutTheGamesReferenceOrCallbackFinish() {
        // Without a callback, a refused login still finishes the activity.
        AppUtils.likePage(game, null);
        ShareActivity like = launch().get();
        answer(like, false);
        assertTrue(like.isFinishing());

        AppUtils.share(game, null);
        ShareActivity share = launch().get();
        answer(share, true);
        assertTrue(share.isFinishing());

        AppUtils.appInvite(game, null); // the login above left a valid token
        // With a valid token and no reference, the invite activity is already finishing right
        // after setup, with no screen answered.
        assertTrue(launch().get().isFinishing());
    }

    @Test
    public void recreatedAtStatusTwoReportsFalse() {
        AppUtils.likePage(game, (success, url) -> results.add(success));
        ActivityController<ShareActivity> controller = launch();
        answer(controller.get(), true);
        // After the accepted login, facebook_status reads "2". A ShareActivity recreated in that
        // state finishes and reports false, even though login succeeded.
        assertEquals("2", AppUtils.getProperty("facebook_status", null));
        controller.recreate();
        assertTrue(controller.get().isFinishing());
        assertEquals(Arrays.asList(false), results);
    }

    @Test
    public void landscapeGameOnAnUprightDeviceLogsInOnceTurned() {
        AppUtils.setProperty("landscape", "true");
        AppUtils.likePage(game, (success, url) -> results.add(success));
        ActivityController<ShareActivity> controller = launch();
        Intent started = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        // While the device is upright and landscape is required, the screen started for result has
        // no action, so no Facebook screen has opened.
        assertNull("no Facebook screen before the turn", started.getAction());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // After the turn, login and then the like dialog open in order, and the callback fires
        // once with true.
        assertEquals(LoginScreen.ACTION, answer(controller.get(), true).getAction());
        assertEquals(DialogScreen.ACTION_LIKE, answer(controller.get(), true).getAction());
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void appLinkLaunchStoresTheUrlAndStartsTheLauncher() {
        ComponentName launcher = TestHost.installLauncher();
        Bundle appLinkData = new Bundle();
        appLinkData.putString("target_url", "https://example.com/app?ref=42");
        Intent link = new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData);

        // An ACTION_VIEW launch carrying al_applink_data counts as an App Link. Its target_url is
        // saved under fendedex_applinks_cb in the default shared preferences, and the launcher is
        // started before the activity finishes.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, link).setup().get();
        assertEquals("https://example.com/app?ref=42",
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("fendedex_applinks_cb", null));
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }
}
