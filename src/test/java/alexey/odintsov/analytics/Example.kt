package alexey.odintsov.analytics

// Logs each name given after the base URL, e.g. "http://127.0.0.1:8080 app_open purchase"
fun main(args: Array<String>) {
    val analytics = AnalyticsClient(appId = "example", appVersion = "1.0", baseUrl = args[0], flushIntervalMs = 1_000)
    args.drop(1).forEachIndexed { i, name -> analytics.logEvent(name, mapOf("position" to "${i + 1}")) }
    analytics.flush()
    Thread.sleep(3_000)
    analytics.close()
}
