/*
 * Process-wide singleton where the ad adapters record SDK events: an open marks an ad as showing,
 * a close clears the flag, and each reward adds to a running total. The game polls isAdShowing and
 * getReward, and the reward per ad comes from the server's app info.
 */
package com.fendedex.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the ad adapters tell the game: whether an ad is showing, and the reward credited so far.
 */
public final class AppConfig {
    private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);
    private static final AppConfig instance = new AppConfig();

    /**
     * Both fields are read and written only under the instance lock, so an update made on one
     * thread is seen by reads on another.
     */
    private boolean adShowing;
    private int reward;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public boolean isDebug() {
        return AppUtils.isDebugable();
    }

    /**
     * Reward per completed ad: the app info's vungle_free_currency, 0 before the app info came.
     */
    public int getRewardAmount() {
        ServerAppInfo appInfo = AppUtils.getServerAppInfo();
        return appInfo == null ? 0 : appInfo.vungleFreeCurrency;
    }

    public synchronized void onAdShown() {
        adShowing = true;
    }

    public synchronized void onAdClosed() {
        adShowing = false;
    }

    public synchronized void onReward(int amount) {
        logger.info("reward:{}", amount);
        // The total only grows; nothing here resets it.
        reward += amount;
    }

    public synchronized boolean isAdShowing() {
        return adShowing;
    }

    public synchronized int getReward() {
        return reward;
    }
}
