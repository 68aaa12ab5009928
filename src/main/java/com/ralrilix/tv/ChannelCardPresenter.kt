/*
 * Leanback presenter that turns Channel items into fixed-size, focusable cards for a browse row.
 * onCreateViewHolder inflates the card and wires a focus listener that swaps the background and
 * scales the card through updateFocusState. onBindViewHolder fills the logo, title, time,
 * providers and a language line from the channel's stream list. onUnbindViewHolder clears the logo
 * when the card is released.
 */
package com.ralrilix.tv

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter

import com.ralrilix.tv.model.Channel
import com.ralrilix.tv.util.LeagueArt
import com.ralrilix.tv.util.StreamOptionMetadata

class ChannelCardPresenter(
    private val context: Context,
    private val cardWidth: Int = 300,
    private val cardHeight: Int = 200
) : Presenter() {

    /**
     * Loaded once per presenter and shared by every card it creates; defaultCardImage is the logo
     * fallback used in onBindViewHolder.
     */
    private val defaultCardImage: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_channel_default)
    private val defaultCardBackground: Drawable? = ContextCompat.getDrawable(context, R.drawable.event_card_background)
    private val focusedCardBackground: Drawable? = ContextCompat.getDrawable(context, R.drawable.event_card_background_focused)

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.card_event, parent, false)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        // Width and height are pixels, 300 by 200 unless the caller passes others.
        view.layoutParams = ViewGroup.LayoutParams(cardWidth, cardHeight)
        view.background = defaultCardBackground
        view.clipToOutline = true

        // Applies the unfocused look up front, since the listener only fires on a later focus
        // change.
        updateFocusState(view, false)
        view.setOnFocusChangeListener { focusedView, hasFocus ->
            updateFocusState(focusedView, hasFocus)
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Throws ClassCastException if the adapter hands over anything but a Channel.
        val channel = item as Channel
        val cardView = viewHolder.view
        val imageView = cardView.findViewById<ImageView>(R.id.card_watermark)
        val titleView = cardView.findViewById<TextView>(R.id.card_title)
        val timeView = cardView.findViewById<TextView>(R.id.card_time)
        val languagesView = cardView.findViewById<TextView>(R.id.card_languages)
        val providersView = cardView.findViewById<TextView>(R.id.card_providers)

        // Uses the default image when getDrawable returns null for the category's logo resource.
        val drawable = ContextCompat.getDrawable(context, LeagueArt.logoResId(channel.category)) ?: defaultCardImage
        imageView.setImageDrawable(drawable)
        imageView.imageTintList = ColorStateList.valueOf(Color.WHITE)
        titleView.text = channel.name
        timeView.text = channel.startTime ?: "--:--"
        providersView.text = StreamOptionMetadata.providerSummary(channel.streamUrls)

        val languageSummary = StreamOptionMetadata.languageSummary(channel.streamUrls)
        // Example: a blank language summary with three stream URLs shows "3 opciones"; with no
        // URLs it shows "Sin links".
        languagesView.text = if (!languageSummary.isNullOrBlank()) {
            languageSummary
        } else if (channel.streamUrls.isEmpty()) {
            "Sin links"
        } else {
            "${channel.streamUrls.size} opciones"
        }
        languagesView.visibility = View.VISIBLE
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        viewHolder.view.findViewById<ImageView>(R.id.card_watermark).setImageDrawable(null)
    }

    private fun updateFocusState(view: View, hasFocus: Boolean) {
        view.background = if (hasFocus) focusedCardBackground else defaultCardBackground
        // Focus grows the card to 1.06 times its size over 120 ms; losing focus animates it back
        // to 1.
        view.animate()
            .scaleX(if (hasFocus) 1.06f else 1f)
            .scaleY(if (hasFocus) 1.06f else 1f)
            .setDuration(120L)
            .start()
    }
}
