/*
 * Builds one shared OkHttp client that resolves hostnames with DNS over HTTPS and hands it to
 * Media3, so playback requests use the same resolver and timeouts as other calls. The resolver
 * sends its own queries through bootstrapClient and reaches the resolver host by the fixed
 * bootstrap addresses, not by system DNS. httpClient is derived from bootstrapClient and adds the
 * DoH resolver on top.
 */
package com.ralrilix.tv.util

import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object NetworkStack {

    /**
     * The resolver and its bootstrap addresses (comma-separated) can be set with the JVM system
     * properties ralrilix.doh.url and ralrilix.doh.bootstrap; the public resolver is the default.
     */
    private val DNS_OVER_HTTPS_URL = System.getProperty("ralrilix.doh.url", "https://cloudflare-dns.com/dns-query")
    private val BOOTSTRAP_DNS_HOSTS = System.getProperty(
        "ralrilix.doh.bootstrap",
        "1.1.1.1,1.0.0.1,2606:4700:4700::1111,2606:4700:4700::1001"
    ).split(",").map { InetAddress.getByName(it) }
    private const val TIMEOUT_SECONDS = 30L

    private val bootstrapClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    private val cloudflareDns: DnsOverHttps = DnsOverHttps.Builder()
        .client(bootstrapClient)
        .url(DNS_OVER_HTTPS_URL.toHttpUrl())
        .bootstrapDnsHosts(BOOTSTRAP_DNS_HOSTS)
        .includeIPv6(true)
        .resolvePrivateAddresses(false)
        .build()

    /**
     * newBuilder keeps the timeouts and redirect settings and shares the connection pool with
     * bootstrapClient.
     */
    val httpClient: OkHttpClient = bootstrapClient.newBuilder()
        .dns(cloudflareDns)
        .build()

    fun mediaHttpDataSourceFactory(
        userAgent: String,
        requestProperties: Map<String, String> = emptyMap()
    ): HttpDataSource.Factory {
        // Media requests go through httpClient, so they also resolve hosts by DNS over HTTPS.
        return OkHttpDataSource.Factory(httpClient)
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(requestProperties)
    }
}
