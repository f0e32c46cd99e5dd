package com.renvozo.app.meitucamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;

import app.picture.preview.PicturePreProcessController;

/**
 * The camera album's photo: the post-process page on the picked photo, which it loads and pre-processes first, as the
 * camera does for a shot.
 */
public class ActivityPictureEdit extends ActivityPicturePostProcess {

    public static void startActivityPictureEdit(Activity activity, BucketInfo bucketInfo, int selectMax, ImageInfo selectImage) {
        Intent intent = new Intent(activity, ActivityPictureEdit.class);
        PostProcessIntentExtra extra = new PostProcessIntentExtra();
        extra.imageSource = PostProcessIntentExtra.IMAGE_SOURCE__ALBUM_PICK;
        extra.imageFilePath = selectImage.getImagePath();
        intent.putExtra(PostProcessIntentExtra.INTENT_KEY, extra);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored page gets its photo back from the saved state.
        if (savedInstanceState == null) {
            new PicturePreProcessController(this).prepareImage(((PostProcessIntentExtra) getPostProcessExtra()).imageFilePath);
        }
    }
}
