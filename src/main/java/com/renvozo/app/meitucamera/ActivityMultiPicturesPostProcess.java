/*
 * Shows a set of pictures one page at a time, lets the user open an editor on the shown page, and
 * publishes them all with their tags and music. The pictures and tags come from the launching
 * intent. readIntent fills the photos and tags lists, and the pager adapter pages through photos
 * by position, so photos and tags must stay aligned by page index. Editor and tag-search results
 * come back through onActivityResult and update the tag at the current page index. The class also
 * serves as a controller registry and main-thread runner for UI controllers.
 */
package com.renvozo.app.meitucamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.app.meitucamera.multipictures.ActivityMultiPictureEdit;
import com.renvozo.app.meitucamera.multipictures.GalleryPagerAdapter;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.DefaultUIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.mtcommunity.common.bean.TagBean;
import com.renvozo.mtcommunity.common.bean.TagInfo;

import java.util.ArrayList;

import app.bridge.CommunityLauncher;

/**
 * After-shot page for several pictures: the pictures chosen in the album or taken, page by page;
 * each can be edited (senior edit, text, sticker) and all are published together.
 */
public class ActivityMultiPicturesPostProcess extends BasePicturePostProcessActivity implements UIControllerManager, CentralController {

    public static final String EXTRA_IMAGE_INFO_LIST = "extra_user_selected_image_info_list";
    public static final String EXTRA_COME_FROM = "EXTRA_USER_SELECTED_COME_FROM";
    private static final String EXTRA_PHOTO_INFO_LIST = "extra_photo_info_list";
    private static final String EXTRA_TAG_INFO_LIST = "extra_tag_info_list";
    private static final String EXTRA_MUSIC = "extra_music";
    /**
     * Request code shared by the picker launch and every editor launch, so their results cannot be
     * told apart by request code.
     */
    private static final int REQUEST_EDIT = 10;

    /**
     * One entry per pager page, in page order; the current pager item indexes this list.
     */
    private final ArrayList<PhotoInfoBean> photos = new ArrayList<>();
    /**
     * Tags by page index; it may be shorter than photos, and a slot may be null.
     */
    private final ArrayList<TagInfo> tags = new ArrayList<>();
    @Nullable
    private MusicItemEntity music;
    private int comeFrom;
    private ViewPager pager;
    private GalleryPagerAdapter gallery;
    private TextView indexText;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private DefaultUIControllerManager controllers;

    /** Opens the page on pictures already processed, with their tags and music. */
    public static void startActivityMultiPicturesPostProcess(Activity activity, ArrayList photoInfos, ArrayList tagInfos,
                                                             MusicItemEntity music, int queueSort, int optimizeShowType) {
        Intent intent = new Intent(activity, ActivityMultiPicturesPostProcess.class);
        intent.putParcelableArrayListExtra(EXTRA_PHOTO_INFO_LIST, photoInfos);
        intent.putParcelableArrayListExtra(EXTRA_TAG_INFO_LIST, tagInfos);
        intent.putExtra(EXTRA_MUSIC, music);
        intent.putExtra(EXTRA_COME_FROM, PhotoInfoBean.ACTION_FROM_PUBLISH);
        activity.startActivity(intent);
    }

    /** Opens the page for a picker: the pictures come back to the caller instead of being published. */
    public static void startActivityMultiPicturesPostProcessForPicker(Activity activity, ArrayList photoInfos, ArrayList tagInfos,
                                                                      int selectMax, int selectType, String from,
                                                                      int couldSelectPhotoNum, int statusBarColor) {
        Intent intent = new Intent(activity, ActivityMultiPicturesPostProcess.class);
        intent.putParcelableArrayListExtra(EXTRA_PHOTO_INFO_LIST, photoInfos);
        intent.putParcelableArrayListExtra(EXTRA_TAG_INFO_LIST, tagInfos);
        intent.putExtra(EXTRA_COME_FROM, PhotoInfoBean.ACTION_FROM_PUBLISH_ALBUM);
        activity.startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_camera__activity_multi_pictures_post_process);
        // Created before any views are looked up, so controllers can register as soon as the
        // content exists.
        controllers = new DefaultUIControllerManager(this);
        readIntent(getIntent());
        pager = findViewById(R.id.vp_multi_pictures);
        indexText = findViewById(R.id.tv_multi_pictures_index);
        // each page the picture with its tags over it; a tap on the picture opens the tag search
        gallery = new GalleryPagerAdapter(tags);
        gallery.addAll(photos);
        pager.setAdapter(gallery);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                gallery.setCurrentPosition(position);
                showIndex(position);
            }
        });
        // The page listener fires only on a change, so the first page's "1/n" label is set by
        // hand.
        showIndex(0);
        findViewById(R.id.btn_publish).setOnClickListener(v -> launchPublishIfReady());
        findViewById(R.id.btn_discard).setOnClickListener(v -> openSeniorEdit(0));
        findViewById(R.id.btn_word).setOnClickListener(v -> openEditorForReedit());
        findViewById(R.id.btn_sticker).setOnClickListener(v -> openEditorForPicture());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the new pictures.
        setIntent(intent);
        readIntent(intent);
        // onNewIntent can arrive before the views exist; in that case onCreate builds the pager
        // from the lists filled here.
        if (pager != null && gallery != null) {
            gallery.replaceAll(photos);
            // The picture count may have changed, so the label is redrawn for the page the pager
            // now shows.
            showIndex(pager.getCurrentItem());
        }
    }

    private void readIntent(Intent intent) {
        // Without the extra, the page assumes the pictures came from the camera.
        comeFrom = intent.getIntExtra(EXTRA_COME_FROM, PhotoInfoBean.ACTION_FROM_CAMERA);
        ArrayList<PhotoInfoBean> given = intent.getParcelableArrayListExtra(EXTRA_PHOTO_INFO_LIST);
        ArrayList<ImageInfo> images = intent.getParcelableArrayListExtra(EXTRA_IMAGE_INFO_LIST);
        ArrayList<TagInfo> givenTags = intent.getParcelableArrayListExtra(EXTRA_TAG_INFO_LIST);
        music = (MusicItemEntity) intent.getSerializableExtra(EXTRA_MUSIC);
        // Any earlier pictures are dropped. Pictures already processed come first, and plain album
        // images are appended after them.
        photos.clear();
        if (given != null) {
            photos.addAll(given);
        }
        if (images != null) {
            for (ImageInfo image : images) {
                // Null album entries are skipped, so they take no page.
                if (image == null) {
                    continue;
                }
                PhotoInfoBean photo = new PhotoInfoBean();
                photo.srcPath = image.getImagePath();
                // An album image has no processed copy yet, so both paths point to the original
                // file.
                photo.processedPath = image.getImagePath();
                photo.comeFrom = comeFrom;
                photos.add(photo);
            }
        }
        tags.clear();
        if (givenTags != null) {
            tags.addAll(givenTags);
        }
    }

    private void showIndex(int position) {
        // The label is one-based: with 3 photos and position 1 it shows "2/3"; with no photos it
        // shows "0/0".
        indexText.setText(photos.isEmpty() ? "0/0" : (position + 1) + "/" + photos.size());
    }

    @Nullable
    private PhotoInfoBean currentPhoto() {
        int position = pager != null ? pager.getCurrentItem() : 0;
        // The result is null when there is no page at that position, for example when the list is
        // empty.
        return position < photos.size() ? photos.get(position) : null;
    }

    /** Opens the editor of the shown picture; mode 0 filters, 1 the senior edit. */
    public void openSeniorEdit(int mode) {
        openEditor(mode);
    }

    /** Opens the shown picture's editor on its text. */
    public void openEditorForReedit() {
        openEditor(2);
    }

    /** Opens the shown picture's editor on its stickers. */
    public void openEditorForPicture() {
        openEditor(3);
    }

    private void openEditor(int editType) {
        PhotoInfoBean photo = currentPhoto();
        // With no picture shown, the tap does nothing.
        if (photo == null) {
            return;
        }
        // The page index is stored on the photo so that the editor's result can be matched to its
        // page.
        photo.mCurrentPosition = pager.getCurrentItem();
        // A page beyond the tags list is edited with no tag.
        TagInfo tag = photo.mCurrentPosition < tags.size() ? tags.get(photo.mCurrentPosition) : null;
        ActivityMultiPictureEdit.launch(this, REQUEST_EDIT, photo, tag, editType, comeFrom, (PostProcessIntentExtra) getPostProcessExtra());
    }

    /** Publishes the pictures once there is one at least. */
    public void launchPublishIfReady() {
        // Nothing is published while the list is empty; music may still be null when publishing.
        if (photos.isEmpty()) {
            return;
        }
        CommunityLauncher.openPublishForImages(this, photos, tags, music, null, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the tag search (its fixed request 2020) hands back the picked tag: it stands on the shown picture, and its
        // page's tags go out with the pictures
        if (requestCode == 2020 && resultCode == RESULT_OK && data != null) {
            gallery.addTag(data.getParcelableExtra(TagBean.EXTRA_KEY_RESULT_TAG));
            // The list is padded so the current index exists: with 1 tag and page 3 shown, three
            // empty TagInfo entries are added, making the size 4.
            while (tags.size() <= pager.getCurrentItem()) {
                tags.add(new TagInfo());
            }
            if (tags.get(pager.getCurrentItem()) == null) { // the composer hands null for an untagged photo
                tags.set(pager.getCurrentItem(), new TagInfo());
            }
            // This runs after addTag so that the page's list includes the tag just picked.
            tags.get(pager.getCurrentItem()).setList(gallery.getTagBeans());
        }
    }

    @Override
    public void addController(@NonNull AbsUIController controller) {
        controllers.addController(controller);
    }

    @Override
    public void removeController(@NonNull AbsUIController controller) {
        controllers.removeController(controller);
    }

    @Nullable
    @Override
    public AbsUIController findControllerByTag(@NonNull String tag) {
        // Lookups can happen before onCreate has created the manager, and then return null.
        return controllers != null ? controllers.findControllerByTag(tag) : null;
    }

    @Override
    public void setUiDelay(long uiDelay) {
    }

    @Override
    public void setUiEnabled(boolean uiEnabled) {
    }

    @Override
    public void runOnUi(Runnable runnable) {
        // The runnable is always posted to the main looper, even from the main thread, so it runs
        // after the current work finishes.
        uiHandler.post(runnable);
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }
}
