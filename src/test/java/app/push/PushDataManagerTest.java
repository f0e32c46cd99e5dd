/*
 * Registers the Robolectric application as the app's BaseApplication and stores a forced-update
 * value and a push list through their helpers. It then clears the push data and reads both
 * preference tables directly.
 */
package app.push;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.pushagent.helper.ForceUpdateHelper;
import com.renvozo.meitupic.framework.pushagent.helper.PushDataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.PrefsHelper;

/** Clearing the push data empties the pushed list and the forced update kept in the language's push table. */
@RunWith(RobolectricTestRunner.class)
public class PushDataManagerTest {

    @Test
    public void clearEmptiesThePersistedPushCaches() {
        Application app = RuntimeEnvironment.getApplication();
        // The application is set first, before the helpers that write preferences run.
        BaseApplication.setApplication(app);
        String table = PushDataManager.getPushTableName();
        ForceUpdateHelper.saveToPreferences("{\"version\":2}");
        PushDataCache.saveDataJson("[{\"id\":1}]");
        // Checking the stored value first shows that the forced update lands in the language's
        // push table, so the later empty value comes from the clear.
        assertEquals("{\"version\":2}", PrefsHelper.getSharedPreferences(table).getString("KEY_FORCE_UPDATE_DATA", null));

        PushDataManager.clearPushData(app);
        // Clearing writes empty strings rather than removing the keys; a removed key would read
        // back as the null default.
        assertEquals("", PrefsHelper.getSharedPreferences(table).getString("KEY_FORCE_UPDATE_DATA", null));
        assertEquals("", PrefsHelper.getSharedPreferences("push").getString("key_push_data_list", null));
    }
}
