/*
 * Checks that a RecommendUserManager made from another one takes over its next-page cursor. Three
 * managers are chained, and the page reply fed to the second one's callback must reach the
 * third's.
 */
package com.renvozo.mtcommunity.common;

import static org.junit.Assert.assertEquals;

import com.renvozo.mtcommunity.common.bean.RecommendUserBean;
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A recommended-users manager made from an earlier one goes on from the earlier one's page. */
@RunWith(RobolectricTestRunner.class)
public class RecommendUserManagerTest {

    @Test
    public void managerMadeFromAnotherTakesItsNextPageCursor() {
        // The first manager takes only placeholder arguments; its cursor is never set.
        RecommendUserManager first = new RecommendUserManager(0L, 0,
                new BaseFeedPresenter.PresenterCallbackAdapter<RecommendUserBean>() {
                });
        // An anonymous subclass, so the test can read back the cursor that reaches it.
        PagerResponseCallback<RecommendUserBean> shown = new PagerResponseCallback<RecommendUserBean>() {
        };
        RecommendUserManager second = new RecommendUserManager(first, shown);
        // the second manager's page arrives, with more to come
        shown.onResponse(200, Collections.emptyMap(),
                "{\"ret\":0,\"error_code\":0,\"msg\":\"\",\"data\":{\"items\":[],\"next_cursor\":\"page-2\"}}");

        PagerResponseCallback<RecommendUserBean> next = new PagerResponseCallback<RecommendUserBean>() {
        };
        // Kept only for its constructor, which must pass the second manager's cursor into next.
        new RecommendUserManager(second, next);

        // "page-2" came from the second manager's reply, not from the first manager's empty state.
        assertEquals("page-2", next.getNextCursor());
    }
}
