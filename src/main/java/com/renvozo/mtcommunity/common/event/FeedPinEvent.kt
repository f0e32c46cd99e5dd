/*
 * Wraps a FeedBean so a pinned feed can travel as a Parcelable, whose parcel holds only that
 * nested feed.
 */
package com.renvozo.mtcommunity.common.event

import android.os.Parcel
import android.os.Parcelable

import com.renvozo.mtcommunity.common.bean.FeedBean

data class FeedPinEvent(val feed: FeedBean) : Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(feed, flags)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<FeedPinEvent> = FeedPinEventCreator()
    }

    class FeedPinEventCreator : Parcelable.Creator<FeedPinEvent> {
        override fun createFromParcel(parcel: Parcel): FeedPinEvent {
            // Reads with this class's class loader, and !! throws a NullPointerException if the
            // parcel holds null in place of a feed.
            return FeedPinEvent(parcel.readParcelable(FeedPinEvent::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<out FeedPinEvent?> {
            return arrayOfNulls(size)
        }

    }
}
