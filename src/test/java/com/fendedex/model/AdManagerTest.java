/*
 * Before each test, starts a game activity through AppUtils' onCreate, onStart and onResume so
 * that the ad networks are built and loaded, then checks readiness, rewards and AppConfig's
 * showing flag through AdManager. The reward lives in the AppConfig singleton, so each test reads
 * it before acting and asserts only on the difference.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rewarded ads after a game's onCreate, through the stand-in ad SDKs: an ad shown is used up, and
 * the next one comes when the game's activity resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Activity activity;

    @Before
    public void startGame() throws Exception {
        // Called only to have the server running during setup; the reward amount below comes from
        // AppUtils.getServerAppInfo().
        TestHost.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.onCreate(activity);
        AppUtils.onStart(activity);
        AppUtils.onResume(activity);
    }

    @Test
    public void tapjoyAdCreditsTheAppInfoReward() {
        // The amount Tapjoy credits through onReward(AdManager.getAdCount()) is expected to equal
        // vungleFreeCurrency; asserting it is positive makes sure the credit is visible in the
        // difference.
        int amount = AppUtils.getServerAppInfo().vungleFreeCurrency;
        int before = AppConfig.getInstance().getReward();
        assertTrue(amount > 0);
        assertTrue(AdManager.startAdByType("TAPJOY"));
        assertEquals(before + amount, AppConfig.getInstance().getReward());
        // By the time startAdByType returns, the ad has shown and closed, so AppConfig is no
        // longer showing one.
        assertFalse(AppConfig.getInstance().isAdShowing());
        // A shown Tapjoy ad is used up and no resume happened since, so a second start fails.
        assertFalse("the ad was used", AdManager.startAdByType("TAPJOY"));
    }

    @Test
    public void unityRewardsAWholeVideoButNotASkippedOne() {
        UnityAdapter unity = new UnityAdapter(activity, "unity-game");
        int before = AppConfig.getInstance().getReward();
        // A completion with the second argument true counts as skipped and credits nothing.
        unity.onVideoCompleted("video", true);
        assertEquals("skipped", before, AppConfig.getInstance().getReward());
        // showAd plays a whole video, which credits getAdCount exactly once.
        unity.showAd();
        assertEquals(before + AdManager.getAdCount(), AppConfig.getInstance().getReward());
    }

    @Test
    public void randomAdsChartboostFirstNeverAdMobAndLifecycle() {
        AppConfig config = AppConfig.getInstance();
        // Names are matched exactly, so the lowercase tapjoy is neither started nor ready.
        assertFalse(AdManager.startAdByType("tapjoy"));
        assertFalse(AdManager.isAdReady("tapjoy"));
        // Each round resumes first so used ads reload; startRandomAd then always takes
        // Chartboost's video, while Fyber and Tapjoy stay ready.
        for (int i = 0; i < 5; i++) {
            AppUtils.onResume(activity);
            assertTrue(AdManager.startRandomAd());
            assertFalse("Chartboost's video was shown", AdManager.isAdReady("CHARTBOOST"));
            assertTrue(AdManager.isAdReady("FYBER") && AdManager.isAdReady("TAPJOY"));
        }
        int before = config.getReward();
        // With no resume in between, two more random starts use up Fyber and Tapjoy, which leaves
        // only AdMob ready, and startRandomAd never picks it.
        assertTrue(AdManager.startRandomAd());
        assertTrue(AdManager.startRandomAd());
        assertFalse(AdManager.hasNonAdMobAdReady());
        assertTrue(AdManager.isAdReady("ADMOB"));
        assertFalse("AdMob is never picked", AdManager.startRandomAd());
        assertTrue(AdManager.isAdReady("ADMOB"));
        // Only those two starts are counted here, each worth getAdCount; for example, an ad count
        // of 5 gives before + 10.
        assertEquals(before + 2 * AdManager.getAdCount(), config.getReward());

        // More Apps and the ad shown by showChartboost are each used up once shown, and neither
        // credits a reward.
        assertTrue(AdManager.isChartboostMoreAppsReady());
        assertTrue(AdManager.showChartboostMoreApps());
        assertFalse(AdManager.isChartboostMoreAppsReady());
        assertFalse(AdManager.showChartboostMoreApps());
        assertTrue(AdManager.showChartboost());
        assertFalse(AdManager.isChartboostReady());
        assertFalse(config.isAdShowing());
        assertEquals("no reward for these", before + 2 * AdManager.getAdCount(), config.getReward());

        // A pause followed by a resume reloads everything used above, including both Chartboost
        // kinds.
        AppUtils.onPause(activity);
        AppUtils.onResume(activity);
        assertTrue(AdManager.isChartboostReady() && AdManager.isChartboostMoreAppsReady());
        for (String name : new String[]{"CHARTBOOST", "FYBER", "TAPJOY", "ADMOB"}) {
            assertTrue(name, AdManager.isAdReady(name));
        }
        assertTrue(AdManager.hasNonAdMobAdReady());
    }
}
