/*
 * Serves the upstream on a loopback HttpServer and builds a NativeVideoHttpProxy whose connection
 * factory sends every URL to that server, keeping only its path and query. The tests open the
 * local URL that register returns, with a Range header. They then check status, headers and body,
 * and use ranges to see which requests reached the video path upstream.
 */
package com.tallelio.flutter_mio

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NativeVideoHttpProxyTest {
    /**
     * Holds the Range header of each request that reached the video path; redirects add nothing.
     */
    private val ranges = mutableListOf<String?>()

    /** The https sources, served on loopback: /video answers ranges, the others redirect. */
    private val upstream = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            when (exchange.requestURI.path) {
                "/hop" -> exchange.responseHeaders.add("Location", "/video")
                "/insecure" -> exchange.responseHeaders.add("Location", "http://cdn.test/video")
                else -> {
                    ranges += exchange.requestHeaders.getFirst("Range")
                    exchange.responseHeaders.add("Content-Range", "bytes 0-3/10")
                }
            }
            val redirect = exchange.responseHeaders.containsKey("Location")
            val body = "abcd".toByteArray()
            // A length of -1 sends no body, both for redirects and for HEAD, so only a GET of the
            // video gets the 4 bytes.
            exchange.sendResponseHeaders(if (redirect) 302 else 206, if (redirect || exchange.requestMethod == "HEAD") -1 else 4)
            if (!redirect && exchange.requestMethod == "GET") exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }

    private val proxy = NativeVideoHttpProxy { url ->
        URL("http", "127.0.0.1", upstream.address.port, url.file).openConnection() as HttpURLConnection
    }

    @After
    fun close() {
        // The proxy is closed before the upstream is stopped with no delay.
        proxy.close()
        upstream.stop(0)
    }

    private fun open(url: String, method: String = "GET") = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        setRequestProperty("Range", "bytes=0-3")
    }

    @Test
    fun relaysRangeRequestsThroughRedirects() {
        val local = proxy.register("https://cdn.test/hop")
        val get = open(local)
        assertEquals(206, get.responseCode)
        assertEquals("bytes 0-3/10", get.getHeaderField("Content-Range"))
        assertEquals("abcd", get.inputStream.readBytes().decodeToString())
        val head = open(local, "HEAD")
        assertEquals(206, head.responseCode)
        assertEquals(0, head.inputStream.readBytes().size)
        // There are two entries, one per request: the /hop redirect was followed to /video, and
        // the Range header went along each time, HEAD included.
        assertEquals(listOf("bytes=0-3", "bytes=0-3"), ranges)
    }

    @Test
    fun refusesWhatIsNotHttpsAndUnknownIds() {
        assertThrows(IllegalArgumentException::class.java) { proxy.register("http://cdn.test/video") }
        // The redirect to plain http is not followed, since nothing reaches /video as the empty
        // ranges shows, and the client gets 599.
        assertEquals(599, open(proxy.register("https://cdn.test/insecure")).responseCode)
        // Keeps the local prefix of a real registration and swaps its last segment for an id never
        // registered; reading the response code then throws.
        val unknown = proxy.register("https://cdn.test/video").substringBeforeLast('/') + "/unknown"
        assertThrows(IOException::class.java) { open(unknown).responseCode }
        assertEquals(emptyList<String>(), ranges)
    }
}
