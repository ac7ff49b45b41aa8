/*
 * Runs a payment flow described by a string intent extra. onCreate first checks the orientation
 * asked for by a boolean extra; if the screen is not in it, onCreate requests it and returns. Once
 * it matches, onCreate hands the payload to AppUtils in the order initPayParams, onCreate,
 * setPayTypes, startPay, passing callback. The callback shows a success or failure toast and
 * finishes the activity. Every lifecycle method forwards to AppUtils before calling super.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.fendedex.sdk.r.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayboxActivity
  extends Activity
{
  static final Logger logger = LoggerFactory.getLogger(PayboxActivity.class);
  /**
   * The toast and finish are posted with runOnUiThread, which runs them at once on the UI thread
   * or queues them to it from any other thread.
   */
  private PayCallback callback = new PayCallback()
  {
    public final void onPayResult(final boolean success, final String orderId, final String productId, final String message)
    {
      PayboxActivity.this.runOnUiThread(new Runnable()
      {
        public final void run()
        {
          if (success) {
            // The message is looked up by name at runtime, so a missing "paybox_pay_success"
            // resource makes getString throw. The order id fills the format argument.
            Toast.makeText(PayboxActivity.this, getString(getResources().getIdentifier("paybox_pay_success", "string", getPackageName()), orderId), Toast.LENGTH_LONG).show();
          } else {
            // The failure text takes no format arguments, so orderId, productId and message are
            // not shown.
            Toast.makeText(PayboxActivity.this, getString(getResources().getIdentifier("paybox_pay_fail", "string", getPackageName())), Toast.LENGTH_LONG).show();
          }
          // This runs for both outcomes, so any reported result closes the activity.
          PayboxActivity.this.finish();
        }
      });
    }
  };
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setTheme(android.R.style.Theme_Light_NoTitleBar);
    
    // The extra's key comes from a string resource, so the caller must put the flag under that
    // same resource text.
    boolean landscape = getIntent().getBooleanExtra(getString(R.string.otherpay_param_landscape), false);
    
    int requestOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    if (landscape) {
      requestOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    logger.info("FendeDexActivity orientation:{} test for {}", requestOrientation, getRequestedOrientation());
    
    Configuration configuration = getResources().getConfiguration();
    
    int configOrientation = -1;
    // Maps the current configuration onto the same constants as requestOrientation. Any other
    // value leaves -1, so only the requested orientation can then match.
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      configOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      configOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    logger.info("FendeDexActivity config.orientation:{} {}", requestOrientation, configOrientation);
    // Payment starts only when the orientation is already requested or the current configuration
    // already matches it.
    if ((requestOrientation == getRequestedOrientation()) || (requestOrientation == configOrientation))
    {
      String payParam = getIntent().getStringExtra(getString(R.string.otherpay_param));
      // A missing, empty or whitespace-only payload ends the activity with a toast before AppUtils
      // is touched.
      if (payParam == null || payParam.trim().length() == 0)
      {
        logger.warn("finish paybox on not data");
        Toast.makeText(this, "not support", Toast.LENGTH_LONG).show();
        finish();
      }
      else
      {
        try
        {
          AppUtils.initPayParams(this, payParam, landscape);
          AppUtils.onCreate(this);
          AppUtils.setPayTypes(this, new int[] { R.string.pay_type_mol, R.string.pay_type_mycard });
          AppUtils.startPay(this, payParam, this.callback);
        }
        catch (Exception e)
        {
          logger.warn("Exception", e);
          Toast.makeText(this, "not support", Toast.LENGTH_LONG).show();
          finish();
        }
      }
    }
    else
    {
      // the activity is recreated with the requested orientation
      setRequestedOrientation(requestOrientation);
    }
  }
  
  /**
   * Results from activities started during payment reach AppUtils before the framework's default
   * handling.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    AppUtils.onActivityResult(this, requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  protected void onResume()
  {
    AppUtils.onResume(this);
    super.onResume();
  }
  
  protected void onStart()
  {
    AppUtils.onStart(this);
    super.onStart();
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
  
  protected void onPause()
  {
    AppUtils.onPause(this);
    super.onPause();
  }
}
