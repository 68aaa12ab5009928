/*
 * Shows a Leanback details screen for one Channel taken from the fragment arguments and plays the
 * stream option the user picks. onCreate reads the channel, builds a single DetailsOverviewRow
 * whose actions are the channel's stream options, and registers a click listener. Each action's id
 * is the option's index in streamUrls, which is how a click maps back to its option. The chosen
 * option's URL, a composed title and the channel id go to PlayerActivity. ActionPresenter draws
 * each action as a two-line button that scales on focus, and ChannelDetailsPresenterSelector
 * renders the description above the buttons.
 */
package com.ralrilix.tv.ui.detail

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.ralrilix.tv.PlayerActivity
import com.ralrilix.tv.R
import com.ralrilix.tv.model.Channel
import com.ralrilix.tv.model.StreamOption
import com.ralrilix.tv.util.StreamOptionMetadata

class ChannelDetailsFragment : DetailsSupportFragment() {

    /**
     * Set in onCreate; if the argument is missing, it stays unset and no rows are built.
     */
    private lateinit var channel: Channel
    /**
     * Created with the fragment, before onCreate, and assigned as the adapter in setupDetailsRow.
     */
    private val rowsAdapter = ArrayObjectAdapter(ChannelDetailsPresenterSelector())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a channel, the host activity is finished and onCreate returns before any rows or
        // listeners are set up.
        channel = arguments?.getParcelable<Channel>("channel") ?: run {
            activity?.finish()
            return
        }
        setupDetailsRow()
        setupListeners()
    }

    private fun setupDetailsRow() {
        val actionAdapter = ArrayObjectAdapter(ActionPresenter())
        // The action id is the option's index, so the third option gets id 2; the click listener
        // relies on streamUrls keeping this order.
        channel.streamUrls.forEachIndexed { index, streamOption ->
            actionAdapter.add(
                Action(
                    index.toLong(),
                    streamOption.name,
                    buildOptionMeta(streamOption),
                ),
            )
        }

        val detailsRow = DetailsOverviewRow(channel).apply {
            actionsAdapter = actionAdapter
        }
        // Clearing first keeps exactly one details row if this runs again.
        rowsAdapter.clear()
        rowsAdapter.add(detailsRow)
        adapter = rowsAdapter
    }

    private fun setupListeners() {
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            val action = item as? Action ?: return@OnItemViewClickedListener
            // Clicks on anything other than an Action are dropped above, and getOrNull drops ids
            // that match no option.
            val streamOption = channel.streamUrls.getOrNull(action.id.toInt()) ?: return@OnItemViewClickedListener
            playStream(streamOption)
        }
    }

    private fun playStream(streamOption: StreamOption) {
        // requireContext throws if the fragment is detached when the click arrives.
        val intent = PlayerActivity.createIntent(
            context = requireContext(),
            streamUrl = streamOption.url,
            title = buildPlayerTitle(streamOption),
            channelId = channel.id,
        )
        startActivity(intent)
    }

    private fun buildPlayerTitle(streamOption: StreamOption): String {
        // Null parts are skipped but blank ones are kept. For example, name "Canal 5", option
        // "Opcion 1" and a null language give "Canal 5 · Opcion 1".
        return listOfNotNull(channel.name, streamOption.name, streamOption.language)
            .joinToString(" · ")
    }

    private fun buildBodyText(channel: Channel): String {
        if (channel.streamUrls.isEmpty()) {
            return "Todavia no hay opciones de visualizacion para este evento."
        }

        val languageSummary = StreamOptionMetadata.languageSummary(channel.streamUrls)
        val audioSummary = languageSummary?.let { "Audio $it" }
        val detailsLine = listOfNotNull(
            channel.category,
            channel.startTime,
            audioSummary
        ).joinToString(" · ").ifBlank { channel.summary ?: "" }
        return if (detailsLine.isBlank()) {
            "Selecciona una opcion para ver este evento."
        } else {
            "$detailsLine\nSelecciona una opcion para ver este evento."
        }
    }

    private fun buildOptionMeta(streamOption: StreamOption): String {
        // Blank quality and null language are dropped. "HD" and "ES" give "HD · ES", while "" and
        // null give "", which hides the second line in onBindViewHolder.
        return listOfNotNull(
            streamOption.quality.takeIf { it.isNotBlank() },
            streamOption.language,
        ).joinToString(" · ")
    }

    /**
     * Builds each action button in code. The two TextViews carry the framework ids text1 and text2
     * so that binding and focus handling can find them.
     */
    private class ActionPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val context = parent.context
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // Focusable so that D-pad navigation can land on the button and fire the focus
                // listener.
                isFocusable = true
                isFocusableInTouchMode = true
                // This width and the padding below are in pixels.
                minimumWidth = 320
                setPadding(36, 10, 36, 12)
                background = ContextCompat.getDrawable(
                    context,
                    R.drawable.action_option_background,
                )
                elevation = 6f
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
            val primaryText = TextView(context).apply {
                textSize = 15f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setIncludeFontPadding(false)
                maxLines = 1
                id = android.R.id.text1
            }
            val secondaryText = TextView(context).apply {
                textSize = 10f
                setTextColor(Color.GRAY)
                gravity = Gravity.CENTER
                setIncludeFontPadding(false)
                maxLines = 1
                id = android.R.id.text2
            }
            content.addView(
                primaryText,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
            content.addView(
                secondaryText,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = 2
                },
            )
            // Applies the unfocused look up front, so a new view starts at normal scale with gray
            // secondary text.
            updateFocusState(content, false)
            content.setOnFocusChangeListener { view, hasFocus ->
                updateFocusState(view, hasFocus)
            }
            return ViewHolder(content)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val action = item as Action
            val content = viewHolder.view
            val primaryText = content.findViewById<TextView>(android.R.id.text1)
            val secondaryText = content.findViewById<TextView>(android.R.id.text2)
            primaryText.text = action.label1
            secondaryText.text = action.label2
            // GONE removes the empty second line from layout, so the label centers on its own.
            secondaryText.visibility = if (action.label2.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        /**
         * Nothing to undo here, because the focus listener is set once at creation and not per
         * item.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit

        private fun updateFocusState(view: View, hasFocus: Boolean) {
            val primaryText = view.findViewById<TextView>(android.R.id.text1)
            val secondaryText = view.findViewById<TextView>(android.R.id.text2)
            // On focus the button scales up to 1.08 over 120 ms, and it returns to 1 when focus
            // leaves. The secondary text is white while focused and gray otherwise; the primary
            // text stays white.
            view.animate()
                .scaleX(if (hasFocus) 1.08f else 1f)
                .scaleY(if (hasFocus) 1.08f else 1f)
                .setDuration(120L)
                .start()
            primaryText.setTextColor(Color.WHITE)
            secondaryText.setTextColor(if (hasFocus) Color.WHITE else Color.GRAY)
        }
    }

    private class ChannelDetailsPresenterSelector : PresenterSelector() {
        /**
         * Fills the description area with the channel name as title, the category as subtitle, and
         * the body from the buildBodyText below.
         */
        private val detailsRowPresenter = FullWidthDetailsOverviewRowPresenter(object : AbstractDetailsDescriptionPresenter() {
            override fun onBindDescription(viewHolder: ViewHolder, item: Any) {
                val channel = item as Channel
                viewHolder.title.text = channel.name
                viewHolder.subtitle.text = channel.category
                viewHolder.body.text = buildBodyText(channel)
            }

            // Empty streamUrls gives the no-options message. Otherwise the start time and "Audio"
            // plus the language summary, each kept only if present and not blank, form a first
            // line above the prompt. A start of "21:00" with no summary gives "21:00" then the
            // prompt, and neither gives the prompt alone.
            private fun buildBodyText(channel: Channel): String {
                if (channel.streamUrls.isEmpty()) {
                    return "Todavia no hay opciones de visualizacion para este evento."
                }

                val languageSummary = StreamOptionMetadata.languageSummary(channel.streamUrls)
                val audioSummary = languageSummary?.let { "Audio $it" }
                val detailsLine = listOfNotNull(channel.startTime, audioSummary)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                return if (detailsLine.isBlank()) {
                    "Selecciona una opcion para ver este evento."
                } else {
                    "$detailsLine\nSelecciona una opcion para ver este evento."
                }
            }
        })
        private val rowPresenter = ListRowPresenter()

        /**
         * Only DetailsOverviewRow and ListRow are supported; any other row type put in rowsAdapter
         * throws.
         */
        override fun getPresenter(item: Any): Presenter = when (item) {
            is DetailsOverviewRow -> detailsRowPresenter
            is ListRow -> rowPresenter
            else -> throw IllegalArgumentException("Unsupported row type: ${item.javaClass}")
        }

        /**
         * Lists both presenters that getPresenter can return.
         */
        override fun getPresenters(): Array<Presenter> = arrayOf(detailsRowPresenter, rowPresenter)
    }
}
