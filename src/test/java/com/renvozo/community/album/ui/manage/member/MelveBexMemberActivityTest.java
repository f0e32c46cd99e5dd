/*
 * Drives the album member-management screen under Robolectric, signed in through the
 * SignedInCommunity rule. Each test creates its albums on the server, starts the screen through
 * its Navigator from a bare host activity, and builds the screen from the intent Robolectric
 * recorded. One test loads the album name into the edit field, changes it, presses finish, and
 * reads the album back from the server. The other test checks that a members-changed event for a
 * different album id leaves the shown member count alone.
 */
package com.renvozo.community.album.ui.manage.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renvozo.community.album.R;
import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.mtcommunity.common.bean.UserBean;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import album.event.AlbumMembersChangedEvent;

/** The owner manages a private album: its members and name load, and a new name is saved. */
@RunWith(RobolectricTestRunner.class)
public class MelveBexMemberActivityTest {

    /**
     * The rule's account string is the session every album request in these tests is sent with;
     * community.album returns the server's JSON reply.
     */
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    @Test
    public void ownerRenamesTheAlbum() throws Exception {
        // The album must exist on the server first, because the screen loads its name by the
        // album_id taken from this reply.
        long albumId = community.album("album/create.json", "album_name=Trip").get("album_id").getAsLong();
        // This host activity only gives Navigator.start something to call startActivity on;
        // Robolectric records the intent instead of launching anything.
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        MelveBexMemberActivity.Navigator.start(detail, albumId, MemberOperation.MANAGE);
        // Popping the recorded intent and building the real screen from it means the screen gets
        // exactly the extras the Navigator puts in.
        Intent started = shadowOf(detail).getNextStartedActivity();
        MelveBexMemberActivity manage = Robolectric.buildActivity(MelveBexMemberActivity.class, started).setup().get();
        EditText name = manage.findViewById(R.id.melveBexMemberAlbumNameEt);
        // The name arrives asynchronously from the server, so the test polls until the field holds
        // it before asserting.
        SignedInCommunity.waitFor(() -> "Trip".contentEquals(name.getText()));
        assertEquals("Trip", name.getText().toString());

        name.setText("Trip 2019");
        Thread.sleep(350);
        manage.findViewById(R.id.melveBexMemberFinishBtn).performClick();
        // Finishing only shows the screen closed; the read-back below checks that the server
        // really stored "Trip 2019".
        SignedInCommunity.waitFor(manage::isFinishing);
        assertTrue(manage.isFinishing());
        assertEquals("Trip 2019", community.album("album/get.json", "album_id=" + albumId).get("album_name").getAsString());
    }

    @Test
    public void anotherAlbumsMembersLeaveTheShownListAlone() throws Exception {
        long albumId = community.album("album/create.json", "album_name=Trip").get("album_id").getAsLong();
        // A second album, never opened, whose id is used only to aim an event away from the shown
        // album.
        long otherId = community.album("album/create.json", "album_name=Home").get("album_id").getAsLong();
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        MelveBexMemberActivity.Navigator.start(detail, albumId, MemberOperation.MANAGE);
        MelveBexMemberActivity manage = Robolectric.buildActivity(MelveBexMemberActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        TextView members = manage.findViewById(R.id.melveBexMemberAlbumMembersTv);
        // The owner is the album's only member, so the label is the members string followed by
        // "(1)".
        String one = manage.getString(R.string.private_album_members) + "(1)";
        SignedInCommunity.waitFor(() -> one.contentEquals(members.getText()));
        assertEquals(one, members.getText().toString());

        // the other album's member screen closes and hands on its two members
        EventBus.getDefault().post(new AlbumMembersChangedEvent(otherId, Arrays.asList(new UserBean("Ben"), new UserBean("Cleo"))));
        // Idling runs everything posted to the main looper, so any main-thread delivery of the
        // event has happened before the check; without it the unchanged text would prove nothing.
        shadowOf(Looper.getMainLooper()).idle();
        // Still "(1)": the event names otherId, so Ben and Cleo must not reach this album's list.
        assertEquals(one, members.getText().toString());
    }
}
