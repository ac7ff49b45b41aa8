// Stand-in for the MyCard payment SDK's Application (tw.com.mycard.sdk.libs): an app that pays through
// MyCard names it (or a subclass) in its manifest.
package tw.com.mycard.sdk.libs;

import android.app.Application;

/** The Application that MyCard's pay screen needs. */
public class PSDKApplication extends Application {
}
