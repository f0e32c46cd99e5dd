package com.renvozo.mtcommunity.topic;

import static org.junit.Assert.assertTrue;

import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A topic page needs its topic's name: started without one it closes. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTopicsActivityTest {
    @Test
    public void noTopicNameClosesThePage() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        CommunityTopicsActivity page = Robolectric.buildActivity(CommunityTopicsActivity.class).setup().get();
        assertTrue(page.isFinishing());
    }
}
