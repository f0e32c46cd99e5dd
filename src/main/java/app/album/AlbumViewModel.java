/*
 * Holds the state for an album picker screen. It owns the LiveData holders, hands them to an
 * AlbumLoader that fills them from background threads, and exposes them read-only through LiveData
 * getters. The bucket name text follows the selected-bucket holder through a MediatorLiveData
 * source. Separately, the ViewModel remembers the last bucket passed to selectBucket, so
 * refreshSelectedBucket can reload it or fall back to the first image bucket when none was chosen.
 */
package app.album;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.meitupic.meltenor.data.Resource;

import java.util.List;

public class AlbumViewModel extends ViewModel {

    private final MediatorLiveData<List<BucketInfo>> bucketsData = new MediatorLiveData<>();
    private final MediatorLiveData<Resource<List<ImageInfo>>> imagesData = new MediatorLiveData<>();
    private final MediatorLiveData<BucketInfo> selectedBucketData = new MediatorLiveData<>();

    /**
     * Follows selectedBucketData; null values are ignored, so the last shown name stays in place.
     */
    public final MediatorLiveData<String> bucketNameData = new MediatorLiveData<>();

    /** Position text of the large preview, e.g. "3/10". */
    public final MutableLiveData<String> indicatorText = new MutableLiveData<>();

    /**
     * Set only by selectBucket; it is not updated when the loader picks the first bucket on its
     * own.
     */
    @Nullable
    private BucketInfo selectedBucket;

    private final AlbumLoader loader;

    public AlbumViewModel() {
        loader = new AlbumLoader(bucketsData, imagesData, selectedBucketData);

        // The source only forwards changes while bucketNameData has an active observer.
        bucketNameData.addSource(selectedBucketData, this::onSelectedBucketChanged);
    }

    private void onSelectedBucketChanged(BucketInfo info) {
        if (info != null) {
            bucketNameData.setValue(info.getBucketName());
        }
    }

    public LiveData<List<BucketInfo>> getBuckets() {
        return bucketsData;
    }

    public LiveData<Resource<List<ImageInfo>>> getImages() {
        return imagesData;
    }

    public LiveData<BucketInfo> getSelectedBucket() {
        return selectedBucketData;
    }

    public void loadBuckets(Context context, boolean includeVideo, boolean kt) {
        loader.loadBucketsAsync(context, includeVideo, kt);
    }

    public void selectBucket(Context context, BucketInfo bucket, boolean kt, boolean showLoading) {
        loader.loadImages(context, bucket, kt, showLoading);
        this.selectedBucket = bucket;
    }

    /**
     * Always asks for image buckets only (includeVideo false).
     */
    public void loadFirstBucketAsync(Context context, boolean kt, boolean showLoading) {
        loader.reloadFirstBucket(context, false, kt, showLoading);
    }

    public void loadBucketListAsync(Context context) {
        loader.loadBucketListAsync(context);
    }

    public void refreshBucketList(Context context, boolean showLoading) {
        loader.reloadBucketList(context, showLoading);
    }

    /**
     * A remembered bucket reloads without a loading state; with none remembered, the first image
     * bucket loads and a loading state is shown.
     */
    public void refreshSelectedBucket(Context context, boolean kt) {
        if (selectedBucket != null) {
            this.selectBucket(context, selectedBucket, kt, false);
        } else {
            loader.reloadFirstBucket(context, false, kt, true);
        }
    }
}
