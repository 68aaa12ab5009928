/*
 * Writes a Channel and a StreamUrl to a Parcel and reads them back through their CREATORs,
 * expecting equal values, with nulls, an option list and a ClearKey map included.
 */
package com.ralrilix.tv.model

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelTest {

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinding to position 0 is needed, or createFromParcel would start reading past the
        // written data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun `an event and a stream survive a parcel`() {
        // The second option leaves its optional fields unset, so their defaults must survive the
        // round trip too.
        val channel = Channel(
            "id", "A vs B", null, "Liga", null, "20:30",
            listOf(StreamOption("ESPN", "https://s/1", "HD", null, "ESP"), StreamOption("Fox", "https://s/2"))
        )
        assertEquals(channel, roundTrip(channel, Channel.CREATOR))
        val stream = StreamUrl("https://c/x.mpd", "https://c/p", null, StreamType.DASH, mapOf("k1" to "v1", "k2" to "v2"))
        assertEquals(stream, roundTrip(stream, StreamUrl.CREATOR))
    }
}
