/*
 * Unit-checks the agenda helpers: AgendaTimeFormatter moving times from UTC+1 to the default zone,
 * LeagueArt picking logos and backgrounds by league name, StreamOptionMetadata summaries and
 * language inference, and SiteConfig.isEventosUrl. The time test changes the default time zone,
 * and restoreZone puts it back after each test.
 */
package com.ralrilix.tv.util

import com.ralrilix.tv.R
import com.ralrilix.tv.model.StreamOption
import java.util.Base64
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgendaRulesTest {
    /**
     * Saved at construction, before any test changes it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun `agenda times move from UTC+1 to the device's clock, 12-hour in the Americas`() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // 00:30 at UTC+1 is 23:30 UTC on the day before; text that is not a time, such as Hoy,
        // passes unchanged.
        assertEquals("23:30", AgendaTimeFormatter.format("00:30"))
        assertEquals("Hoy", AgendaTimeFormatter.format("Hoy"))
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"))
        // Bogota is UTC-5, six hours behind UTC+1: 20:30 becomes 14:30, written 2:30pm, and 06:15
        // becomes 00:15, written 12:15am.
        assertEquals("2:30pm", AgendaTimeFormatter.format("20:30"))
        assertEquals("12:15am", AgendaTimeFormatter.format("06:15"))
    }

    @Test
    fun `league art matches accents and order, with a default`() {
        assertEquals(R.drawable.league_brasileirao, LeagueArt.logoResId("Brasileirão Série A"))
        assertEquals(R.drawable.bg_league_concacaf, LeagueArt.backgroundResId("CONCACAF Champions Cup"))
        assertEquals(R.drawable.league_uefa_champions, LeagueArt.logoResId("UEFA Champions League"))
        assertEquals(R.drawable.ic_channel_default, LeagueArt.logoResId(null))
        // A league with no matching art falls back to the default background, as a null league
        // does for the logo.
        assertEquals(R.drawable.bg_agenda_default, LeagueArt.backgroundResId("Serie A"))
    }

    @Test
    fun `option summaries and languages`() {
        val options = listOf("ESPN (HD) | OP2", "ESPN", "Fox Sports", "TNT").map { StreamOption(it, "https://a.example/$it") }
        // Both ESPN names count as one provider once the bracket and | suffix are removed; two
        // names are shown and the one left over is counted as +1.
        assertEquals("ESPN · Fox Sports · +1", StreamOptionMetadata.providerSummary(options))
        // A name that is empty once cleaned gives an option count instead.
        assertEquals("1 opciones", StreamOptionMetadata.providerSummary(listOf(StreamOption("(HD)", "u"))))
        assertEquals("Sin opciones por ahora", StreamOptionMetadata.providerSummary(emptyList()))
        assertEquals(
            "ESP · ENG · POR · ITA",
            StreamOptionMetadata.languageSummary(listOf("ITA", "POR", "ENG", "ESP", "ENG").map { StreamOption("n", "u", language = it) })
        )

        val embedded = Base64.getEncoder().encodeToString("https://cdn.example/tudn".toByteArray()).trimEnd('=')
        // The r value is unpadded Base64, and the embedded URL is read only on eventos paths, so
        // the same value under another path gives null.
        assertEquals("ESP", StreamOptionMetadata.inferLanguage("Opcion 1", "https://s.example/eventos/?r=$embedded"))
        assertEquals(null, StreamOptionMetadata.inferLanguage("Opcion 1", "https://s.example/otros/?r=$embedded"))
        // With a plain URL, the option text alone decides the language.
        assertEquals("ENG", StreamOptionMetadata.inferLanguage("esvideofy max1", "https://s.example/"))
    }

    @Test
    fun `eventos links need the path and an r or embed parameter`() {
        // An empty r still counts: only the path and the parameter name matter.
        assertTrue(SiteConfig.isEventosUrl("https://s.example/eventos/?r="))
        assertTrue(SiteConfig.isEventosUrl("https://s.example/eventos.html?embed=x"))
        assertFalse(SiteConfig.isEventosUrl("https://s.example/eventos/?x=1"))
        assertFalse(SiteConfig.isEventosUrl("no es una url"))
    }
}
