/*
 * Publishes A/B testing information as in-process broadcasts through LocalBroadcastManager, so
 * only receivers registered in this app receive them. Code strings go out under an A/B testing
 * info action in a "data" extra. A new joining optionally sends a joining broadcast carrying the
 * codes and the new code, and then always posts an analytics event broadcast. Every send goes
 * through broadcastIntent.
 */
package app.abtesting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvozo.library.analytics.sdk.logging.TeemoLog;

import java.util.HashMap;

import abtest.ABTestingManager;

public class ABTestingBroadcast {

    public static void sendCurrentABTestingCode(Context context) {
        String currentABTestingCode = ABTestingManager.getCodesStringAt(context, false);
        sendABTestingCode(context, currentABTestingCode);
    }


    public static void sendABTestingCode(Context context, String codes) {
        TeemoLog.d("ABTestingBroadcast", "sendABTestingCode: " + codes);
        Intent intent = new Intent("com.renvozo.library.abtesting.ACTION_ABTESTING_INFO");
        intent.putExtra("data", codes);
        broadcastIntent(context, intent);
    }

    private static void sendEnterStatistics(Context context, int abCode, boolean joinNew) {
        TeemoLog.d("ABTestingBroadcast", "sendABTestingNewEnterStatistics: " + abCode);
        Intent intent = new Intent("com.renvozo.library.analytics.ACTION_EVENT_POST");
        HashMap<String, String> value = new HashMap<>();
        value.put("current_abcode", String.valueOf(abCode));
        value.put("version", "4.6.1");

        Bundle bundle = new Bundle();
        // The event id depends on joinNew, which sendNewJoiningABTesting fills from newInstall, so
        // a new install logs "abcode_enter_test" and any other case logs "abcode_enter_test_2".
        bundle.putString("KEY_LOG_EVENT_ID", joinNew ? "abcode_enter_test" : "abcode_enter_test_2");
        bundle.putInt("KEY_LOG_EVENT_TYPE", 3);
        bundle.putInt("KEY_LOG_EVENT_SOURCE", 3);
        // Parameters travel as a serialized HashMap of strings, so the int code is stringified
        // above, for example 123 becomes "123".
        bundle.putSerializable("KEY_LOG_EVENT_PARAMS", value);

        intent.putExtras(bundle);
        broadcastIntent(context, intent);
    }


    private static void broadcastIntent(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendNewJoiningABTesting(Context context, String currentCodes, int newABTestingCode, boolean newInstall, boolean join) {

        if (join) {
            TeemoLog.d("ABTestingBroadcast", "sendNewJoiningABTesting: " + newABTestingCode);
            Intent intent = new Intent("com.renvozo.library.abtesting.ACTION_ABTESTING_NEW_JOINING");
            intent.putExtra("data", currentCodes);
            intent.putExtra("current_abcode", newABTestingCode);
            broadcastIntent(context, intent);
        }

        // This runs whether or not join is true, so the statistics event is posted even when no
        // joining broadcast was sent.
        sendEnterStatistics(context, newABTestingCode, newInstall);
    }
}
