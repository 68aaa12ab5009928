/*
 * Plays options end to end against the StandInSite pages. option() reads an event's option URL
 * through StreamRepository, and play() builds PlayerActivity from createIntent with an optional
 * referer. assertPlays waits for info or error text, then expects no error, a READY player and a
 * four-second clip at its start. Other tests cover a new intent replacing an extraction still
 * under way, the error panel with retry and close, the messages for a blank URL and for player
 * errors, and the remote keys with the auto-hiding controls.
 */
package com.ralrilix.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ralrilix.tv.repository.StreamRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.HomeScreenDevice.Companion.idleUntil

class PlayerActivityTest : StandInSiteTestBase() {

    /**
     * Fetches the agenda afresh on each call and throws if the event is missing or has no option
     * at index.
     */
    private fun option(event: String, index: Int) =
        runBlocking { StreamRepository().getChannels() }.getOrThrow().first { it.name == event }.streamUrls[index].url

    private fun play(url: String, referer: String? = null): PlayerActivity {
        val intent = PlayerActivity.createIntent(RuntimeEnvironment.getApplication(), url, "Evento", referer)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PlayerActivity.player() = findViewById<PlayerView>(R.id.player_view).player!!

    /**
     * Either text turning non-empty ends the wait, so callers must check which one appeared.
     */
    private fun PlayerActivity.waitForInfoOrError() =
        idleUntil { text(R.id.info_text).isNotEmpty() || text(R.id.error_message).isNotEmpty() }

    private fun assertPlays(activity: PlayerActivity) {
        activity.waitForInfoOrError()
        assertEquals("", activity.text(R.id.error_message))
        assertEquals(Player.STATE_READY, activity.player().playbackState)
        // The info text reads position / duration: the clip lasts four seconds and has not moved
        // from its start.
        assertEquals("00:00 / 00:04", activity.text(R.id.info_text))
    }

    @Test
    fun `an HLS option is resolved through its eventos page and plays`() = assertPlays(play(option("Boca Juniors vs River Plate", 0)))

    @Test
    fun `a DASH option with ClearKey pairs plays`() = assertPlays(play(option("Boca Juniors vs River Plate", 1)))

    @Test
    fun `a direct m3u8 plays without extraction, and a refused stream shows a playback error`() {
        // A direct .m3u8 URL with the player page as referer plays with no page extraction.
        assertPlays(play("https://cdn.site-one.example/media/clip.m3u8", "https://cdn.site-one.example/player/hls"))

        // The same stream without a referer is refused, and the player reports it as an HTTP
        // error.
        val refused = play("https://cdn.site-one.example/media/clip.m3u8")
        refused.waitForInfoOrError()
        assertTrue(refused.text(R.id.error_message).startsWith("Error HTTP: "))
    }

    @Test
    fun `a new intent wins over a page extraction still under way`() {
        val app = RuntimeEnvironment.getApplication()
        // create() runs no queued work, so the extraction's answer waits in the queue.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.createIntent(app, option("Racing Club vs Independiente", 0), "Evento")).create()
        // Spins until the background extraction posts its answer to the main looper, for at most
        // 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The new intent names a direct stream, and the queued extraction result must not replace
        // it.
        controller.newIntent(PlayerActivity.createIntent(app, "https://cdn.site-one.example/media/clip.m3u8", "Evento", "https://cdn.site-one.example/player/hls")).start().resume()
        assertPlays(controller.get())
    }

    @Test
    fun `a page without a stream shows the error with retry and close`() {
        val activity = play(option("Racing Club vs Independiente", 0))
        activity.waitForInfoOrError()
        val error = activity.text(R.id.error_message)
        assertTrue(error.startsWith("No se pudo obtener el stream: la pagina no contiene un stream"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_container).visibility)

        // Clearing the text lets the next wait detect the retry's own error rather than the old
        // one.
        activity.findViewById<TextView>(R.id.error_message).text = ""
        activity.findViewById<View>(R.id.retry_button).performClick()
        activity.waitForInfoOrError()
        assertEquals(error, activity.text(R.id.error_message))

        activity.findViewById<View>(R.id.close_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a blank URL is refused, and playback errors map to messages`() {
        // A URL of only whitespace is rejected before any extraction or playback starts.
        val activity = play(" ")
        assertEquals("URL de stream no valida", activity.text(R.id.error_message))

        // onPlayerError is called directly to check how each error code and cause maps to a
        // message.
        activity.onPlayerError(PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        assertEquals("Error de conexion a internet", activity.text(R.id.error_message))
        // A cause mentioning MissingSchemeDataException gives the DRM message even with an
        // unspecified code.
        activity.onPlayerError(PlaybackException("x", IllegalStateException("MissingSchemeDataException"), PlaybackException.ERROR_CODE_UNSPECIFIED))
        assertTrue(activity.text(R.id.error_message).startsWith("Este stream usa un cifrado DRM"))
        // Any other unspecified error shows its own message after a generic prefix.
        activity.onPlayerError(PlaybackException("fallo", null, PlaybackException.ERROR_CODE_UNSPECIFIED))
        assertEquals("Error de reproduccion: fallo", activity.text(R.id.error_message))
    }

    @Test
    fun `remote keys drive the player, and the controls hide after 5 s`() {
        val activity = play("https://cdn.site-one.example/media/clip.m3u8", "https://cdn.site-one.example/player/hls")
        assertPlays(activity)
        val player = activity.player()

        // Center and the media play/pause key each toggle playWhenReady and confirm it with a
        // toast.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null)
        assertEquals(false to "Pausado", player.playWhenReady to ShadowToast.getTextOfLatestToast())
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null)
        assertEquals(true to "Reproduciendo", player.playWhenReady to ShadowToast.getTextOfLatestToast())

        // KEYCODE_A switches the resize mode; from the starting mode one press gives fill.
        activity.onKeyDown(KeyEvent.KEYCODE_A, null)
        val playerView = activity.findViewById<PlayerView>(R.id.player_view)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL to "Llenar pantalla", playerView.resizeMode to ShadowToast.getTextOfLatestToast())

        activity.onKeyDown(KeyEvent.KEYCODE_CAPTIONS, null)
        assertEquals("Subtitulos no disponibles", ShadowToast.getTextOfLatestToast())

        val controls = activity.findViewById<View>(R.id.controls_overlay)
        assertEquals(View.VISIBLE, controls.visibility)
        // Moving the looper clock on 5 s runs the hide timer; any key, such as D-pad up, shows the
        // controls again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.GONE, controls.visibility)
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null)
        assertEquals(View.VISIBLE, controls.visibility)

        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, null)
        assertTrue(activity.isFinishing)
    }
}
