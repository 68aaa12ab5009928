package com.ralrilix.tv.util

import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object NetworkStack {

    private const val DNS_OVER_HTTPS_URL = "https://cloudflare-dns.com/dns-query"
    private const val TIMEOUT_SECONDS = 30L

    private val bootstrapClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * This resolver runs on bootstrapClient, not httpClient, so looking up the resolver's own host
     * never goes through itself. The fixed IP literals need no lookup at all.
     */
    private val cloudflareDns: DnsOverHttps = DnsOverHttps.Builder()
        .client(bootstrapClient)
        .url(DNS_OVER_HTTPS_URL.toHttpUrl())
        .bootstrapDnsHosts(
            InetAddress.getByName("1.1.1.1"),
            InetAddress.getByName("1.0.0.1"),
            InetAddress.getByName("2606:4700:4700::1111"),
            InetAddress.getByName("2606:4700:4700::1001")
        )
        .includeIPv6(true)
        .resolvePrivateAddresses(false)
        .build()

    /**
     * Shares bootstrapClient's pool, timeouts and redirect rules, and adds only DNS over HTTPS.
     */
    val httpClient: OkHttpClient = bootstrapClient.newBuilder()
        .dns(cloudflareDns)
        .build()

    fun mediaHttpDataSourceFactory(
        userAgent: String,
        requestProperties: Map<String, String> = emptyMap()
    ): HttpDataSource.Factory {
        // Media requests reuse httpClient, so streams resolve hosts through the same resolver.
        return OkHttpDataSource.Factory(httpClient)
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(requestProperties)
    }
}
