/*
 * Parameters hold JSON values, so nested objects such as a context map sit beside plain strings.
 */
package alexey.odintsov.analytics.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AnalyticsEvent(
    val uuid: String,
    val appId: String,
    val name: String,
    val timestamp: Long,
    val parameters: Map<String, JsonElement>
)
