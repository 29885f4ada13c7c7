/*
 * Stand-in for the Firebase Remote Config client (obfuscated as u5.p_2), which no registry here
 * serves. The backend is a JSON object file of key to string, whose path the system property
 * remoteconfig.file names; no network. n(seconds) fetches from it, j() activates the last fetched
 * values and u(key) reads an activated value. The minimum fetch interval is the system property
 * remoteconfig.minimumFetchIntervalSeconds (default 43200, twelve hours).
 */
package u5

import com.google.android.gms.tasks.Task
import java.io.File
import org.json.JSONObject

class p_2 private constructor() {
    @Volatile private var fetched: Map<String, String>? = null
    @Volatile private var activated: Map<String, String> = emptyMap()
    @Volatile private var lastSuccessFetchMs = 0L

    /** Fetch metadata: b() the time of the last successful fetch, c() the settings. */
    fun q(): Info = Info(lastSuccessFetchMs)

    /** The activated value of [key]. */
    fun u(key: String): Value = Value(activated[key])

    /**
     * Fetches the backend's values unless the last successful fetch is younger than
     * [minimumFetchIntervalSeconds]; fails when the backend file is missing or unreadable.
     */
    @Synchronized
    fun n(minimumFetchIntervalSeconds: Long): Task<Void?> {
        val now = System.currentTimeMillis()
        if (lastSuccessFetchMs > 0L && now - lastSuccessFetchMs < minimumFetchIntervalSeconds * 1000L) {
            return Task.forResult(null)
        }
        return try {
            val path = System.getProperty(BACKEND_PROPERTY) ?: throw IllegalStateException("$BACKEND_PROPERTY is not set")
            val json = JSONObject(File(path).readText())
            fetched = json.keys().asSequence().associateWith { json.get(it).toString() }
            lastSuccessFetchMs = now
            Task.forResult(null)
        } catch (e: Exception) {
            Task.forException(e)
        }
    }

    /** Activates the last fetched values; answers whether anything changed. */
    @Synchronized
    fun j(): Task<Boolean> {
        val values = fetched ?: return Task.forResult(false)
        fetched = null
        val changed = values != activated
        activated = values
        return Task.forResult(changed)
    }

    class Info(private val lastSuccessFetchMs: Long) {
        fun b(): Long = lastSuccessFetchMs

        fun c(): Settings = Settings()
    }

    class Settings {
        /** The minimum fetch interval in seconds. */
        fun b(): Long = System.getProperty(INTERVAL_PROPERTY)?.toLongOrNull() ?: 43_200L
    }

    class Value(private val value: String?) {
        /** The value as a string, "" when there is none. */
        fun e(): String = value ?: ""

        /** The value's source: 2 from the backend, 0 with no activated value. */
        fun a(): Int = if (value != null) 2 else 0
    }

    companion object {
        const val BACKEND_PROPERTY = "remoteconfig.file"
        const val INTERVAL_PROPERTY = "remoteconfig.minimumFetchIntervalSeconds"

        @Volatile private var instance: p_2? = null

        /** The process-wide instance. */
        @Synchronized
        fun r(): p_2 = instance ?: p_2().also { instance = it }
    }
}
