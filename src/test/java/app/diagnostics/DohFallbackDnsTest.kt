/*
 * Tests the app's OkHttp DNS fallback using only local servers. localDoh turns a MockWebServer
 * into a DoH JSON resolver that answers loopback, and each test points DohResolver.endpoint at it;
 * afterwards the endpoint is restored and the resolver's cache cleared, so one test does not see
 * another's answers. The cases are a full request to a host that only DoH knows, the single retry
 * after a dropped TLS handshake, and the rules of fallbackLookup on their own.
 */
package app.diagnostics

import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every server binds here, so no test traffic leaves the machine.
 */
internal val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

/** Starts [doh] as a loopback DoH resolver (JSON API) answering 127.0.0.1 to every A question, noting the names asked; its URL. */
internal fun localDoh(doh: MockWebServer, asked: MutableList<String>): String {
    doh.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val name = request.requestUrl!!.queryParameter("name")!!
            // Dispatch runs on the server's threads, so the list is locked while it is read from
            // the test thread.
            synchronized(asked) { asked += name }
            // In DNS, type 1 is an A question; any other type gets Status 0 with no Answer.
            val answer = if (request.requestUrl!!.queryParameter("type") == "1") ""","Answer":[{"name":"$name","type":1,"TTL":300,"data":"127.0.0.1"}]""" else ""
            return MockResponse().setHeader("Content-Type", "application/dns-json").setBody("""{"Status":0$answer}""")
        }
    }
    // Port 0 lets the system pick a free port, and the returned URL carries it.
    doh.start(loopback, 0)
    return doh.url("/dns-query").toString()
}

/** The app's OkHttp client: DNS that falls back to a DoH resolver, and the interceptor that retries once. */
@RunWith(RobolectricTestRunner::class)
class DohFallbackDnsTest {
    private val doh = MockWebServer()
    private val asked = mutableListOf<String>()
    /**
     * The endpoint in force before the test, put back in tearDown.
     */
    private var saved = ""

    @Before
    fun setUp() {
        saved = DohResolver.endpoint
        DohResolver.endpoint = localDoh(doh, asked)
    }

    @After
    fun tearDown() {
        DohResolver.endpoint = saved
        DohResolver.clearCache()
        doh.shutdown()
    }

    @Test
    fun appClientResolvesThroughDohWhenSystemLookupFails() {
        val site = MockWebServer().apply { enqueue(MockResponse().setBody("served")); start(loopback, 0) }
        // A .test name has no system DNS entry, so only the DoH answer can lead the client to
        // site.
        val url = "http://only-in-doh.test:${site.port}/page"
        val body = OkHttpClientProvider.getOkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        assertEquals("served", body)
        // The resolver saw the name, so the lookup went through the fallback.
        assertTrue("only-in-doh.test" in asked)
        site.shutdown()
    }

    @Test
    fun interceptorRetriesOnceAfterTlsFailure() {
        // A host that takes connections and drops them mid-handshake.
        val accepted = AtomicInteger()
        val socket = ServerSocket(0, 50, loopback)
        // Each accepted socket is closed at once, which breaks the TLS handshake; the count shows
        // how many connections the client opened.
        thread(isDaemon = true) { while (!socket.isClosed) try { socket.accept().also { accepted.incrementAndGet() }.close() } catch (e: IOException) {} }
        val client = OkHttpClientProvider.getOkHttpClient()
        fun call() = try {
            // fail() throws an AssertionError, which the IOException catch does not take, so a
            // call that succeeds fails the test.
            client.newCall(Request.Builder().url("https://drops-tls.test:${socket.localPort}/").build()).execute().close(); fail()
        } catch (e: IOException) {}
        call()
        // Two connections: the first attempt and the interceptor's single retry.
        assertEquals(2, accepted.get())
        // The host is now marked for DoH: a second failure is not retried again.
        call()
        assertEquals(3, accepted.get())
        socket.close()
    }

    @Test
    fun fallbackLookupRules() {
        // A public address, a private one, and the address the stub DoH answers.
        val public = InetAddress.getByName("93.184.216.34")
        val private = InetAddress.getByName("192.168.1.1")
        val dohAddress = InetAddress.getByName("203.0.113.7")
        var fallbacks = 0
        // lookup calls fallbackLookup with a fixed DoH answer, isPrivateAddress as the private
        // test, and a callback that counts fallbacks.
        fun lookup(system: List<InetAddress>?, answer: InetAddress?) = DohFallbackDns.fallbackLookup(
            system, { answer }, { it.isPrivateAddress() }, "host.test", { fallbacks++ })
        // A public answer stays, and DoH is not asked.
        assertEquals(listOf(public), DohFallbackDns.fallbackLookup(listOf(public), { fail(); null }, { it.isPrivateAddress() }, "h", { fail() }))
        // A private address among the answers, or no answer: the DoH address replaces them all.
        assertEquals(listOf(dohAddress), lookup(listOf(public, private), dohAddress))
        assertEquals(listOf(dohAddress), lookup(emptyList(), dohAddress))
        // Both replacements above went through the fallback callback.
        assertEquals(2, fallbacks)
        // Without a DoH answer, a private answer stays and no answer fails like a normal lookup.
        assertEquals(listOf(private), lookup(listOf(private), null))
        // With no answer at all, UnknownHostException carries the host name as its message.
        try { lookup(null, null); fail() } catch (e: UnknownHostException) { assertEquals("host.test", e.message) }
        // Neither case without a DoH answer calls the fallback, so the count stays at 2.
        assertEquals(2, fallbacks)
    }
}
