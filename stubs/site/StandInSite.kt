/*
 * Stand-in for the streaming site and for the public DNS-over-HTTPS resolver, which can't be had
 * here. One HTTPS server on 127.0.0.1:443 (certificate keystore.p12, trusted through
 * truststore.p12 with -Djavax.net.ssl.trustStore) answers, by Host:
 * - localhost /dns-query: DNS over HTTPS (RFC 8484, GET ?dns=), site-one.example, site-two.example
 *   and cdn.site-one.example resolve to 127.0.0.1 unless started as down; other names get NXDOMAIN.
 * - site-one.example, site-two.example: HEAD / answers 200; /agenda/ renders agenda.txt (or the
 *   given data file), or answers the given HTTP error. Its option links are /eventos/?r=...
 *   whose r is the base64 of its player page; the app reads it from the link alone.
 * - cdn.site-one.example: /player/hls and /player/dash name a stream (DASH with ClearKey pairs),
 *   any other /player/ page names none; /media/ serves the clip in media/. Player pages need an
 *   eventos page as Referer and media a player page, or the answer is 403.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInSite(
    private val agendaFile: File = File(DIR, "agenda.txt"),
    private val downHosts: Set<String> = emptySet(),
    private val agendaStatus: Int = 200
) {
    private lateinit var server: HttpsServer
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun start(): StandInSite {
        val password = PASSWORD.toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12", "SUN")
        File(DIR, "keystore.p12").inputStream().use { keyStore.load(it, password) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.executor = executor
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val referer = exchange.requestHeaders.getFirst("Referer").orEmpty()
        when {
            host == "localhost" && path == "/dns-query" -> {
                val query = Base64.getUrlDecoder().decode(exchange.requestURI.query.substringAfter("dns="))
                exchange.responseHeaders.add("Content-Type", "application/dns-message")
                reply(exchange, 200, dnsAnswer(query))
            }
            host == CDN && path.startsWith("/player/") ->
                if ("/eventos/" in referer) reply(exchange, 200, playerPage(path.removePrefix("/player/")).toByteArray())
                else reply(exchange, 403)
            host == CDN && path.startsWith("/media/") ->
                if (referer.startsWith("https://$CDN/player/")) reply(exchange, 200, File(DIR, path.removePrefix("/")).readBytes())
                else reply(exchange, 403)
            host !in SITES -> reply(exchange, 404)
            path == "/" -> reply(exchange, 200)
            path == "/agenda/" ->
                if (agendaStatus == 200) reply(exchange, 200, agendaPage().toByteArray())
                else reply(exchange, agendaStatus, "Error $agendaStatus".toByteArray())
            else -> reply(exchange, 404)
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray = ByteArray(0)) {
        val head = exchange.requestMethod == "HEAD" || body.isEmpty()
        exchange.sendResponseHeaders(code, if (head) -1 else body.size.toLong())
        if (!head) exchange.responseBody.write(body)
    }

    /**
     * One `li.event` per data line (league | teams | time | then name | quality | target per
     * option); lines that are blank or start with # are skipped.
     */
    private fun agendaPage(): String = buildString {
        append("<html><body><ul class=\"agenda\">\n")
        agendaFile.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val fields = line.split("|").map { it.trim() }
            append("<li class=\"event\" data-league=\"${escape(fields[0])}\" data-time=\"${escape(fields[2])}\">")
            append("<span class=\"title\">${escape(fields[1])}</span>\n")
            fields.drop(3).chunked(3).forEach { (name, quality, target) ->
                val player = Base64.getEncoder().encodeToString("https://$CDN/player/$target".toByteArray())
                append("  <a class=\"option\" href=\"/eventos/?r=${URLEncoder.encode(player, "UTF-8")}\"")
                append(" data-quality=\"${escape(quality)}\">${escape(name)}</a>\n")
            }
            append("</li>\n")
        }
        append("</ul></body></html>\n")
    }

    private fun playerPage(target: String): String = when (target) {
        "hls" -> "<script>var source = \"https://$CDN/media/clip.m3u8\";</script>"
        "dash" -> "<script>var source = \"https://$CDN/media/dash/clip.mpd\";\n" +
            "var clearkeys = {\"$CLEAR_KEY_ID\": \"$CLEAR_KEY\"};</script>"
        else -> "<p>Transmision no disponible</p>"
    }

    /**
     * Answers one DNS query: an A record of 127.0.0.1 for a served host that is up, no records
     * for its other types, NXDOMAIN for any other name.
     */
    private fun dnsAnswer(query: ByteArray): ByteArray {
        var end = 12
        val labels = mutableListOf<String>()
        while (query[end].toInt() != 0) {
            labels += String(query, end + 1, query[end].toInt())
            end += query[end] + 1
        }
        end += 5
        val name = labels.joinToString(".")
        val known = name in SITES + CDN && name !in downHosts
        val answer = known && query[end - 3].toInt() == 1 && query[end - 4].toInt() == 0
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(query, 0, 2)
            writeShort(if (known) 0x8180 else 0x8183)
            writeShort(1)
            writeShort(if (answer) 1 else 0)
            writeInt(0)
            write(query, 12, end - 12)
            if (answer) {
                writeShort(0xC00C)
                writeShort(1)
                writeShort(1)
                writeInt(60)
                writeShort(4)
                write(byteArrayOf(127, 0, 0, 1))
            }
        }
        return out.toByteArray()
    }

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        val DIR = File("stubs/site")
        const val CDN = "cdn.site-one.example"
        val SITES = listOf("site-one.example", "site-two.example")
        const val CLEAR_KEY_ID = "0123456789abcdef0123456789abcdef"
        const val CLEAR_KEY = "fedcba9876543210fedcba9876543210"
        private const val PASSWORD = "stand-in"

        /**
         * standin.data: the agenda file; standin.down: hosts to start as down, comma-separated;
         * standin.agendaStatus: an HTTP error for /agenda/ to answer with.
         */
        fun fromSystemProperties() = StandInSite(
            File(System.getProperty("standin.data", File(DIR, "agenda.txt").path)),
            System.getProperty("standin.down", "").split(",").filter { it.isNotBlank() }.toSet(),
            System.getProperty("standin.agendaStatus", "200").toInt()
        )
    }
}
