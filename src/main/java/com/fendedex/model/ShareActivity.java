/*
 * Runs one Facebook operation, chosen by the "facebook_op" property: share, app invite or page
 * like. Progress is kept in the "facebook_status" property: 0 before setup, 1 once FacebookCalls
 * is created, 2 once the operation has started. onCreate first sends App Link launches to the
 * app's launcher. On status 0 it fixes the orientation, logs in when no valid access token exists
 * and then calls doLogicAction. With a non-zero status it reports failure to the stored callback
 * in the cases handled there and finishes. Lifecycle methods forward to AppUtils.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.share.widget.LikeView;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareActivity
  extends Activity
{
  static final Logger logger = LoggerFactory.getLogger(ShareActivity.class);
  /**
   * Set only on the status-0 path once the orientation matches; on every other path it stays null.
   */
  private FacebookCalls facebookCalls;
  /**
   * appInviteRef, shareContent and likePageCallback are read from AppUtils on each onCreate that
   * is not an App Link launch. Each is null-checked before use.
   */
  AppInviteRef appInviteRef;
  ShareContentRef shareContent;
  private LikePageCallback likePageCallback;
  
  /**
   * Facebook results are forwarded only when facebookCalls exists, so on the App Link and
   * non-zero-status paths they are dropped.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Log.w("ShareActivity", "onActivityResult()");
    logger.info("onActivityResult() do");
    super.onActivityResult(requestCode, resultCode, data);
    if (this.facebookCalls != null) {
      this.facebookCalls.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  /**
   * This method and getFacebookOp parse with Integer.parseInt, which throws NumberFormatException
   * on a stored value that is not a decimal integer; "0" is passed as the default.
   */
  private static int getFacebookStatus()
  {
    return Integer.parseInt(AppUtils.getProperty("facebook_status", "0"));
  }
  
  private static int getFacebookOp()
  {
    return Integer.parseInt(AppUtils.getProperty("facebook_op", "0"));
  }
  
  /**
   * The status is stored as a decimal string, so getFacebookStatus can parse it back.
   */
  private static void setFacebookStatus(int status)
  {
    AppUtils.setProperty("facebook_status", String.valueOf(status));
  }
  
  /**
   * Needs facebookCalls to be set already, as it is before doLogicAction runs. The result goes to
   * likePageCallback with the page URL that was liked. The activity finishes only when that
   * callback exists.
   */
  public void likePage()
  {
    final Activity activity = this;
    this.facebookCalls.likePage(this, AppUtils.getProperty("facebook_likepage_url", null), LikeView.ObjectType.PAGE, new FacebookCalls.LikeCallback()
    {
      public final void status(boolean success)
      {
        ShareActivity.logger.info("likePage status callback");
        if (ShareActivity.this.likePageCallback != null) {
          ShareActivity.logger.info("likePage start to callback app");
          ShareActivity.this.likePageCallback.callback(success, AppUtils.getProperty("facebook_likepage_url", null));
          
          Log.w("ShareActivity", "likePage start to callback app");
          
          activity.finish();
        }
      }
    });
  }
  
  /**
   * Sets status 2 before anything else, so if the activity is created again, the non-zero branches
   * of onCreate treat the operation as already started. Op 1 shares, op 2 sends an app invite and
   * op 3 likes the page. Any other op does nothing, and the activity stays open.
   */
  private void doLogicAction()
  {
    setFacebookStatus(2);
    switch (getFacebookOp())
    {
    case 1: 
      Log.w("ShareActivity", "share()");
      logger.debug("share to do");
      // With no share data there is nothing to post, so the activity finishes without reporting a
      // result.
      if (this.shareContent == null) {
        finish();
        break;
      }
      this.facebookCalls.share(this, this.shareContent.getContent(), new FacebookCalls.ShareCallback()
      {
        public final void status(boolean success)
        {
          ShareActivity.logger.info("share status callback");
          // shareContent is read again when the callback fires, so it is null-checked there. The
          // activity finishes only if a callback is registered.
          if ((ShareActivity.this.shareContent != null) && (ShareActivity.this.shareContent.getCallback() != null))
          {
            ShareActivity.logger.info("share start to callback app");
            ShareActivity.this.shareContent.callback(success);
            
            Log.w("ShareActivity", "share start to callback app");
            
            ShareActivity.this.finish();
          }
        }
      });
      break;
    case 2: 
      Log.w("ShareActivity", "invate()");
      if (this.appInviteRef == null) {
        finish();
        break;
      }
      // The invite link is built from the ref's App Link URL by AppUtils.makeRefLink rather than
      // passed on as is.
      String refLink = AppUtils.makeRefLink(this.appInviteRef.getAppLinkUrl());
      this.facebookCalls.appInvites(this, refLink, this.appInviteRef.getPreviewImageUrl(), new FacebookCalls.AppInviteCallback()
      {
        public final void status(boolean success)
        {
          ShareActivity.logger.info("invate status callback");
          if ((ShareActivity.this.appInviteRef != null) && (ShareActivity.this.appInviteRef.getCallback() != null))
          {
            ShareActivity.logger.info("invate start to callback app");
            ShareActivity.this.appInviteRef.callback(success);
            
            Log.w("ShareActivity", "invate start to callback app");
            
            ShareActivity.this.finish();
          }
        }
      });
      break;
    case 3: 
      Log.w("ShareActivity", "likePage()");
      likePage();
    }
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // On an App Link launch the target URL is saved under "fendedex_applinks_cb". Then the app's
    // launcher activity is started and this one finishes. commit() writes synchronously, so the
    // value is stored before the launch.
    Uri targetUrl = AppLinks.getTargetUrl(getIntent());
    boolean startedByAppLink;
    if (targetUrl != null)
    {
      startedByAppLink = true;
      Log.d("AppLinks", "start by applink:" + targetUrl);
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("fendedex_applinks_cb", targetUrl.toString());
      editor.commit();
      
      Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
      startActivity(launchIntent);
      finish();
    }
    else
    {
      startedByAppLink = false;
    }
    // On an App Link launch the rest of onCreate is skipped, because finish has already been
    // called.
    if (startedByAppLink)
    {
      Log.w("ShareActivity", "handleApplinks() return");
    }
    else
    {
      // attachActivity comes before every other AppUtils call on this path.
      AppUtils.attachActivity(this);
      logger.info("onCreate() {}", getFacebookStatus());
      
      this.appInviteRef = AppUtils.getAppInviteRef();
      this.shareContent = AppUtils.getShareContentRef();
      this.likePageCallback = AppUtils.getLikePageCallback();
      // Status 0 runs setup. Any other status means an earlier instance already reached setup or
      // started the operation, and the branches below handle that.
      if (getFacebookStatus() == 0)
      {
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        
        boolean landscape = AppUtils.isLandscape();
        
        // requestOrientation is the wanted orientation. configOrientation maps the configuration
        // onto the same constants, or -1.
        int requestOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (landscape) {
          requestOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        logger.info("ShareActivity orientation:{} test for {}", requestOrientation, getRequestedOrientation());
        Configuration configuration = getResources().getConfiguration();
        int configOrientation = -1;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          configOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
          configOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        logger.info("ShareActivity config.orientation:{} {}", requestOrientation, configOrientation);
        // Setup runs only once the orientation matches. Otherwise the status stays 0, so a later
        // onCreate repeats this check.
        if ((requestOrientation == getRequestedOrientation()) || (requestOrientation == configOrientation))
        {
          AppUtils.initLang(this);
          AppUtils.onCreate(this);
          
          this.facebookCalls = new FacebookCalls(getApplicationContext());
          // Status 1 is set before login, so an instance created during login sees a non-zero
          // status and skips setup.
          setFacebookStatus(1);
          
          final AccessToken accessToken = AccessToken.getCurrentAccessToken();
          boolean tokenValid;
          // A token counts only if it exists and has not expired. Otherwise login runs first, and
          // doLogicAction follows only on success.
          if ((accessToken != null) && (!accessToken.isExpired())) {
            tokenValid = true;
          } else {
            tokenValid = false;
          }
          if (tokenValid)
          {
            Log.w("ShareActivity", "do logic action");
            doLogicAction();
          }
          else
          {
            final ShareActivity activity = this;
            this.facebookCalls.login(this, Arrays.asList("email", "public_profile", "user_friends"), new FacebookCalls.LoginCallback()
            {
              public final void onSuccess(Object result)
              {
                activity.doLogicAction();
              }
              
              // Cancel and error differ only in logging. Both report false to the callback for the
              // current op, passing the page URL for op 3, and then finish.
              public final void onCancel()
              {
                ShareActivity.logger.info("facebook login cannel:{}", ShareActivity.getFacebookOp());
                switch (ShareActivity.getFacebookOp())
                {
                case 1: 
                  Log.w("ShareActivity", "shareContent.callback(false) x");
                  
                  if (activity.shareContent != null) {
                    activity.shareContent.callback(false);
                  }
                  break;
                case 2: 
                  Log.w("ShareActivity", "appInviteRef.callback(false) x");
                  
                  if (activity.appInviteRef != null) {
                    activity.appInviteRef.callback(false);
                  }
                  break;
                case 3: 
                  Log.w("ShareActivity", "like page cannel");
                  if (activity.likePageCallback != null) {
                    activity.likePageCallback.callback(false, AppUtils.getProperty("facebook_likepage_url", null));
                  }
                }
                Log.w("ShareActivity", "finish x");
                
                activity.finish();
              }
              
              public final void onError(FacebookException exception)
              {
                ShareActivity.logger.warn("Exception", exception);
                
                ShareActivity.logger.info("facebook login onError");
                
                switch (ShareActivity.getFacebookOp())
                {
                case 1: 
                  Log.w("ShareActivity", "shareContent.callback(false) y");
                  
                  if (activity.shareContent != null) {
                    activity.shareContent.callback(false);
                  }
                  break;
                case 2: 
                  Log.w("ShareActivity", "appInviteRef.callback(false) y");
                  
                  if (activity.appInviteRef != null) {
                    activity.appInviteRef.callback(false);
                  }
                  break;
                case 3: 
                  Log.w("ShareActivity", "like page cannel 2");
                  if (activity.likePageCallback != null) {
                    activity.likePageCallback.callback(false, AppUtils.getProperty("facebook_likepage_url", null));
                  }
                }
                Log.w("ShareActivity", "finish y");
                
                activity.finish();
              }
            });
          }
        }
        else
        {
          logger.info("reset view");
          setRequestedOrientation(requestOrientation);
        }
      }
      else if (getFacebookOp() == 1)
      {
        // A share with no data reports false and finishes at any non-zero status. With data it
        // does so only at status 2, so at status 1 the activity stays open and nothing is started
        // here.
        if ((this.shareContent == null) || (this.shareContent.getContent() == null))
        {
          if (this.shareContent != null)
          {
            Log.w("ShareActivity", "shareContent.callback(false) z");
            
            this.shareContent.callback(false);
          }
          finish();
        }
        else if (getFacebookStatus() == 2)
        {
          if (this.shareContent != null)
          {
            Log.w("ShareActivity", "shareContent.callback(false z");
            
            this.shareContent.callback(false);
          }
          Log.w("ShareActivity", "finish z");
          
          finish();
        }
      }
      else if (getFacebookOp() == 2)
      {
        // Invites and likes react only at status 2: they report false, show a toast and finish. At
        // status 1 nothing happens.
        if (getFacebookStatus() == 2)
        {
          if (this.appInviteRef != null)
          {
            Log.w("ShareActivity", "appInviteRef.callback(false) a");
            
            this.appInviteRef.callback(false);
          }
          Log.w("ShareActivity", "finish a");
          
          Toast.makeText(this, "op error 1", Toast.LENGTH_LONG).show();
          finish();
        }
      }
      else if (getFacebookOp() == 3)
      {
        if (getFacebookStatus() == 2)
        {
          if (this.likePageCallback != null)
          {
            Log.w("ShareActivity", "likePageCallback.callback(false) a");
            this.likePageCallback.callback(false, AppUtils.getProperty("facebook_likepage_url", null));
          }
          Log.w("ShareActivity", "finish a");
          
          Toast.makeText(this, "op error 2", Toast.LENGTH_LONG).show();
          finish();
        }
      }
      else
      {
        // An op outside 1 to 3 at a non-zero status shows a toast and finishes.
        Toast.makeText(this, "op error unknown", Toast.LENGTH_LONG).show();
        finish();
      }
    }
  }
  
  protected void onPause()
  {
    AppUtils.onPause(this);
    super.onPause();
  }
  
  protected void onStart()
  {
    logger.info("onstart");
    AppUtils.onStart(this);
    super.onStart();
    setVisible(true);
  }
  
  protected void onStop()
  {
    AppUtils.onStop(this);
    super.onStop();
  }
  
  protected void onDestroy()
  {
    AppUtils.onDestroy(this);
    super.onDestroy();
  }
  
  /**
   * Orientation is re-applied from AppUtils on every resume.
   */
  protected void onResume()
  {
    if (AppUtils.isLandscape()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    AppUtils.onResume(this);
    super.onResume();
  }
  
  /**
   * Android calls this only for configuration changes the activity declares in its manifest that
   * it handles; here it just logs before the default handling.
   */
  public void onConfigurationChanged(Configuration newConfig)
  {
    if (logger.isInfoEnabled()) {
      logger.info("onConfigurationChanged(Configuration)");
    }
    Log.w("ShareActivity", "onConfigurationChanged(Configuration)");
    super.onConfigurationChanged(newConfig);
  }
}
