/*
 * Collects analytics events in a bounded in-memory channel and sends them in batches over HTTP
 * from a background loop. logEvent attaches a shared device and app context to each event and
 * queues it without suspending. A loop started at construction first restores events persisted by
 * an earlier close. It then calls performFlush every flushIntervalMs plus the current backoff.
 * performFlush holds a mutex so that the loop and flush() never send at the same time; it drains
 * up to maxBatchSize events, posts them, and on failure raises the backoff and requeues them.
 * close stops the loop, appends the leftover events to storage, then closes the HTTP client.
 */
package alexey.odintsov.analytics

import alexey.odintsov.analytics.model.AnalyticsEvent
import alexey.odintsov.analytics.model.DeviceInfo
import alexey.odintsov.analytics.model.getPlatformDeviceInfo
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlin.time.Clock

class AnalyticsClient(
    private val appId: String,
    private val appVersion: String,
    private val baseUrl: String,
    private val flushIntervalMs: Long = 5_000,
    private val maxBackoffMs: Long = 300_000,
    private val maxBatchSize: Int = 50,
    private val deviceInfo: DeviceInfo = getPlatformDeviceInfo(),
    private val eventStorage: EventStorage = getPlatformEventStorage(appId),
    private val httpClient: HttpClient = HttpClient {
        install(ContentNegotiation) {
            json(
                Json {
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                }
            )
        }
    }
) : Analytics {

    private val uuid by lazy { Identity.getUUID(storageKey = appId) }
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    // When the channel holds 200 events, a new send evicts the oldest queued event instead of
    // suspending or failing.
    private val eventChannel = Channel<AnalyticsEvent>(
        capacity = 200,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private val flushMutex = Mutex()
    // Extra wait added to the flush interval after failed sends, with 0 meaning no failure is
    // pending; it is written and read from Default-dispatcher coroutines, hence @Volatile.
    @Volatile private var currentBackoffMs: Long = 0

    // Built once, on first use, so every event carries the same context map.
    private val baseParameters: Map<String, String> by lazy {
        deviceInfo.toMap() + mapOf(
            "library_version" to "0.0.2",
            "app_version" to appVersion
        )
    }

    init {
        scope.launch {
            // Load and restore persisted events
            val savedEvents = eventStorage.loadEvents()
            if (savedEvents.isNotEmpty()) {
                println("Analytics: Loaded ${savedEvents.size} saved events")
                // With DROP_OLDEST these sends never suspend; if more than 200 events were saved,
                // the earliest ones are evicted.
                savedEvents.forEach { eventChannel.send(it) }
                // From here on the restored events exist only in memory until they are sent or
                // saved again by close.
                eventStorage.clear()
            }

            // Start flush loop
            while (isActive) {
                // With the defaults and two failures in a row, the backoff is 2000, so the loop
                // waits 5000 + 2000 = 7000 ms.
                val delayMs = flushIntervalMs + currentBackoffMs
                delay(delayMs)
                performFlush()
            }
        }
    }

    override fun logEvent(
        name: String,
        params: Map<String, String>
    ) {
        // Caller values become JSON strings, and a caller parameter named "context" is overwritten
        // by the shared context.
        val updatedParameters = params.mapValues { JsonPrimitive(it.value) }.toMutableMap<String, JsonElement>()
        updatedParameters["context"] = Json.encodeToJsonElement(baseParameters)

        val event = AnalyticsEvent(
            uuid = uuid,
            appId = appId,
            name = name,
            timestamp = Clock.System.now().toEpochMilliseconds(),
            parameters = updatedParameters
        )
        val result = eventChannel.trySend(event)
        if (result.isFailure) {
            println("Analytics: Buffer full, event dropped: $name")
        }
    }

    private suspend fun performFlush() {
        flushMutex.withLock {
            // Drain events from channel up to maxBatchSize
            val eventsToSend = mutableListOf<AnalyticsEvent>()
            while (eventsToSend.size < maxBatchSize) {
                // tryReceive does not wait, so the batch holds whatever is queued, up to
                // maxBatchSize events.
                val event = eventChannel.tryReceive().getOrNull() ?: break
                eventsToSend.add(event)
            }

            if (eventsToSend.isEmpty()) {
                currentBackoffMs = 0  // Reset backoff when no events
                return
            }

            val batch = AnalyticsBatch(events = eventsToSend)

            try {
                val response = httpClient.preparePost {
                    url("$baseUrl/analytics/batch")
                    contentType(ContentType.Application.Json)
                    setBody(batch)
                }.execute()

                // A non-2xx status is thrown so that it takes the same backoff-and-requeue path as
                // a network error.
                when (response.status.value) {
                    in 200..299 -> {
                        println("Analytics: Sent ${batch.events.size} events")
                        // Success - reset backoff
                        currentBackoffMs = 0
                    }
                    else -> throw Exception("Server returned ${response.status}")
                }

            } catch (e: Exception) {
                // The failed events go back at the tail, behind events logged in the meantime, and
                // may evict the oldest events if the channel is full.
                println("Analytics: Couldn't send ${batch.events.size} events: ${e.message}")

                // Increase backoff
                currentBackoffMs = if (currentBackoffMs == 0L) {
                    // The backoff grows 1000, 2000, 4000, and so on; after 256000 the next
                    // doubling is capped at maxBackoffMs, 300000 by default.
                    1_000L  // Start with 1 second
                } else {
                    (currentBackoffMs * 2).coerceAtMost(maxBackoffMs)
                }

                // Put events back in channel
                eventsToSend.forEach { eventChannel.trySend(it) }
            }
        }
    }

    // Returns at once; the mutex makes this flush queue behind any flush already running.
    override fun flush() {
        // Trigger immediate flush
        scope.launch { performFlush() }
    }

    override fun close() {
        // Stop the loop and any send in flight first: a cancelled send puts its batch back in the
        // channel, and a restore that never ran leaves its events in storage, saved along below.
        scope.cancel()
        // Waits until the cancelled coroutines have finished, including any requeue done in
        // performFlush's catch block.
        runBlocking { scope.coroutineContext.job.join() }

        // Drain channel and persist for next launch
        val pendingEvents = mutableListOf<AnalyticsEvent>()
        while (true) {
            val event = eventChannel.tryReceive().getOrNull() ?: break
            pendingEvents.add(event)
        }

        if (pendingEvents.isNotEmpty()) {
            // Save events synchronously before shutdown
            runBlocking {
                try {
                    // Appends to whatever storage still holds, such as events saved by an earlier
                    // close that the startup restore never loaded, instead of overwriting them.
                    eventStorage.saveEvents(eventStorage.loadEvents() + pendingEvents)
                    println("Analytics: Saved ${pendingEvents.size} pending events on close")
                } catch (e: Exception) {
                    println("Analytics: Failed to save events on close: ${e.message}")
                }
            }
        }

        httpClient.close()
    }
}
