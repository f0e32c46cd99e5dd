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

import androidx.fragment.app.DialogFragment;

import com.renvozo.album2.ui.AlbumActivity;

import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.mtxx.MTXXFunction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The private albums' entry, opened as the home's private album function opens it, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MelveBexEntryActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    @Test
    public void entryListsTheUsersAlbums() throws Exception {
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
