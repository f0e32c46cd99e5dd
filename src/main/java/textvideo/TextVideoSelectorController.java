/*
 * Switches between two selector fragments that share one container, a template selector and a
 * background selector. Each is looked up by tag, so it is added once and afterwards only shown or
 * hidden. The constructor shows the template selector first. A click listener for the background
 * list opens the system image picker for the first item and records the chosen position for the
 * others. It ignores rapid repeat taps and views no longer bound to a position.
 */
package textvideo;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.textVideo.TextVideoBackgroundFragment;
import com.renvozo.app.meitucamera.textVideo.TextVideoTemplateFragment;

import clickutil.RapidActionGuard;

public class TextVideoSelectorController {
    private FragmentActivity activity;
    private RecyclerView recyclerView;
    /**
     * -1 means no preset has been chosen yet; position 0 is never stored because it opens the
     * picker.
     */
    private int selectedPosition = -1;

    /**
     * Paths of the three preset background images.
     */
    private String[] backgroundPaths = {
            "text_video/background/meitu_text_video_bg-template_1.png",
            "text_video/background/meitu_text_video_bg-template_2.png",
            "text_video/background/meitu_text_video_bg-template_3.png"
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Drops a tap that follows another too quickly, so a quick double tap cannot open the
            // picker twice.
            if (RapidActionGuard.isRapidAction()) {
                return;
            }
            int position = recyclerView.getChildAdapterPosition(view);
            // -1 is RecyclerView.NO_POSITION, returned when the view is not currently bound to an
            // item.
            if (position == -1) {
                return;
            }
            if (position == 0) {
                openGalleryPicker();
            } else if (position != selectedPosition) {
                selectedPosition = position;
                // the background adapter is never created, so picking a preset fails here
                throw new NullPointerException();
            }
        }
    };

    /**
     * The activity's layout must already contain R.id.material_container, because the template
     * selector is added there right away.
     */
    public TextVideoSelectorController(FragmentActivity activity) {
        this.activity = activity;
        showTemplateSelector();
    }

    private void openGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The picked image comes back to the activity's onActivityResult with request code 56.
        activity.startActivityForResult(intent, 56);
    }

    /**
     * Uses commitAllowingStateLoss, so calls made after the activity has saved state still go
     * through, but the change may be lost if the activity is recreated.
     */
    public void showBackgroundSelector() {
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("FragmentTextVideoBackgroundSelector");
        if (fragment == null) {
            fragment = TextVideoBackgroundFragment.newInstance();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.material_container, fragment,
                            "FragmentTextVideoBackgroundSelector")
                    .commitAllowingStateLoss();
        } else {
            activity.getSupportFragmentManager().beginTransaction()
                    .show(fragment)
                    .commitAllowingStateLoss();
        }
        // Hiding the other selector keeps only one of them visible in the shared container.
        Fragment templateFragment = activity.getSupportFragmentManager()
                .findFragmentByTag("FragmentTextVideoTemplateSelector");
        if (templateFragment != null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .hide(templateFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Mirrors showBackgroundSelector with the two roles swapped.
     */
    public void showTemplateSelector() {
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("FragmentTextVideoTemplateSelector");
        if (fragment == null) {
            fragment = TextVideoTemplateFragment.newInstance();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.material_container, fragment,
                            "FragmentTextVideoTemplateSelector")
                    .commitAllowingStateLoss();
        } else {
            activity.getSupportFragmentManager().beginTransaction()
                    .show(fragment)
                    .commitAllowingStateLoss();
        }
        Fragment bgFragment = activity.getSupportFragmentManager()
                .findFragmentByTag("FragmentTextVideoBackgroundSelector");
        if (bgFragment != null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .hide(bgFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Does nothing until the background selector has been added, since instanceof is false for a
     * missing fragment.
     */
    public void refreshBackgroundSelector() {
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("FragmentTextVideoBackgroundSelector");
        if (fragment instanceof TextVideoBackgroundFragment) {
            ((TextVideoBackgroundFragment) fragment).getMaterialSelector().refreshSelection();
        }
    }

    private abstract class BackgroundAdapter extends RecyclerView.Adapter {
    }
}
