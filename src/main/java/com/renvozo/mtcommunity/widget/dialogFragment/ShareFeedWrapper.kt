/*
 * Carries a feed item, a share platform name and an integer result through a Parcel. writeToParcel
 * writes the three fields in a fixed order, and createFromParcel reads them back in that same
 * order, so the two must change together.
 */
package com.renvozo.mtcommunity.widget.dialogFragment

import android.os.Parcel
import android.os.Parcelable
import com.renvozo.mtcommunity.common.bean.FeedBean

data class ShareFeedWrapper(
        var feedBean: FeedBean? = null,
        var platform: String? = null,
        var result: Int = 0
) : Parcelable {
    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(feedBean, flags)
        out.writeString(platform)
        out.writeInt(result)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ShareFeedWrapper> = ParcelCreator()
    }


    class ParcelCreator : Parcelable.Creator<ShareFeedWrapper> {

        override fun createFromParcel(parcel: Parcel): ShareFeedWrapper {
            // This class's class loader is passed so the nested FeedBean can be resolved when
            // read.
            return ShareFeedWrapper(
                    parcel.readParcelable(ShareFeedWrapper::class.java.classLoader),
                    parcel.readString(),
                    parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ShareFeedWrapper?> {
            return arrayOfNulls(size)
        }
    }
}
