/*
 * Drives AnalyticsClient against a mock HTTP engine that records the events array of every request
 * as one batch and answers with queued status codes, or OK when none are queued. Each test points
 * user.home at a fresh temporary directory, so the stored event and uuid files start empty. Tests
 * log events, call flush, then poll until the expected number of batches has been recorded,
 * because they do not assume the request is finished when flush returns.
 */
package alexey.odintsov.analytics

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.file.Files
import java.util.Collections
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AnalyticsClientTest {
    /**
     * Written by the mock engine's handler and read by the polling test thread, so the list is
     * synchronized.
     */
    private val batches = Collections.synchronizedList(mutableListOf<List<JsonObject>>())
    /**
     * Filled before the client is made, then consumed one status per request.
     */
    private val statuses = ArrayDeque<HttpStatusCode>()
    private lateinit var home: File

    @BeforeTest
    fun setUp() {
        home = Files.createTempDirectory("analytics").toFile()
        // Changes a JVM-wide property, which redirects event storage and the identity file into
        // this test's directory.
        System.setProperty("user.home", home.path)
    }

    /**
     * The 60_000 ms interval is far beyond the 5_000 ms waitFor limit.
     */
    private fun client(maxBatchSize: Int = 50) = AnalyticsClient(
        appId = "app",
        appVersion = "1.2",
        baseUrl = "http://analytics.test",
        flushIntervalMs = 60_000,
        maxBatchSize = maxBatchSize,
        httpClient = HttpClient(MockEngine { request ->
            assertEquals("http://analytics.test/analytics/batch", request.url.toString())
            // This cast assumes the serialized body is byte-array content, and any other content
            // type throws inside the handler.
            val body = (request.body as OutgoingContent.ByteArrayContent).bytes().decodeToString()
            batches += Json.parseToJsonElement(body).jsonObject["events"]!!.jsonArray.map { it.jsonObject }
            respond("", statuses.removeFirstOrNull() ?: HttpStatusCode.OK)
        }) {
            install(ContentNegotiation) { json() }
        }
    )

    /**
     * Checks the condition every 10 ms and throws IllegalStateException "timed out" once 5 seconds
     * have passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun names(batch: List<JsonObject>) = batch.map { it["name"]!!.jsonPrimitive.content }

    @Test
    fun sendsLoggedEventsWithContext() {
        val client = client()
        client.logEvent("open", mapOf("screen" to "main"))
        client.logEvent("buy", mapOf("item" to "hat"))
        client.flush()
        waitFor { batches.size == 1 }
        // Destructuring takes the first two events, and the next line checks that they arrive in
        // logging order.
        val (open, buy) = batches[0]
        assertEquals(listOf("open", "buy"), names(batches[0]))
        assertEquals("hat", buy["parameters"]!!.jsonObject["item"]!!.jsonPrimitive.content)
        assertEquals("app", open["appId"]!!.jsonPrimitive.content)
        // Both events must carry the same identity uuid.
        assertEquals(open["uuid"], buy["uuid"])
        val context = open["parameters"]!!.jsonObject["context"]!!.jsonObject
        assertEquals("0.0.2", context["library_version"]!!.jsonPrimitive.content)
        assertEquals("1.2", context["app_version"]!!.jsonPrimitive.content)
        assertEquals(System.getProperty("os.name"), context["os_name"]!!.jsonPrimitive.content)
        assertTrue("os_version" in context && "os_arch" in context)
        client.close()
    }

    @Test
    fun splitsEventsIntoBatchesOfMaxSize() {
        // Three events with a batch size of 2 must arrive as two batches, [a, b] and then [c], one
        // for each flush.
        val client = client(maxBatchSize = 2)
        listOf("a", "b", "c").forEach { client.logEvent(it, emptyMap()) }
        client.flush()
        client.flush()
        waitFor { batches.size == 2 }
        assertEquals(listOf(listOf("a", "b"), listOf("c")), batches.map(::names))
        client.close()
    }

    @Test
    fun keepsEventsWhenSendFails() {
        // The first response is 500. That request is still recorded, and a second flush must send
        // "a" again.
        statuses += HttpStatusCode.InternalServerError
        val client = client()
        client.logEvent("a", emptyMap())
        client.flush()
        waitFor { batches.size == 1 }
        client.flush()
        waitFor { batches.size == 2 }
        assertEquals(listOf("a"), names(batches[1]))
        client.close()
    }

    @Test
    fun closeKeepsPendingEventsForTheNextClient() {
        // Closing with "a" unsent must leave it in events.json.
        client().apply { logEvent("a", emptyMap()) }.close()
        val events = File(home, ".analytics/app/events.json")
        assertTrue(events.exists())

        val client = client()
        client.logEvent("b", emptyMap())
        // The new client with the same appId must pick up the saved file and delete it.
        waitFor { !events.exists() }
        client.flush()
        waitFor { batches.size == 1 }
        // Compared as a set, because the order of restored and new events is not checked.
        assertEquals(setOf("a", "b"), names(batches[0]).toSet())
        assertEquals(batches[0][0]["uuid"], batches[0][1]["uuid"])
        client.close()
    }
}
