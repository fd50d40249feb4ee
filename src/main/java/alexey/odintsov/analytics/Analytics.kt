package alexey.odintsov.analytics

interface Analytics {
    fun logEvent(name: String, params: Map<String, String>)

    // Sends queued events now instead of waiting for the next interval
    fun flush()

    // Saves the events not yet sent for the next client with the same appId
    fun close()
}
