/*
 * Location bean read from JSON through the Gson field names and passed between components as a
 * Parcelable. Its list id comes from the string location id, and its display text joins the city
 * and the name.
 */
package com.renvozo.community.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import app.network2.Identifiable

/**
 * 位置
 */
data class LocationBean(
        @SerializedName("real_location_id")
        val locationId: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("lat")
        val lat: Float,
        @SerializedName("lng")
        val lng: Float,
        @SerializedName("address")
        val address: String,
        @SerializedName("city")
        val city: String,
        @SerializedName("out_of_range")
        val outOfRange: Int
) : Identifiable, Parcelable {
    /**
     * String hashCode is an Int widened to Long, so equal location ids always give equal ids, but
     * different ids can collide.
     */
    override val id: Long
        get() = locationId.hashCode().toLong()

    override fun toString(): String {
        // A blank city, either empty or only whitespace, shows the name alone; otherwise the
        // result reads "city · name".
        if (city.isBlank()) {
            return name
        }
        return "$city · $name"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel field by field, or values
        // land in the wrong fields.
        parcel.writeString(locationId)
        parcel.writeString(name)
        parcel.writeFloat(lat)
        parcel.writeFloat(lng)
        parcel.writeString(address)
        parcel.writeString(city)
        parcel.writeInt(outOfRange)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LocationBean> = object : Parcelable.Creator<LocationBean> {
            override fun createFromParcel(parcel: Parcel): LocationBean {
                // Each !! read throws if a string came back null from the parcel.
                return LocationBean(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readFloat(),
                        parcel.readFloat(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<LocationBean?> {
                return arrayOfNulls(size)
            }
        }
    }

}
