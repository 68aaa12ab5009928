/*
 * Drives the details screen the way a user reaches it. openDetails loads the home screen, clicks
 * an event's card and starts the activity that the click recorded, then runs the main looper so
 * the details fragment fills in. The first test checks the texts drawn for an event. It also
 * checks that the event's second action starts PlayerActivity with that option's URL, a title
 * joining event, option name and language, and the event's id. The second test checks the message
 * shown for an event with no options.
 */
package com.ralrilix.tv

import android.os.Looper
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.ListRow
import com.ralrilix.tv.model.Channel
import com.ralrilix.tv.ui.detail.ChannelDetailsActivity
import com.ralrilix.tv.ui.detail.ChannelDetailsFragment
import com.ralrilix.tv.util.AgendaTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.HomeScreenDevice.Companion.homeScreen
import standin.HomeScreenDevice.Companion.texts

/**
 * Runs with a 1280 by 720 dp screen, a TV-sized window, for the home and details layouts.
 */
@Config(qualifiers = "w1280dp-h720dp")
class ChannelDetailsTest : StandInSiteTestBase() {

    /**
     * Clicks the event's card on the home screen and starts the activity that the click asks for.
     */
    private fun openDetails(event: String): ChannelDetailsActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        homeScreen(home)
        val fragment = home.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
        // Flattens every ListRow's cards into one list and picks the first Channel whose name
        // matches; a missing event fails here with NoSuchElementException.
        val channel = (0 until fragment.adapter.size()).flatMap { row ->
            (fragment.adapter.get(row) as ListRow).adapter.let { cards -> (0 until cards.size()).map { cards.get(it) } }
        }.first { (it as Channel).name == event }
        fragment.onItemViewClickedListener.onItemClicked(null, channel, null, null)
        // The click only records a start request on the home activity; that intent is taken from
        // its shadow and used to build ChannelDetailsActivity.
        val details = Robolectric.buildActivity(ChannelDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Lets the fragment's posted work run, so its rows and texts exist before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle()
        return details
    }

    @Test
    fun `a card opens the event's details, whose options start the player`() {
        val details = openDetails("Boca Juniors vs River Plate")
        val shown = texts(details.window.decorView)
        listOf(
            "Boca Juniors vs River Plate", "Liga Profesional Argentina",
            "${AgendaTimeFormatter.format("20:30")} · Audio ESP · ENG\nSelecciona una opcion para ver este evento.",
            "ESPN Premium", "HD · ESP", "Paramount+", "FHD · ENG"
        ).forEach { assertTrue(it, it in shown) }

        val fragment = details.supportFragmentManager.findFragmentById(R.id.details_fragment) as ChannelDetailsFragment
        val row = fragment.adapter.get(0) as DetailsOverviewRow
        // Action index 1 is the second option, Paramount+, so the extras below are compared with
        // streamUrls[1] and its ENG language.
        fragment.onItemViewClickedListener.onItemClicked(null, row.actionsAdapter.get(1), null, null)
        val play = shadowOf(details).nextStartedActivity
        val channel = row.item as Channel
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals(channel.streamUrls[1].url, play.getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
        assertEquals("Boca Juniors vs River Plate · Paramount+ · ENG", play.getStringExtra(PlayerActivity.EXTRA_STREAM_TITLE))
        assertEquals(channel.id, play.getStringExtra(PlayerActivity.EXTRA_CHANNEL_ID))
    }

    @Test
    fun `an event without options says so`() {
        val shown = texts(openDetails("Real Madrid vs Bayern Munich").window.decorView)
        assertTrue("Todavia no hay opciones de visualizacion para este evento." in shown)
    }
}
