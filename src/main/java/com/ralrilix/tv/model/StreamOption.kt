/*
 * Represents one stream choice as a Parcelable, written field by field and read back in the same
 * sequence. Channel embeds these records inline in its own parcel, so the field count and order
 * here must stay in step with both methods.
 */
package com.ralrilix.tv.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One of the stream URLs available for a channel.
 */
data class StreamOption(
    val name: String,
    val url: String,
    val quality: String = "",
    val description: String? = null,
    val language: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(url)
        // quality is never null, so the reader asserts it with !!. Only description and language
        // may come back null.
        parcel.writeString(quality)
        parcel.writeString(description)
        parcel.writeString(language)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StreamOption> = Creator()
    }

    class Creator : Parcelable.Creator<StreamOption> {
        override fun createFromParcel(parcel: Parcel): StreamOption {
            // Named arguments are evaluated in the order they appear at the call site, so the
            // reads still match the write sequence.
            return StreamOption(
                name = parcel.readString()!!,
                url = parcel.readString()!!,
                quality = parcel.readString()!!,
                description = parcel.readString(),
                language = parcel.readString()
            )
        }
        override fun newArray(size: Int): Array<StreamOption?> = arrayOfNulls(size)
    }
}
