/*
 * Checks the home screen against the agenda that StandInSite serves. It covers rows per league in
 * order of first appearance, card texts, the league background, keeping the agenda on a quick
 * resume, a load cut off by detach and attach, the three error rows, and the switch to the next
 * mirror when a host is down. homeScreen waits until the first row's header is no longer Cargando,
 * so each assertion sees a finished load.
 */
package com.ralrilix.tv

import androidx.leanback.app.BackgroundManager
import androidx.leanback.widget.ListRow
import com.ralrilix.tv.util.AgendaTimeFormatter
import com.ralrilix.tv.util.SiteConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.HomeScreenDevice.Companion.homeScreen
import standin.StandInSite

class HomeScreenTest : StandInSiteTestBase() {

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun `launcher shows the agenda, one row per league in order of first appearance`() {
        val activity = launch()
        val screen = homeScreen(activity)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) is MainFragment)
        // Four agenda events give three rows, because both Liga Profesional events share the first
        // row.
        assertEquals(listOf("Liga Profesional Argentina", "Copa Libertadores", "UEFA Champions League"), screen.map { it.first })
        // Card texts are the presenter's TextViews joined with |: name, time on the device clock,
        // providers, then the language summary for Boca but an option count for Racing.
        assertEquals(
            listOf(
                "Boca Juniors vs River Plate | ${AgendaTimeFormatter.format("20:30")} | ESPN Premium · Paramount+ | ESP · ENG",
                "Racing Club vs Independiente | ${AgendaTimeFormatter.format("23:15")} | Canal Alternativo | 1 opciones"
            ),
            screen[0].second
        )
        // An event with no options shows a provider placeholder and Sin links in place of
        // languages.
        assertEquals(listOf("Real Madrid vs Bayern Munich | ${AgendaTimeFormatter.format("21:00")} | Sin opciones por ahora | Sin links"), screen[2].second)
    }

    @Test
    fun `the background follows the selected league, and resuming within 5 minutes keeps the agenda`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        homeScreen(controller.get())
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
        fun background() = shadowOf(BackgroundManager.getInstance(controller.get()).drawable).createdFromResId
        assertEquals(R.drawable.bg_league_liga_profesional, background())
        val libertadores = fragment.adapter.get(1) as ListRow
        fragment.onItemViewSelectedListener.onItemSelected(null, libertadores.adapter.get(0), null, libertadores)
        assertEquals(R.drawable.bg_league_libertadores, background())

        // The agenda now fails with 500, so a reload on resume would turn the rows into the error
        // row; three rows show the earlier agenda was kept.
        restart(StandInSite(agendaStatus = 500))
        controller.pause().resume()
        assertEquals(3, homeScreen(controller.get()).size)
    }

    @Test
    fun `the agenda loads when the view is destroyed and made again during a load`() {
        val activity = launch()
        homeScreen(activity)
        val fragments = activity.supportFragmentManager
        val fragment = fragments.findFragmentById(R.id.main_browse_fragment)!!
        // The second view starts a load that the second detach cuts off.
        repeat(2) {
            // commitNow applies each detach and attach at once, so the view is destroyed and
            // rebuilt without the looper running in between.
            fragments.beginTransaction().detach(fragment).commitNow()
            fragments.beginTransaction().attach(fragment).commitNow()
        }
        assertEquals(3, homeScreen(activity).size)
    }

    @Test
    fun `agenda errors show as an error row`() {
        restart(StandInSite(agendaStatus = 500))
        // A 500 reply reaches the row as the repository's "HTTP 500 en <url>" message behind a
        // server-error prefix.
        assertEquals(listOf("Error" to listOf("Error del servidor: HTTP 500 en https://site-one.example/agenda/")), homeScreen(launch()))

        // An empty temp file as the agenda holds no li.event, so the result is an empty list,
        // shown as a no-events row rather than an error.
        restart(StandInSite(agendaFile = File.createTempFile("agenda", ".txt")))
        assertEquals(listOf("Error" to listOf("No hay eventos disponibles por ahora")), homeScreen(launch()))

        // With both mirrors down there is no HTTP reply at all, which gives the connection
        // message.
        restart(StandInSite(downHosts = setOf("site-one.example", "site-two.example")))
        assertEquals(listOf("Error" to listOf("No se pudo conectar con el servidor")), homeScreen(launch()))
    }

    @Test
    fun `a mirror that does not answer gives way to the next one, remembered across starts`() {
        restart(StandInSite(downHosts = setOf("site-one.example")))
        assertEquals(3, homeScreen(launch()).size)
        // The first mirror's failure moved activeBaseUrl to the second one.
        assertEquals("https://site-two.example", SiteConfig.activeBaseUrl)

        SiteConfig.activeBaseUrl = "https://site-one.example"
        // initialize reads the remembered mirror back and overwrites the value set just above.
        SiteConfig.initialize(RuntimeEnvironment.getApplication())
        assertEquals("https://site-two.example", SiteConfig.activeBaseUrl)
    }
}
