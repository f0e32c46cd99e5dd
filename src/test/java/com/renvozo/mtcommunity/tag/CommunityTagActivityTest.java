package com.renvozo.mtcommunity.tag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.mtcommunity.common.bean.TagBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tag page, started with the intent the hot feed and the media preview build. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTagActivityTest {
    @Rule
    public final SignedInCommunity community = new SignedInCommunity(null);

    @Test
    public void tagPageShowsItsFeedList() {
        TagBean tag = new TagBean(77L, "sunset", 0, 0);
        Intent intent = CommunityTagActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), tag);
        CommunityTagActivity activity = Robolectric.buildActivity(CommunityTagActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.recycler_view));
    }
}
