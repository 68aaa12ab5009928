/*
 * Holds a resolved stream location with an optional referer, token, stream type and ClearKey
 * pairs, and makes it Parcelable. The type is stored by enum name, and the keys are stored as a
 * count followed by alternating key and value strings. The reader rebuilds the map in the order
 * the entries were written.
 */
package com.ralrilix.tv.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Holds a resolved stream URL.
 * @param streamType HLS (.m3u8) or DASH (.mpd)
 * @param clearKeys ClearKey pairs (key id -> key)
 */
data class StreamUrl(
    val url: String,
    val referer: String? = null,
    val token: String? = null,
    val streamType: StreamType = StreamType.HLS,
    val clearKeys: Map<String, String> = emptyMap()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(referer)
        parcel.writeString(token)
        // The enum is stored by its name rather than its ordinal. StreamType.valueOf throws
        // IllegalArgumentException when reading a name that matches no constant.
        parcel.writeString(streamType.name)
        parcel.writeInt(clearKeys.size)
        // Each entry is written as key id then key. For example, one pair writes 1, the id, then
        // the key.
        clearKeys.forEach { (k, v) -> parcel.writeString(k); parcel.writeString(v) }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StreamUrl> = Creator()
    }

    class Creator : Parcelable.Creator<StreamUrl> {
        override fun createFromParcel(parcel: Parcel): StreamUrl {
            val url = parcel.readString()!!
            val referer = parcel.readString()
            val token = parcel.readString()
            val type = StreamType.valueOf(parcel.readString()!!)
            val keyCount = parcel.readInt()
            // A LinkedHashMap keeps the entries in the order they were written, which follows the
            // source map's iteration order.
            val keys = LinkedHashMap<String, String>(keyCount)
            repeat(keyCount) {
                // The index expression is evaluated before the assigned value, so the key id is
                // read first and the key second.
                keys[parcel.readString()!!] = parcel.readString()!!
            }
            return StreamUrl(url, referer, token, type, keys)
        }
        override fun newArray(size: Int): Array<StreamUrl?> = arrayOfNulls(size)
    }
}
