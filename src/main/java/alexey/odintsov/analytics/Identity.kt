package alexey.odintsov.analytics

import java.io.File
import java.util.UUID

object Identity {
    // Made once for each key and kept in <user.home>/.analytics/<storageKey>/uuid
    fun getUUID(storageKey: String): String {
        val file = File(System.getProperty("user.home"), ".analytics/$storageKey/uuid")
        if (file.exists()) return file.readText()
        file.parentFile.mkdirs()
        return UUID.randomUUID().toString().also { file.writeText(it) }
    }
}
