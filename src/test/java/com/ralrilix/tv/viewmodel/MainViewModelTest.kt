/*
 * Checks MainViewModel's LiveData. A new model loads the agenda by itself, filling channels and
 * clearing isLoading, and extractStreamUrl puts the resolved stream in streamUrl. Failures go to
 * error: the agenda keeps the repository's message, while extraction uses a fixed one.
 */
package com.ralrilix.tv.viewmodel

import com.ralrilix.tv.StandInSiteTestBase
import com.ralrilix.tv.model.StreamType
import com.ralrilix.tv.model.StreamUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.HomeScreenDevice.Companion.idleUntil
import standin.StandInSite

class MainViewModelTest : StandInSiteTestBase() {

    @Test
    fun `the agenda and an option's stream fill the LiveData`() {
        val model = MainViewModel()
        idleUntil { model.channels.value != null }
        // Four events, with the loading flag cleared once the list is set.
        assertEquals(4, model.channels.value!!.size)
        assertEquals(false, model.isLoading.value)

        // The first event's second option is the DASH one, so the result carries a ClearKey pair
        // and the player page as referer.
        model.extractStreamUrl(model.channels.value!![0].streamUrls[1].url)
        idleUntil { model.streamUrl.value != null }
        assertEquals(
            StreamUrl(
                url = "https://cdn.site-one.example/media/dash/clip.mpd",
                referer = "https://cdn.site-one.example/player/dash",
                streamType = StreamType.DASH,
                clearKeys = mapOf(StandInSite.CLEAR_KEY_ID to StandInSite.CLEAR_KEY)
            ),
            model.streamUrl.value
        )
    }

    @Test
    fun `failures fill error`() {
        restart(StandInSite(agendaStatus = 503))
        val model = MainViewModel()
        idleUntil { model.error.value != null }
        assertEquals("HTTP 503 en https://site-one.example/agenda/", model.error.value)
        assertEquals(false, model.isLoading.value)

        // Emptying error lets the next wait see the extraction's own failure rather than the
        // agenda's.
        model.clearError()
        // The option page of an event whose player page names no stream.
        model.extractStreamUrl("https://site-one.example/eventos/?r=aHR0cHM6Ly9jZG4uc2l0ZS1vbmUuZXhhbXBsZS9wbGF5ZXIvY2FpZG8")
        idleUntil { model.error.value != null }
        assertEquals("Error al obtener stream", model.error.value)
    }
}
