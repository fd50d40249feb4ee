/*
 * Reads the JVM's os.name, os.version and os.arch properties, and toMap gives them the snake_case
 * keys found in each event's context.
 */
package alexey.odintsov.analytics.model

data class DeviceInfo(
    val osName: String,
    val osVersion: String,
    val osArch: String
) {
    fun toMap(): Map<String, String> = mapOf(
        "os_name" to osName,
        "os_version" to osVersion,
        "os_arch" to osArch
    )
}

fun getPlatformDeviceInfo() = DeviceInfo(
    osName = System.getProperty("os.name"),
    osVersion = System.getProperty("os.version"),
    osArch = System.getProperty("os.arch")
)
