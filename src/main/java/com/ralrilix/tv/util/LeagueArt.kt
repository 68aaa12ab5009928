/*
 * Maps a free-text league category to a logo and a background drawable. Both lookups run the
 * category through the same normalization and substring matching to pick one LeagueKey. Each
 * lookup then maps that key through its own when, so a league gets a matching logo and background,
 * and unmatched or empty text falls back to the defaults. Adding a league needs a new enum entry,
 * a new check in resolveKey and a branch in both lookups. The compiler enforces the branches,
 * because each when is an expression that must cover every enum value.
 */
package com.ralrilix.tv.util

import androidx.annotation.DrawableRes
import com.ralrilix.tv.R
import java.text.Normalizer
import java.util.Locale

object LeagueArt {
    @DrawableRes
    fun logoResId(category: String?): Int = when (resolveKey(category)) {
        LeagueKey.CHAMPIONS -> R.drawable.league_uefa_champions
        LeagueKey.LIBERTADORES -> R.drawable.league_copa_libertadores
        LeagueKey.LIGA_PROFESIONAL -> R.drawable.league_liga_profesional
        LeagueKey.CONCACAF -> R.drawable.league_concacaf_champions
        LeagueKey.BETPLAY -> R.drawable.league_liga_betplay
        LeagueKey.BRASILEIRAO -> R.drawable.league_brasileirao
        LeagueKey.COPA_ARGENTINA -> R.drawable.league_copa_argentina
        LeagueKey.DEFAULT -> R.drawable.ic_channel_default
    }

    @DrawableRes
    fun backgroundResId(category: String?): Int = when (resolveKey(category)) {
        LeagueKey.CHAMPIONS -> R.drawable.bg_league_champions
        LeagueKey.LIBERTADORES -> R.drawable.bg_league_libertadores
        LeagueKey.LIGA_PROFESIONAL -> R.drawable.bg_league_liga_profesional
        LeagueKey.CONCACAF -> R.drawable.bg_league_concacaf
        LeagueKey.BETPLAY -> R.drawable.bg_league_betplay
        LeagueKey.BRASILEIRAO -> R.drawable.bg_league_brasileirao
        LeagueKey.COPA_ARGENTINA -> R.drawable.bg_league_copa_argentina
        LeagueKey.DEFAULT -> R.drawable.bg_agenda_default
    }

    /**
     * The first match wins, so order matters. A category containing both "champions league" and
     * "concacaf champions" maps to CONCACAF.
     */
    private fun resolveKey(category: String?): LeagueKey {
        // Matching runs on the normalized text, so every pattern must be lowercase and free of
        // accents.
        val normalized = normalize(category)
        return when {
            normalized.contains("concacaf champions") -> LeagueKey.CONCACAF
            normalized.contains("champions league") -> LeagueKey.CHAMPIONS
            normalized.contains("copa libertadores") -> LeagueKey.LIBERTADORES
            normalized.contains("liga profesional") -> LeagueKey.LIGA_PROFESIONAL
            normalized.contains("betplay") -> LeagueKey.BETPLAY
            normalized.contains("brasileirao") -> LeagueKey.BRASILEIRAO
            normalized.contains("copa argentina") -> LeagueKey.COPA_ARGENTINA
            else -> LeagueKey.DEFAULT
        }
    }

    private fun normalize(value: String?): String {
        // Null or blank input yields "", which matches no pattern and resolves to DEFAULT.
        if (value.isNullOrBlank()) return ""
        val lower = value.lowercase(Locale.ROOT)
        // NFD splits an accented letter into its base letter and a combining mark. The regex then
        // strips the mark, so "Brasileirão" becomes "brasileirao".
        val normalized = Normalizer.normalize(lower, Normalizer.Form.NFD)
        return normalized.replace(Regex("\\p{Mn}+"), "")
    }

    private enum class LeagueKey {
        CHAMPIONS,
        LIBERTADORES,
        LIGA_PROFESIONAL,
        CONCACAF,
        BETPLAY,
        BRASILEIRAO,
        COPA_ARGENTINA,
        DEFAULT
    }
}
