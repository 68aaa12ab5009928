/*
 * Derives display metadata for stream options: a language tag guessed from keywords, plus short
 * provider and language summaries for a list of options. inferLanguage builds one lowercased,
 * accent-stripped text from the option name, its URL and any base64 payload that decodeEmbeddedUrl
 * pulls from the URL, then tests keywords in a fixed order. providerSummary cleans and
 * deduplicates option names. languageSummary sorts the options' language values with
 * languageOrder, which ranks the same three tags inferLanguage returns.
 */
package com.ralrilix.tv.util

import android.util.Base64
import com.ralrilix.tv.model.StreamOption
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.text.Normalizer
import java.util.Locale

object StreamOptionMetadata {

    /**
     * Odhadne jazyk streamu podle názvu, URL a případně dekódované vložené URL.
     * Když v URL/nazvu není nic návodného, vrátíme `null`
     * a radši nic nelžeme.
     */
    fun inferLanguage(
        optionName: String,
        optionUrl: String,
    ): String? {
        val decodedUrl = decodeEmbeddedUrl(optionUrl).orEmpty()
        val haystack = normalize("$optionName $optionUrl $decodedUrl")

        // Branches are tested top to bottom and the first match wins, so a text containing both
        // "paramount" and "espn" gives "ENG", and one containing "esvideofy" and "max1" also gives
        // "ENG" because that branch comes before the max1–max4 branch.
        return when {
            "tudn" in haystack -> "ESP"
            "virgin" in haystack -> "ENG"
            "paramount" in haystack -> "ENG"
            "tnt_1_gb" in haystack || "tnt_2_gb" in haystack || "_gb" in haystack -> "ENG"
            "latamvidz" in haystack || "la14hd" in haystack -> "ESP"
            "foxsports" in haystack -> "ESP"
            "fox sports" in haystack -> "ESP"
            "espn" in haystack -> "ESP"
            "disney" in haystack -> "ESP"
            "fanatiz" in haystack -> "ESP"
            "tyc" in haystack -> "ESP"
            "telefe" in haystack -> "ESP"
            "directv" in haystack || "dgo" in haystack -> "ESP"
            "sportv" in haystack || "premiere" in haystack || "globo" in haystack -> "POR"
            "esvideofy" in haystack && "max" in haystack -> "ENG"
            "max1" in haystack || "max2" in haystack || "max3" in haystack || "max4" in haystack -> "ESP"
            else -> null
        }
    }

    /**
     * Example: names "A (HD)|OP1", "A", "B", "C" clean to A, A, B, C, deduplicate to A, B, C, and
     * give "A · B · +1".
     */
    fun providerSummary(options: List<StreamOption>): String {
        if (options.isEmpty()) {
            return "Sin opciones por ahora"
        }

        val providers = options
            .map { cleanupProviderName(it.name) }
            .filter { it.isNotBlank() }
            .distinct()

        // Reached when every name is blank after cleanup; the count then includes duplicate
        // options.
        if (providers.isEmpty()) {
            return "${options.size} opciones"
        }

        val visibleProviders = providers.take(2)
        val remainingCount = providers.size - visibleProviders.size

        return buildString {
            append(visibleProviders.joinToString(" · "))
            if (remainingCount > 0) {
                append(" · +")
                append(remainingCount)
            }
        }
    }

    /**
     * Returns null when no option has a language; sortedBy is stable, so unknown tags keep their
     * first-seen order after ESP, ENG and POR.
     */
    fun languageSummary(options: List<StreamOption>): String? {
        val languages = options
            .mapNotNull { it.language }
            .distinct()
            .sortedBy(::languageOrder)

        return languages.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /**
     * Z názvu odstraní části v závorkách a příponu jako `|OP1`,
     * aby v TV UI zůstal jen název providera.
     */
    private fun cleanupProviderName(value: String): String {
        // Example: "Canal (HD) | op 2" loses " (HD)", then " | op 2" case-insensitively, leaving
        // "Canal".
        return value
            .replace(Regex("\\s*\\(.*?\\)"), "")
            .replace(Regex("\\s*\\|\\s*OP\\s*\\d+", RegexOption.IGNORE_CASE), "")
            .trim()
    }

    /**
     * Returns null for URLs rejected by SiteConfig.isEventosUrl, unparsable URLs, a missing
     * parameter or invalid base64; "r" takes precedence over "embed".
     */
    fun decodeEmbeddedUrl(url: String): String? {
        if (!SiteConfig.isEventosUrl(url)) {
            return null
        }

        val parsed = url.toHttpUrlOrNull() ?: return null
        val encoded = parsed.queryParameter("r") ?: parsed.queryParameter("embed") ?: return null

        // Doplní chybějící base64 padding.
        val normalized = encoded.trim().let { raw ->
            val padding = (4 - raw.length % 4) % 4
            raw + "=".repeat(padding)
        }

        return try {
            String(Base64.decode(normalized, Base64.DEFAULT), Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun normalize(value: String): String {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val lowercase = value.lowercase(Locale.ROOT)
        // NFD splits an accented letter into base plus combining mark, and removing \p{Mn} turns
        // "é" into "e".
        return Normalizer.normalize(lowercase, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
    }

    /**
     * Unknown tags get 9 so they sort after the three known ones.
     */
    private fun languageOrder(language: String): Int {
        return when (language) {
            "ESP" -> 0
            "ENG" -> 1
            "POR" -> 2
            else -> 9
        }
    }
}
