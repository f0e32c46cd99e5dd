/*
 * Opens the profile screens the way their helpers do: each test captures the intent started from a
 * plain caller activity and builds the target activity from it. Accounts, feeds, folders and
 * backgrounds are set up through the SignedInCommunity rule's api calls, mostly under
 * "profile-token". The tests then poll with waitFor until the expected view or value appears. The
 * share-card tests read UserMainShareDialogFragment's private fields by reflection to get the
 * drawn bitmap and the card view, and one counts dark pixels to confirm the QR code was drawn.
 * shownText is a depth-first search for a visible text view holding a given text.
 */
package com.renvozo.mtcommunity.usermain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.mtcommunity.usermain.fragment.UserMainShareDialogFragment;
import com.renvozo.mtcommunity.usermain.fragment.SharePreviewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/** The profile screens as UserHelper, CommunityLauncher and the share sheet open them. */
@RunWith(RobolectricTestRunner.class)
public class UserMainActivityTest {
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("profile-token");

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own caller, and
     * that caller's started intents are the ones read.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void profileOpensForTheUid() {
        UserHelper.INSTANCE.startUserMainActivity(caller, 1001L);
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(UserMainActivity.class.getName(), started.getComponent().getClassName());
        UserMainActivity activity = Robolectric.buildActivity(UserMainActivity.class, started).setup().get();
        // The uid handed to the helper, 1001, is the uid the built activity reports.
        assertEquals(1001L, activity.getUid());
        // Setup must have attached at least one fragment to the profile screen.
        assertFalse(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void ownFeedsShowUnderTheirDay() throws Exception {
        // account/update.json sets the screen name, and its JSON answer carries the uid of the
        // token's user, which the profile is then opened for.
        long uid = community.api("account/update.json", "profile-token", "screen_name=Ana").get("uid").getAsLong();
        // The medias parameter is URL-encoded JSON listing one 300x400 picture.
        community.api("feed/create.json", "profile-token", "text=lake&medias=" + URLEncoder.encode(
                "[{\"url\":\"https://photocdn.example/lake.jpg\",\"width\":300,\"height\":400}]", "UTF-8"));
        UserHelper.INSTANCE.startUserMainActivity(caller, uid);
        UserMainActivity activity = Robolectric.buildActivity(UserMainActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // time_tv is looked up across the whole activity, so it turns up only once a feed item
        // with its day has been bound.
        SignedInCommunity.waitFor(() -> activity.findViewById(R.id.time_tv) != null);
        TextView day = activity.findViewById(R.id.time_tv);
        assertFalse(day.getText().toString().isEmpty());
    }

    @Test
    public void favoritesTabListsThePostedFolder() throws Exception {
        long uid = community.api("account/update.json", "profile-token", "screen_name=Ana").get("uid").getAsLong();
        community.api("favorites/create_folder.json", "profile-token", "folder_name=Trips");
        // This overload takes two more arguments; the test passes 2 and then expects the favorites
        // page showing the folder.
        UserHelper.INSTANCE.startUserMainActivity(caller, uid, false, 2);
        UserMainActivity activity = Robolectric.buildActivity(UserMainActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        SignedInCommunity.waitFor(() -> shownText(activity.getWindow().getDecorView(), "Trips") != null);
        // the folder's tile is on the favorites page, laid out where a user sees it
        View name = shownText(activity.getWindow().getDecorView(), "Trips");
        assertNotNull(name);
        // A height above zero shows the tile was laid out, not just inflated.
        assertTrue(name.getHeight() > 0);
    }

    @Test
    public void anotherUsersFavoritesTabWithoutFoldersSaysSo() throws Exception {
        // A second token creates a different user, Bo, with no folders, and it is Bo's profile
        // that is opened while signed in as profile-token.
        long other = community.api("account/update.json", "other-token", "screen_name=Bo").get("uid").getAsLong();
        UserHelper.INSTANCE.startUserMainActivity(caller, other, false, 2);
        UserMainActivity activity = Robolectric.buildActivity(UserMainActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // the server answered with no folders: the page says there are none, not that the network failed
        SignedInCommunity.waitFor(() -> shownText(activity.getWindow().getDecorView(), "No favorites yet") != null);
        assertNotNull(shownText(activity.getWindow().getDecorView(), "No favorites yet"));
        assertNull(shownText(activity.getWindow().getDecorView(), "No network. Tap to retry"));
    }

    /** The shown text view under the view with the text, or null. */
    public static View shownText(View view, String text) {
        // A match needs all three: a TextView, isShown (the view and each ancestor visible and
        // attached to a window), and the same characters, compared with contentEquals.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Children are searched in order, depth first, so the first match in tree order is
        // returned; a view that neither matches nor has children yields null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void backgroundSetupOpensForItsRequestWithThePostedBackgrounds() throws Exception {
        // The background is posted directly over HttpURLConnection as a form POST with the
        // Access-Token header, so the server holds exactly one background before the setup screen
        // asks.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL("https://service.example/api/user/background_pics.json").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Access-Token", "profile-token");
        post.setDoOutput(true);
        post.getOutputStream().write("url=https%3A%2F%2Fphotocdn.example%2Fdunes.jpg".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        // launchUserMainBgSetup starts its screen for a result, which is why the intent is read
        // with getNextStartedActivityForResult.
        UserMainBgSetupActivity.Companion.launchUserMainBgSetup(caller, null);
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        UserMainBgSetupActivity activity = Robolectric.buildActivity(UserMainBgSetupActivity.class, started).setup().get();
        assertFalse(activity.isFinishing());
        androidx.recyclerview.widget.RecyclerView choices = activity.findViewById(R.id.recyclerView);
        // One posted background should give exactly one item in the choices list.
        SignedInCommunity.waitFor(() -> choices.getAdapter().getItemCount() == 1);
        assertEquals(1, choices.getAdapter().getItemCount());
    }

    @Test
    public void shareCardShowsTheUserAndTheirFeedsAndItsPreviewOpens() throws Exception {
        long uid = community.api("account/update.json", "profile-token", "screen_name=Ana").get("uid").getAsLong();
        community.api("feed/create.json", "profile-token", "text=lake&medias=" + URLEncoder.encode(
                "[{\"url\":\"https://photocdn.example/lake.jpg\",\"width\":300,\"height\":400}]", "UTF-8"));
        UserHelper.INSTANCE.startUserMainActivity(caller, uid);
        UserMainActivity activity = Robolectric.buildActivity(UserMainActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        SignedInCommunity.waitFor(() -> activity.findViewById(R.id.time_tv) != null);
        activity.findViewById(R.id.userMainShareIv).performClick();
        // The share dialog is looked up in the child fragment manager of the activity's first
        // fragment, under the tag "UserMainShareDialogFragment".
        UserMainShareDialogFragment share = (UserMainShareDialogFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("UserMainShareDialogFragment");
        // the card is drawn once its user, its feed's picture, the avatar and the QR code are in
        SignedInCommunity.waitFor(() -> ReflectionHelpers.getField(share, "curBitmap") != null);
        // shareCardView is the card laid out for drawing, so its child views can be read directly.
        View card = ReflectionHelpers.getField(share, "shareCardView");
        assertEquals("Ana", ((TextView) card.findViewById(R.id.user_name)).getText().toString());
        // One feed was posted, so the first work slot shows and the second stays gone.
        assertEquals(View.VISIBLE, card.findViewById(R.id.work_1).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.work_2).getVisibility());
        activity.findViewById(R.id.share_image_iv).performClick();
        // Tapping the image on the share sheet must start SharePreviewActivity.
        assertEquals(SharePreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the drawn card's pixels are checked
    public void shareCardShownAgainHasItsQrCode() throws Exception {
        // No feed is posted here; only the name is set, so the card has a user but no works.
        long uid = community.api("account/update.json", "profile-token", "screen_name=Ana").get("uid").getAsLong();
        UserHelper.INSTANCE.startUserMainActivity(caller, uid);
        UserMainActivity activity = Robolectric.buildActivity(UserMainActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        TextView name = activity.findViewById(R.id.userMainNameTv);
        // Waiting for the name shows the user has loaded before the share sheet is opened.
        SignedInCommunity.waitFor(() -> "Ana".contentEquals(name.getText()));
        activity.findViewById(R.id.userMainShareIv).performClick();
        UserMainShareDialogFragment share = (UserMainShareDialogFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("UserMainShareDialogFragment");
        SignedInCommunity.waitFor(() -> ReflectionHelpers.getField(share, "curBitmap") != null);
        // Cancel closes the sheet and the next click shows it again; the same fragment instance is
        // read afterwards, so the second wait and the pixel check concern the card it holds after
        // being shown again.
        activity.findViewById(R.id.cancel).performClick();
        activity.findViewById(R.id.userMainShareIv).performClick();
        SignedInCommunity.waitFor(() -> ReflectionHelpers.getField(share, "curBitmap") != null);
        Bitmap drawn = ReflectionHelpers.getField(share, "curBitmap");
        View card = ReflectionHelpers.getField(share, "shareCardView");
        View qr = card.findViewById(R.id.qr_code);
        int left = 0, top = 0;
        // Walking up the parents sums each view's offset within its parent, giving the QR view's
        // position in the card; for example, qr at left 10 inside a container at left 20 gives
        // left 30.
        for (View v = qr; v != card; v = (View) v.getParent()) {
            left += v.getLeft();
            top += v.getTop();
        }
        // scale converts card layout pixels into bitmap pixels; a card 360 wide drawn into a
        // bitmap 720 wide gives 2.0.
        float scale = drawn.getWidth() / (float) card.getWidth();
        int dark = 0;
        for (int x = (int) (left * scale); x < (left + qr.getWidth()) * scale; x++) {
            for (int y = (int) (top * scale); y < (top + qr.getHeight()) * scale; y++) {
                // Masking with 0xff keeps the blue channel; a value below 0x40 (64 of 255) counts
                // as a dark pixel.
                dark += (drawn.getPixel(x, y) & 0xff) < 0x40 ? 1 : 0;
            }
        }
        // More than a fifth of the QR area, measured in bitmap pixels, must be dark; for a 100x100
        // view at scale 2 that area is 40000 pixels, so more than 8000 must be dark.
        assertTrue("the QR code's modules are drawn: " + dark, dark > qr.getWidth() * qr.getHeight() * scale * scale / 5);
    }

    @Test
    public void sharePreviewOpensFromTheShareCard() {
        // the card that the share sheet drew, as it leaves it for the preview
        Bitmap drawn = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        // sBitmapRef is the static weak reference the preview takes its picture from; the local
        // drawn keeps the bitmap strongly reachable so the reference is not cleared during the
        // test.
        ReflectionHelpers.setStaticField(UserMainShareDialogFragment.class, "sBitmapRef", new WeakReference<>(drawn));
        View card = new View(caller);
        // A bare View is passed as the card; the picture checked afterwards comes from sBitmapRef.
        SharePreviewActivity.Companion.launch(caller, card);
        Intent started = shadowOf(caller).getNextStartedActivity();
        SharePreviewActivity activity = Robolectric.buildActivity(SharePreviewActivity.class, started).setup().get();
        assertFalse(activity.isFinishing());
        // The preview's main image must hold that same bitmap.
        assertEquals(drawn, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.main_image)).getDrawable()).getBitmap());
    }
}
