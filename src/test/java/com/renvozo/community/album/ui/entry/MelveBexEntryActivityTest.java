package com.renvozo.community.album.ui.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.album2.ui.AlbumActivity;

import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.mtxx.MTXXFunction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** The private albums' entry, opened as the home's private album function opens it, for a signed-in user: the albums list, and a new album is named. */
@RunWith(RobolectricTestRunner.class)
public class MelveBexEntryActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    @Test
    public void entryListsTheUsersAlbumsWithTheirCounts() throws Exception {
        long albumId = community.album("album/create.json", "album_name=Trip").get("album_id").getAsLong();
        community.album("album/feed/create.json", "album_id=" + albumId + "&text=lake&medias="
                + URLEncoder.encode("[{\"url\":\"https://photocdn.example/lake.jpg\",\"type\":1}]", "UTF-8"));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MTXXFunction.startPirvateAlbumgActivity(home);
        MelveBexEntryActivity entry = Robolectric.buildActivity(MelveBexEntryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView albums = entry.findViewById(com.renvozo.community.album.R.id.melveBexRecyclerView);
        SignedInCommunity.waitFor(() -> {
            albums.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            albums.layout(0, 0, 480, 800);
            return albums.findViewHolderForAdapterPosition(0) != null;
        });
        View row = albums.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Trip", ((TextView) row.findViewById(com.renvozo.community.album.R.id.melveBexEntryItemNameTv)).getText().toString());
        assertEquals("1 photos, 0 videos", ((TextView) row.findViewById(com.renvozo.community.album.R.id.melveBexEntryItemCountTv)).getText().toString());
    }

    @Test
    public void createNamesTheAlbumAndOpensThePicker() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MTXXFunction.startPirvateAlbumgActivity(home);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MelveBexEntryActivity.class.getName(), started.getComponent().getClassName());
        MelveBexEntryActivity entry = Robolectric.buildActivity(MelveBexEntryActivity.class, started).setup().get();
        SignedInCommunity.waitFor(() -> entry.findViewById(com.renvozo.community.album.R.id.melveBexCreateBtn) != null
                && entry.findViewById(com.renvozo.community.album.R.id.melveBexCreateBtn).isEnabled());
        View create = entry.findViewById(com.renvozo.community.album.R.id.melveBexCreateBtn);
        assertTrue(create.isEnabled());

        // A first album: its name, then the app's album picker opens for the album's photos.
        create.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) entry.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("create_dialog");
        assertNotNull(dialog);
        View sheet = dialog.getDialog().getWindow().getDecorView();
        ((EditText) sheet.findViewById(com.renvozo.community.album.R.id.melveBexDialogEt)).setText("Family");
        sheet.findViewById(com.renvozo.community.album.R.id.melveBexDialogDoneBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(entry).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("Family", picker.getStringExtra("album_name"));
        assertTrue(picker.getBooleanExtra("isMultipleSelected", false));
    }
}
