/*
 * Holds the site base URL the app talks to and switches it among a fixed list of known domains
 * when the current one stops answering. initialize restores a remembered domain from
 * SharedPreferences. resolveActiveDomain then probes the current domain with a HEAD request and,
 * on failure, tries the others in list order, persisting any switch. agendaUrl and other readers
 * see activeBaseUrl as it stands when they read it.
 */
package com.ralrilix.tv.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object SiteConfig {
    private const val PREFS_NAME = "site_config"
    private const val KEY_ACTIVE_DOMAIN = "active_domain"
    private const val TAG = "SiteConfig"

    /**
     * Stays null until initialize runs; before that, a domain switch still changes activeBaseUrl
     * but is not persisted.
     */
    private var prefs: SharedPreferences? = null

    val KNOWN_DOMAINS: List<String> = listOf(
        "site-one.example",
        "site-two.example"
    )

    /**
     * CDN hosts reported together with the known domains as security domains.
     */
    private val CDN_DOMAINS: List<String> = listOf(
        "cdn.site-one.example"
    )

    var activeBaseUrl: String = "https://${KNOWN_DOMAINS.first()}"
        internal set

    val allSecurityDomains: List<String>
        get() = KNOWN_DOMAINS + CDN_DOMAINS

    val agendaUrl: String get() = "$activeBaseUrl$AGENDA_PATH"

    fun initialize(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs?.getString(KEY_ACTIVE_DOMAIN, null)
        // A saved domain that is no longer in KNOWN_DOMAINS is ignored, leaving the default.
        if (saved != null && KNOWN_DOMAINS.contains(saved)) {
            activeBaseUrl = "https://$saved"
            Log.d(TAG, "Restored saved domain: $saved")
        }
    }

    /**
     * Ping the current domain. If it fails, try each alternative sequentially
     * and switch to (and remember) the first that responds.
     */
    suspend fun resolveActiveDomain(client: OkHttpClient) {
        val currentDomain = activeBaseUrl.removePrefix("https://")
        if (probeDomain(client, currentDomain)) {
            Log.d(TAG, "Active domain confirmed: $currentDomain")
            return
        }

        Log.w(TAG, "Domain $currentDomain unreachable, probing alternatives...")
        for (domain in KNOWN_DOMAINS) {
            if (domain == currentDomain) continue
            if (probeDomain(client, domain)) {
                activeBaseUrl = "https://$domain"
                prefs?.edit()?.putString(KEY_ACTIVE_DOMAIN, domain)?.apply()
                Log.d(TAG, "Switched to domain: $domain")
                return
            }
        }

        // activeBaseUrl is left unchanged, so later calls retry from the same domain.
        Log.w(TAG, "All domains unreachable. Keeping: $currentDomain")
    }

    private suspend fun probeDomain(client: OkHttpClient, domain: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("https://$domain/")
                    .head()
                    .build()

                client.newCall(request).execute().use { response ->
                    val ok = response.isSuccessful
                    if (!ok) Log.d(TAG, "Domain $domain returned HTTP ${response.code}")
                    ok
                }
            } catch (e: Exception) {
                Log.d(TAG, "Domain $domain unreachable: ${e.javaClass.simpleName}")
                false
            }
        }
    }

    fun isEventosUrl(url: String): Boolean {
        // Requires "eventos" anywhere in the encoded path plus an r or embed query parameter;
        // unparseable strings return false.
        val parsed = url.toHttpUrlOrNull() ?: return false
        return parsed.encodedPath.contains("eventos") &&
            (parsed.queryParameter("r") != null || parsed.queryParameter("embed") != null)
    }

    const val AGENDA_PATH = "/agenda/"
}
