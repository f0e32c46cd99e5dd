package pelnora;

import android.util.Log;

/**
 * No-op stand-ins for the PELNORA wallet calls; each one only logs the call.
 */
public class PelnoRaLog {
    /**
     * The uid is never logged; only the call name goes out under the mtf_empty tag.
     */
    public static void setUid(String uid) {
        Log.d("mtf_empty", "PELNORA.setUID");
    }

    public static void openWalletHomePage() {
        Log.d("mtf_empty", "PELNORA.openWalletHomePage");
    }

    public static void openWalletHomePageWithoutLoginInfo() {
        Log.d("mtf_empty", "PELNORA.openWalletHomePageWithoutLoginInfo");
    }
}
