package iu;

import com.renvozo.album2.provider.BucketInfo;

/** Told which album bucket the user picked. */
public interface BucketSelectListener {
    void onBucketSelected(BucketInfo bucket);
}
