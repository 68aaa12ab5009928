package com.ralrilix.tv.repository

import android.util.Log
import com.ralrilix.tv.model.Channel
import com.ralrilix.tv.model.StreamOption
import com.ralrilix.tv.model.StreamType
import com.ralrilix.tv.model.StreamUrl
import com.ralrilix.tv.util.AgendaTimeFormatter
import com.ralrilix.tv.util.NetworkStack
import com.ralrilix.tv.util.SiteConfig
import com.ralrilix.tv.util.StreamOptionMetadata
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.jsoup.Jsoup

/**
 * Reads the agenda of the active mirror and resolves an option's page to its stream.
 */
class StreamRepository {

    /**
     * Each `li.event` of the agenda (data-league, data-time, a `.title`, an optional `.summary`)
     * becomes a Channel with one StreamOption per `a.option` (its text, href and data-quality).
     */
    suspend fun getChannels(): Result<List<Channel>> = withContext(Dispatchers.IO) {
        runCatching {
            val agendaUrl = SiteConfig.agendaUrl
            Jsoup.parse(fetch(agendaUrl, referer = null), agendaUrl).select("li.event").map { event ->
                val league = event.attr("data-league")
                val name = event.selectFirst(".title")?.text().orEmpty()
                val rawTime = event.attr("data-time")
                Channel(
                    // Built from what the page shows, so the same event keeps its id across loads.
                    id = UUID.nameUUIDFromBytes("$league|$name|$rawTime".toByteArray()).toString(),
                    name = name,
                    category = league,
                    summary = event.selectFirst(".summary")?.text(),
                    startTime = AgendaTimeFormatter.format(rawTime),
                    streamUrls = event.select("a.option").map { link ->
                        val url = link.absUrl("href")
                        StreamOption(
                            name = link.text(),
                            url = url,
                            quality = link.attr("data-quality"),
                            language = StreamOptionMetadata.inferLanguage(link.text(), url)
                        )
                    }
                )
            }
        }
    }

    /**
     * An eventos page leads to the player page named by its r or embed parameter, fetched with the
     * eventos page as Referer; any other page is searched itself. The stream's referer is the page
     * that named it.
     */
    suspend fun extractStreamUrl(pageUrl: String): Result<StreamUrl> = withContext(Dispatchers.IO) {
        runCatching {
            val playerUrl = StreamOptionMetadata.decodeEmbeddedUrl(pageUrl)
            val referer = playerUrl ?: pageUrl
            val page = fetch(referer, referer = if (playerUrl != null) pageUrl else SiteConfig.agendaUrl)
            val url = STREAM_URL.find(page)?.value
                ?: throw IOException("la pagina no contiene un stream ($referer)")
            Log.d(TAG, "Stream found in $referer: $url")
            StreamUrl(
                url = url,
                referer = referer,
                streamType = if (url.contains(".mpd", ignoreCase = true)) StreamType.DASH else StreamType.HLS,
                clearKeys = CLEAR_KEY.findAll(page).associate { it.groupValues[1] to it.groupValues[2] }
            )
        }
    }

    /**
     * Blocking; a reply that is not 2xx fails with its HTTP code.
     */
    private fun fetch(url: String, referer: String?): String {
        val request = Request.Builder().url(url)
            .apply { referer?.let { header("Referer", it) } }
            .build()
        NetworkStack.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} en $url")
            return response.body?.string().orEmpty()
        }
    }

    companion object {
        private const val TAG = "StreamRepository"
        private val STREAM_URL = Regex("""https?://[^\s"'<>]+?\.(m3u8|mpd)([?#][^\s"'<>]*)?""", RegexOption.IGNORE_CASE)
        // ClearKey pairs as the page lists them: "key id": "key", both 32 hex digits.
        private val CLEAR_KEY = Regex("""["']([0-9a-fA-F]{32})["']\s*:\s*["']([0-9a-fA-F]{32})["']""")
    }
}
