/*
 * Models a listed event and its stream options as an Android Parcelable by writing each field in a
 * fixed order and reading them back in that same order. The nested StreamOption records are
 * written inline after a count, so the reader knows how many to rebuild. Any change to
 * writeToParcel needs the same change in createFromParcel, or later fields will be read from the
 * wrong position.
 */
package com.ralrilix.tv.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A listed event together with the stream options available for it.
 */
data class Channel(
    val id: String,
    val name: String,            // Display name
    val logoUrl: String? = null,
    val category: String = "Agenda",
    val summary: String? = null,
    val startTime: String? = null,
    val streamUrls: List<StreamOption> = emptyList()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(logoUrl)
        parcel.writeString(category)
        parcel.writeString(summary)
        parcel.writeString(startTime)
        // The count tells createFromParcel how many StreamOption records follow. For example, two
        // options write 2 and then both records.
        parcel.writeInt(streamUrls.size)
        // Each option writes its fields straight into this parcel instead of as a nested
        // Parcelable, so it must be read back through StreamOption.CREATOR.
        streamUrls.forEach { it.writeToParcel(parcel, flags) }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Channel> = Creator()
    }

    class Creator : Parcelable.Creator<Channel> {
        override fun createFromParcel(parcel: Parcel): Channel {
            // The reads follow the write order exactly. A null at id, name or category fails the
            // !! assertion and throws.
            val id = parcel.readString()!!
            val name = parcel.readString()!!
            val logoUrl = parcel.readString()
            val category = parcel.readString()!!
            val summary = parcel.readString()
            val startTime = parcel.readString()
            val streamCount = parcel.readInt()
            val streamUrls = ArrayList<StreamOption>(streamCount)
            repeat(streamCount) {
                streamUrls.add(StreamOption.CREATOR.createFromParcel(parcel))
            }
            return Channel(id, name, logoUrl, category, summary, startTime, streamUrls)
        }
        override fun newArray(size: Int): Array<Channel?> = arrayOfNulls(size)
    }
}
