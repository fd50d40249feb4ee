/*
 * Request body wrapper that serializes to a JSON object holding an events array.
 */
package alexey.odintsov.analytics

import alexey.odintsov.analytics.model.AnalyticsEvent
import kotlinx.serialization.Serializable

@Serializable
class AnalyticsBatch(val events: List<AnalyticsEvent>)
