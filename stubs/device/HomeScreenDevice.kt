/*
 * The device's stand-in: starts the stand-in site (StandInSite, set by the standin.* system
 * properties), starts the app's launcher activity under Robolectric as a TV would, and prints what
 * the home screen shows, row by row and card by card. It does nothing else; README says how to run it.
 */
package standin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ListRow
import com.ralrilix.tv.MainActivity
import com.ralrilix.tv.MainFragment
import com.ralrilix.tv.R
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenDevice {

    @Test
    fun showHomeScreen() {
        val site = StandInSite.fromSystemProperties().start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            homeScreen(activity).forEach { (header, cards) ->
                println("[$header]")
                cards.forEach { println("    $it") }
            }
        } finally {
            site.stop()
        }
    }

    companion object {
        /**
         * Runs the main looper until condition holds, for at most 30 s. The looper's clock moves on
         * 20 ms each turn, so that the player's timed work runs.
         */
        fun idleUntil(condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!condition() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
        }

        /**
         * Once the loading row is gone: each row's header with the texts of its cards, as their
         * presenters draw them.
         */
        fun homeScreen(activity: FragmentActivity): List<Pair<String, List<String>>> {
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
            fun rows() = fragment.adapter?.let { adapter -> (0 until adapter.size()).map { adapter.get(it) as ListRow } }.orEmpty()
            idleUntil { rows().firstOrNull()?.headerItem?.name.let { it != null && it != "Cargando" } }
            val parent = FrameLayout(activity)
            return rows().map { row ->
                row.headerItem.name to (0 until row.adapter.size()).map { index ->
                    val item = row.adapter.get(index)
                    val presenter = row.adapter.getPresenter(item)
                    val holder = presenter.onCreateViewHolder(parent)
                    presenter.onBindViewHolder(holder, item)
                    texts(holder.view).joinToString(" | ")
                }
            }
        }

        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
