// Stand-in for the MyCard payment SDK's settings (tw.com.mycard.paymentsdk.baseLib): only what this SDK reads.
package tw.com.mycard.paymentsdk.baseLib;

/** Names of the pay screen's extras. */
public final class Config {
    /** The result extra: JSON {"returnCode","payResult","authCode"}. */
    public static final String PaySDK_Result = "PaySDK_Result";

    private Config() {
    }
}
