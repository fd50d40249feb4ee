/*
 * Persists queued events for one appId as a single JSON file under the user's home, behind a
 * suspend interface. saveEvents overwrites the whole list, loadEvents reads it back, and clear
 * deletes the file.
 */
package alexey.odintsov.analytics

import alexey.odintsov.analytics.model.AnalyticsEvent
import kotlinx.serialization.json.Json
import java.io.File

interface EventStorage {
    suspend fun loadEvents(): List<AnalyticsEvent>
    suspend fun saveEvents(events: List<AnalyticsEvent>)
    suspend fun clear()
}

// Keeps the events as one JSON array in <user.home>/.analytics/<appId>/events.json
fun getPlatformEventStorage(appId: String): EventStorage = object : EventStorage {
    // Resolved again on every access, so it follows the current user.home value.
    private val file get() = File(System.getProperty("user.home"), ".analytics/$appId/events.json")

    // A missing file gives an empty list, but a malformed one makes decoding throw.
    override suspend fun loadEvents(): List<AnalyticsEvent> =
        if (file.exists()) Json.decodeFromString(file.readText()) else emptyList()

    override suspend fun saveEvents(events: List<AnalyticsEvent>) {
        // Creates the .analytics/<appId> folder on the first save, since writeText cannot create
        // parent directories.
        file.parentFile.mkdirs()
        file.writeText(Json.encodeToString(events))
    }

    override suspend fun clear() {
        // Deleting a file that is not there just returns false, so clear is harmless when nothing
        // was saved.
        file.delete()
    }
}
