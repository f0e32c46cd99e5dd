/*
 * Loads media bucket lists and the images of one bucket on a background executor, and publishes
 * the results into three LiveData holders that the caller supplies, so the owner observes them
 * without holding onto this loader. Each public method may first post a loading state and then
 * hands a private worker to BackgroundExecutor. The private workers call MediaUtil and report only
 * through postValue, which lets them run off the main thread. The bucket holder also acts as a
 * cache: once it has a value, the "Async" methods skip querying and the first-bucket paths reuse
 * it. Finished image results are posted as Resource.success, with an empty list when there is
 * nothing to show.
 */
package app.album;

import android.content.Context;

import androidx.lifecycle.MediatorLiveData;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.meitupic.meltenor.data.Resource;

import java.util.ArrayList;
import java.util.List;

import app.async.BackgroundExecutor;

public class AlbumLoader {

    /**
     * Shared with the owner; a non-null value is treated as "bucket list already loaded".
     */
    private final MediatorLiveData<List<BucketInfo>> bucketsLiveData;
    private final MediatorLiveData<Resource<List<ImageInfo>>> resourceLiveData;
    private final MediatorLiveData<BucketInfo> selectedBucketLiveData;

    public AlbumLoader(MediatorLiveData<List<BucketInfo>> bucketsLiveData, MediatorLiveData<Resource<List<ImageInfo>>> imagesResource, MediatorLiveData<BucketInfo> selectedBucketLiveData) {
        this.bucketsLiveData = bucketsLiveData;
        this.resourceLiveData = imagesResource;
        this.selectedBucketLiveData = selectedBucketLiveData;
    }

    /**
     * Runs on the background thread; postValue is used because setValue is only allowed on the
     * main thread. The list is posted exactly as MediaUtil returns it, null included.
     */
    private void queryBuckets(Context context, boolean includeVideo, boolean kt) {
        final List<BucketInfo> buckets = MediaUtil.getImageBuckets(context, includeVideo, kt);
        bucketsLiveData.postValue(buckets);
    }

    /**
     * Uses the cached list when there is one and otherwise queries and posts a fresh one. An empty
     * or null list ends in an empty successful image result, so a loading state posted earlier
     * does not stay on screen. The first bucket is loaded through loadImages with showLoading
     * false, so it runs as a second queued background task rather than inline.
     */
    private void loadFirstBucket(Context context, boolean includeVideo, boolean kt) {
        if (bucketsLiveData.getValue() == null) {
            List<BucketInfo> buckets = MediaUtil.getImageBuckets(context, includeVideo, kt);
            bucketsLiveData.postValue(buckets);
            if (buckets == null || buckets.isEmpty()) {
                resourceLiveData.postValue(Resource.success(new ArrayList<>(), false));
            } else {
                BucketInfo bucket = buckets.get(0);
                this.loadImages(context, bucket, kt, false);
            }
        } else {
            List<BucketInfo> buckets = bucketsLiveData.getValue();
            if (buckets == null || buckets.isEmpty()) {
                resourceLiveData.postValue(Resource.success(new ArrayList<>(), false));
            } else {
                BucketInfo bucket = buckets.get(0);
                this.loadImages(context, bucket, kt, false);
            }
        }
    }

    /**
     * bucket must be non-null because its id is read here. A null image list from MediaUtil
     * becomes an empty list, so observers never receive a null payload.
     */
    private void loadBucketImages(Context context, BucketInfo bucket, boolean kt) {
        List<ImageInfo> images = MediaUtil.getImagesInBucket(context, bucket.getBucketId(), true, kt);
        if (images == null) {
            images = new ArrayList<>();
        }
        selectedBucketLiveData.postValue(bucket);
        resourceLiveData.postValue(Resource.success(images, false));
    }

    /**
     * Video counterpart of queryBuckets; it takes no flags.
     */
    private void loadBucketList(Context context) {
        final List<BucketInfo> buckets = MediaUtil.getVideoBuckets(context);
        bucketsLiveData.postValue(buckets);
    }

    /**
     * Video counterpart of loadFirstBucket; the first bucket's images are always requested with kt
     * set to false.
     */
    private void loadDefaultBucketList(Context context) {
        if (bucketsLiveData.getValue() == null) {
            List<BucketInfo> buckets = MediaUtil.getVideoBuckets(context);
            bucketsLiveData.postValue(buckets);
            if (buckets == null || buckets.isEmpty()) {
                resourceLiveData.postValue(Resource.success(new ArrayList<>(), false));
            } else {
                BucketInfo bucket = buckets.get(0);
                this.loadImages(context, bucket, false, false);
            }
        } else {
            List<BucketInfo> buckets = bucketsLiveData.getValue();
            if (buckets == null || buckets.isEmpty()) {
                resourceLiveData.postValue(Resource.success(new ArrayList<>(), false));
            } else {
                BucketInfo bucket = buckets.get(0);
                this.loadImages(context, bucket, false, false);
            }
        }
    }

    /**
     * No-op when the bucket holder already has a value.
     */
    public void loadBucketsAsync(Context context, boolean includeVideo, boolean kt) {
        if (bucketsLiveData.getValue() == null) {
            BackgroundExecutor.execute(() -> {
                queryBuckets(context, includeVideo, kt);
            });
        }
    }

    /**
     * When showLoading is set, Resource.loading is posted before the background work is queued, so
     * observers see the loading state ahead of the result.
     */
    public void reloadFirstBucket(Context context, boolean includeVideo, boolean kt, boolean showLoading) {
        if (showLoading) {
            resourceLiveData.postValue(Resource.loading());
        }
        BackgroundExecutor.execute(() -> {
            loadFirstBucket(context, includeVideo, kt);
        });
    }

    /**
     * The loading state, if requested, is posted from the calling thread; the query itself runs
     * later on the executor.
     */
    public void loadImages(Context context, BucketInfo bucket, boolean kt, boolean showLoading) {
        if (showLoading) {
            resourceLiveData.postValue(Resource.loading());
        }
        BackgroundExecutor.execute(() -> {
            loadBucketImages(context, bucket, kt);
        });
    }

    /**
     * No-op when a list is already held, like loadBucketsAsync.
     */
    public void loadBucketListAsync(Context context) {
        if (bucketsLiveData.getValue() == null) {
            BackgroundExecutor.execute(() -> {
                loadBucketList(context);
            });
        }
    }

    /**
     * The loading state, if requested, comes before the video bucket result.
     */
    public void reloadBucketList(Context context, boolean showLoading) {
        if (showLoading) {
            resourceLiveData.postValue(Resource.loading());
        }
        BackgroundExecutor.execute(() -> {
            loadDefaultBucketList(context);
        });
    }
}
