/*
 * Abstract base that AdManager drives: isAdReady gates showAd, and the empty lifecycle hooks let
 * each adapter react only to the activity events its SDK needs, such as Chartboost's create or
 * AdMob's resume.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of every ad network adapter kept by AdManager: an ad is shown only when it is ready.
 * The activity hooks do nothing by default; an adapter overrides those its SDK needs.
 */
abstract class AdNetwork {

    public abstract boolean isAdReady();

    public abstract void showAd();

    public void onActivityCreate(Activity act) {
    }

    public void onActivityStart(Activity act) {
    }

    public void onActivityResume(Activity act) {
    }

    public void onActivityPause(Activity act) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
