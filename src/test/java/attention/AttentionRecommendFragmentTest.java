/*
 * Robolectric tests of AttentionRecommendFragment hosted in a plain FragmentActivity. Each test
 * builds a user list, hands it to newInstance and adds the page with commitNow, so its view exists
 * before the assertions run. They cover the list count, the back button, a follow event arriving
 * after the view is gone, and rebinding a card to another user.
 */
package attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.common.bean.FeedMedia;
import com.renvozo.mtcommunity.common.bean.FollowEventBean;
import com.renvozo.mtcommunity.common.bean.RecommendUserBean;
import com.renvozo.mtcommunity.common.event.FeedEvent;
import com.renvozo.mtcommunity.widget.follow.FollowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The users-to-follow page lists the users it is handed and closes its host from the back button. */
@RunWith(RobolectricTestRunner.class)
public class AttentionRecommendFragmentTest {

    @Test
    public void listsTheHandedUsers() {
        // Set first in every test, before the page is created, so BaseApplication points at the
        // Robolectric application.
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        List<RecommendUserBean> users = new ArrayList<>();
        for (String name : new String[]{"Ada", "Ben"}) {
            RecommendUserBean user = new RecommendUserBean();
            // Uids follow list order: 1 for Ada and 2 for Ben.
            user.setUid(users.size() + 1);
            user.setScreen_name(name);
            users.add(user);
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AttentionRecommendFragment page = AttentionRecommendFragment.Companion.newInstance(users);
        // commitNow runs the transaction at once, so requireView() succeeds on the lines that
        // follow.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        page.requireView().findViewById(R.id.btn_back).performClick();
        // The back button finishes the host activity itself, not only the page.
        assertTrue(host.isFinishing());
    }

    @Test
    public void aFollowEventWhileTheViewIsGoneIsTakenWithoutACrash() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        List<RecommendUserBean> users = new ArrayList<>();
        RecommendUserBean user = new RecommendUserBean();
        user.setUid(1);
        user.setScreen_name("Ada");
        users.add(user);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AttentionRecommendFragment page = AttentionRecommendFragment.Companion.newInstance(users);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Detaching destroys the page's view while the fragment object lives on, which is the
        // state the follow event below must survive. The test passes if onFeedEvent returns
        // without throwing.
        host.getSupportFragmentManager().beginTransaction().detach(page).commitNow();

        FeedEvent event = new FeedEvent(FeedEvent.TYPE_FOLLOW);
        event.setFollowBean(new FollowEventBean(1, FollowView.FollowState.HAS_FOLLOW));
        page.onFeedEvent(event);
    }

    @Test
    public void aCardReboundToAUserWithoutMediaShowsNoneOfTheLastUsersMedia() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        List<RecommendUserBean> users = new ArrayList<>();
        for (String name : new String[]{"Ada", "Ben"}) {
            RecommendUserBean user = new RecommendUserBean();
            user.setUid(users.size() + 1);
            user.setScreen_name(name);
            users.add(user);
        }
        FeedMedia media = new FeedMedia();
        media.setFeed_id("7");
        users.get(0).setMedias(Collections.singletonList(media));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AttentionRecommendFragment page = AttentionRecommendFragment.Companion.newInstance(users);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        // Measuring and laying out the list makes it create its view holders, so
        // findViewHolderForAdapterPosition can return the first card.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(0);
        RecyclerView strip = card.itemView.findViewById(R.id.recommendRecyclerView);
        // Ada's one media gives her card's strip 2 items. Rebinding the same holder to Ben, who
        // has no media, leaves 1 item, so none of Ada's media remain.
        assertEquals(2, strip.getAdapter().getItemCount());
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).onBindViewHolder(card, 1);
        assertEquals(1, strip.getAdapter().getItemCount());
    }
}
