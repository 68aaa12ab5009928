/*
 * Builds a Leanback browse screen that fetches an agenda of channels, puts them in one row per
 * category, and sets the window background to art for the selected category. Loads start in
 * onViewCreated and again in onResume once REFRESH_INTERVAL_MS has passed since the last
 * successful load. loadChannels resolves the active domain, calls the repository, then hands off
 * to displayChannels or showError. isLoadingAgenda keeps loads from overlapping. showLoading,
 * displayChannels and showError all clear and refill the single rowsAdapter, so the last one to
 * run decides what is on screen. Clicking a Channel opens the details activity with that channel
 * as an extra.
 */
package com.ralrilix.tv

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.lifecycle.lifecycleScope
import com.ralrilix.tv.model.Channel
import com.ralrilix.tv.repository.StreamRepository
import com.ralrilix.tv.ui.detail.ChannelDetailsActivity
import com.ralrilix.tv.util.LeagueArt
import com.ralrilix.tv.util.NetworkStack
import com.ralrilix.tv.util.SiteConfig
import kotlinx.coroutines.launch
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Home screen: channels grouped by league, with a dynamic background poster for the
 * currently-selected game.
 */
class MainFragment : BrowseSupportFragment() {

    /**
     * One repository per fragment instance, reused by every load.
     */
    private val repository = StreamRepository()
    /**
     * Assigned in setupBackgroundManager, which onViewCreated runs, so the selection listener and
     * displayChannels must only touch it once a view exists.
     */
    private lateinit var backgroundManager: BackgroundManager
    /**
     * The one rows adapter shared by the loading, result and error states; each state clears it
     * before adding its rows.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    private var defaultBackground: Drawable? = null
    /**
     * True from the start of a load until its success or failure branch, or until onDestroyView;
     * while true, loadChannels returns at once.
     */
    private var isLoadingAgenda = false
    /**
     * Set only on success, so a failed load leaves it unchanged and the next onResume past the
     * interval retries.
     */
    private var lastLoadAt: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUI()
        setupListeners()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBackgroundManager()
        // force skips the interval check; the busy flag still applies.
        loadChannels(force = true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The load is cancelled with the view before it can reset the flag, so the next view's
        // load would never start.
        isLoadingAgenda = false
    }

    override fun onResume() {
        super.onResume()
        // On the first resume lastLoadAt is still 0, so the difference is far above 300000 ms and
        // a forced load is requested; if onViewCreated's load already set the flag, this call
        // returns at once.
        if (System.currentTimeMillis() - lastLoadAt >= REFRESH_INTERVAL_MS) {
            loadChannels(force = true)
        }
    }

    private fun setupUI() {
        title = getString(R.string.events)
        headersState = BrowseSupportFragment.HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true

        // Both colours come from the app's resources, so requireContext() here needs the fragment
        // to be attached, which is true in onCreate.
        brandColor = ContextCompat.getColor(requireContext(), R.color.primary)
        searchAffordanceColor = ContextCompat.getColor(requireContext(), R.color.primary_dark)
    }

    private fun setupBackgroundManager() {
        backgroundManager = BackgroundManager.getInstance(requireActivity())
        // A view made again (after a trip to the back stack) finds the instance still attached.
        if (!backgroundManager.isAttached) backgroundManager.attach(requireActivity().window)

        defaultBackground = ContextCompat.getDrawable(requireContext(), R.drawable.bg_agenda_default)
        // Stores the default so the listener and displayChannels can fall back to it when no
        // league art loads.
        backgroundManager.drawable = defaultBackground
    }

    private fun setupListeners() {
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is Channel) {
                Log.d(TAG, "Event clicked: ${item.name}")
                // Only Channel items react; the placeholder items in the loading and error rows
                // are plain objects and are ignored.
                openDetailsActivity(item)
            }
        }

        onItemViewSelectedListener = OnItemViewSelectedListener { _, item, _, _ ->
            if (item is Channel) {
                Log.d(TAG, "Event selected: ${item.name}")

                // Dynamic background by league
                val backgroundRes = LeagueArt.backgroundResId(item.category)
                val background = ContextCompat.getDrawable(requireContext(), backgroundRes)
                // A null drawable from getDrawable falls back to the default rather than clearing
                // the background.
                backgroundManager.drawable = background ?: defaultBackground
            } else {
                // Selecting a placeholder row or nothing puts the default art back.
                backgroundManager.drawable = defaultBackground
            }
        }
    }

    private fun loadChannels(force: Boolean = false) {
        // The flag is set inside the coroutine; lifecycleScope uses the main-immediate dispatcher,
        // so when called on the main thread it is already true before launch returns.
        if (isLoadingAgenda) return
        // Only non-forced calls are subject to the 5-minute throttle.
        if (!force && System.currentTimeMillis() - lastLoadAt < REFRESH_INTERVAL_MS) return

        // Tied to the view's lifecycle, so destroying the view cancels the load, which is why
        // onDestroyView resets the flag.
        viewLifecycleOwner.lifecycleScope.launch {
            isLoadingAgenda = true
            showLoading()

            // Re-resolve the active mirror before fetching the agenda.
            SiteConfig.resolveActiveDomain(NetworkStack.httpClient)

            // Returns a Result; both outcomes are handled by fold below, so exceptions from the
            // fetch surface as onFailure rather than crashing the coroutine.
            val result = repository.getChannels()

            result.fold(
                onSuccess = { channels ->
                    lastLoadAt = System.currentTimeMillis()
                    Log.d(TAG, "Loaded ${channels.size} events from ${SiteConfig.activeBaseUrl}")
                    displayChannels(channels)
                    isLoadingAgenda = false
                },
                onFailure = { error ->
                    Log.e(TAG, "Error loading agenda from ${SiteConfig.activeBaseUrl}", error)

                    val message = when (error) {
                        is UnknownHostException -> getString(R.string.error_server_unreachable)
                        is SocketTimeoutException -> getString(R.string.error_server_unreachable)
                        else -> {
                            // For example, a message "HTTP 503" becomes "Error del servidor: HTTP
                            // 503"; other messages are shown as they are, and a null message falls
                            // back to the generic string.
                            if (error.message?.contains("HTTP") == true) {
                                "Error del servidor: ${error.message}"
                            } else {
                                error.message ?: getString(R.string.error_loading)
                            }
                        }
                    }

                    showError(message)
                    isLoadingAgenda = false
                }
            )
        }
    }

    private fun showLoading() {
        rowsAdapter.clear()

        // The presenter ignores its item and always shows the same fixed text, so the row needs
        // just one item.
        val loadingPresenter = object : Presenter() {
            override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
                val view = TextView(parent.context).apply {
                    text = getString(R.string.loading_events)
                    textSize = 24f
                    setTextColor(android.graphics.Color.WHITE)
                    gravity = android.view.Gravity.CENTER
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                return ViewHolder(view)
            }

            override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {}
            override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
        }

        val loadingAdapter = ArrayObjectAdapter(loadingPresenter)
        // A dummy item so the row has exactly one card to render.
        loadingAdapter.add(Any())

        val loadingHeader = HeaderItem(0, "Cargando")
        rowsAdapter.add(ListRow(loadingHeader, loadingAdapter))

        // Setting the adapter again is harmless when it is already rowsAdapter and installs it on
        // first use.
        adapter = rowsAdapter
    }

    private fun displayChannels(channels: List<Channel>) {
        rowsAdapter.clear()

        // An empty list is shown as an error row rather than as a screen with no rows.
        if (channels.isEmpty()) {
            showError(getString(R.string.no_events))
            return
        }

        // groupBy keeps categories in the order they first appear and channels in list order
        // within each, so row order follows the repository's order.
        val channelsByCategory = channels.groupBy { it.category }

        // Header ids count up from 0, one per category row.
        var headerIndex = 0L
        channelsByCategory.forEach { (category, categoryChannels) ->
            val presenter = ChannelCardPresenter(requireContext(),
                GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT)
            val listRowAdapter = ArrayObjectAdapter(presenter)

            categoryChannels.forEach { channel ->
                listRowAdapter.add(channel)
            }

            val header = HeaderItem(headerIndex++, category)
            rowsAdapter.add(ListRow(header, listRowAdapter))
        }

        adapter = rowsAdapter
        // Selects the first row; because of groupBy's ordering, the first channel of the list is
        // the first card in that row, which is why its category picks the initial background
        // below.
        selectedPosition = 0

        // Posterize the background for the initially-selected game.
        val firstChannel = channels.firstOrNull()
        val backgroundRes = LeagueArt.backgroundResId(firstChannel?.category)
        val background = ContextCompat.getDrawable(requireContext(), backgroundRes)
        backgroundManager.drawable = background ?: defaultBackground
    }

    private fun showError(message: String) {
        rowsAdapter.clear()

        val errorPresenter = object : Presenter() {
            override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
                val view = TextView(parent.context).apply {
                    // The message is captured by this presenter, so each call to showError builds
                    // a new presenter for its own text.
                    this.text = message
                    textSize = 20f
                    setTextColor(android.graphics.Color.RED)
                    gravity = android.view.Gravity.CENTER
                    setPadding(32, 32, 32, 32)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                return ViewHolder(view)
            }

            override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {}
            override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
        }

        val errorAdapter = ArrayObjectAdapter(errorPresenter)
        errorAdapter.add(Any())

        val header = HeaderItem(0, "Error")
        rowsAdapter.add(ListRow(header, errorAdapter))

        adapter = rowsAdapter
    }

    private fun openDetailsActivity(channel: Channel) {
        val intent = Intent(requireContext(), ChannelDetailsActivity::class.java)
        intent.putExtra("channel", channel)
        startActivity(intent)
    }

    // Let system handle BACK button normally
    fun onBackPressed(): Boolean {
        // Return false to let the system handle the back button
        return false
    }

    companion object {
        private const val TAG = "MainFragment"
        // ListRow item dimensions.
        private const val GRID_ITEM_WIDTH = 300
        private const val GRID_ITEM_HEIGHT = 200
        // Minimum time between agenda reloads.
        private const val REFRESH_INTERVAL_MS = 5 * 60 * 1000L
    }
}
