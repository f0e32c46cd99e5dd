/*
 * Robolectric tests of LoginEventRegistry. A callback registered for a live Activity gets each
 * ActivityConfig posted on the default EventBus in onLoggedIn. Once that Activity has gone through
 * pause, stop and destroy, a posted ActivityConfig reaches the callback no more.
 */
package account.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model2.ActivityConfig;
import app.model2.ActivityOptions;

/** A screen's login callback hears the login result while the screen lives, and not after. */
@RunWith(RobolectricTestRunner.class)
public class LoginEventRegistryTest {

    /**
     * Holds each event onLoggedIn gets. JUnit makes a new test instance for every test, so it
     * starts empty each time.
     */
    private final List<ActivityConfig> logins = new ArrayList<>();

    private final LoginCallback callback = new LoginCallback() {
        @Override
        public void onRegistered(ActivityOptions event) {
        }

        @Override
        public void onLoggedIn(ActivityConfig event) {
            logins.add(event);
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };

    @Test
    public void registeredCallbackHearsTheLogin() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginEventRegistry.register(activity, callback);

        ActivityConfig login = new ActivityConfig(activity, "phone", "{}");
        // The assertion straight after post expects delivery to be done by the time post returns.
        EventBus.getDefault().post(login);

        // Exactly one event, and it is the same object that was posted.
        assertEquals(Collections.singletonList(login), logins);
    }

    @Test
    public void destroyedScreenHearsNoLogin() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        LoginEventRegistry.register(controller.get(), callback);
        // Driving the lifecycle to destroy is what has to end the registration.
        controller.pause().stop().destroy();

        // The null Activity is fine here, because no callback is expected to receive this event.
        EventBus.getDefault().post(new ActivityConfig(null, "phone", "{}"));

        assertTrue(logins.isEmpty());
    }
}
