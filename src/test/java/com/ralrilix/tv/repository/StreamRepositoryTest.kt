/*
 * Checks extractStreamUrl twice. The first call uses an eventos URL whose embed parameter is the
 * URL-safe, unpadded Base64 of the player page. The second fetches that player page alone, which
 * the site answers with 403.
 */
package com.ralrilix.tv.repository

import com.ralrilix.tv.StandInSiteTestBase
import com.ralrilix.tv.model.StreamUrl
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class StreamRepositoryTest : StandInSiteTestBase() {

    @Test
    fun `extraction follows an embed link with referers, and fails on a refused page`() {
        val player = "https://cdn.site-one.example/player/hls"
        // Encoding here, rather than a fixed string, keeps the embed value tied to the player URL
        // above.
        val embed = Base64.getUrlEncoder().withoutPadding().encodeToString(player.toByteArray())
        assertEquals(
            StreamUrl("https://cdn.site-one.example/media/clip.m3u8", referer = player),
            runBlocking { StreamRepository().extractStreamUrl("https://site-two.example/eventos/?embed=$embed") }.getOrThrow()
        )
        // Fetched directly, the player page lacks its eventos referer.
        assertEquals(
            "HTTP 403 en $player",
            runBlocking { StreamRepository().extractStreamUrl(player) }.exceptionOrNull()?.message
        )
    }
}
