/*
 * Holds one reading of the fetched Impeller config values and their fetch timing, and decides from
 * that reading alone whether a new fetch is needed. needsFetch combines the force flag, the
 * freshness check, both remote flags and a local shape check of the GPU and model JSON; the anim
 * texture string is carried but not checked. Freshness uses whole seconds: a last success at
 * 1,000,000 ms, now 1,059,999 ms and a 60 s minimum give 59, still fresh, while 1,060,000 ms gives
 * 60 and a fetch is due.
 */
package app.render

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure data description of the post-fetch Impeller configuration.
 *
 * Timing values are passed in from the outside, never read internally.
 *
 * @property gpuRaw GPU run configuration JSON string;
 * @property modelRaw Model run configuration JSON string;
 * @property gpuRemote Whether GPU config came from Remote Config;
 * @property modelRemote Whether Model config came from Remote Config;
 * @property lastSuccessFetchMs Last successful fetch timestamp (millis);
 * @property currentWallTimeMs Current system clock timestamp (millis);
 * @property minimumFetchIntervalSeconds SDK minimum fetch interval seconds;
 * @property animTextureRaw Raw JSON for the anim texture list.
 */
class ImpellerConfigSnapshot(
    val gpuRaw: String,
    val modelRaw: String,
    val gpuRemote: Boolean,
    val modelRemote: Boolean,
    val lastSuccessFetchMs: Long,
    val currentWallTimeMs: Long,
    val minimumFetchIntervalSeconds: Long,
    val animTextureRaw: String,
) {
    /**
     * Is the previous successful fetch still fresh (within the SDK minimum interval).
     * Returns false when minimumFetchIntervalSeconds=0 or when no last success is recorded.
     */
    fun isFetchFresh(): Boolean = lastSuccessFetchMs > 0L &&
            currentWallTimeMs >= lastSuccessFetchMs &&
            minimumFetchIntervalSeconds > 0L &&
            (currentWallTimeMs - lastSuccessFetchMs) / 1000L < minimumFetchIntervalSeconds

    /**
     * Decides whether a new fetch is needed. Triggers on any of:
     * - the caller forceFetch.
     * - previous fetch older than the SDK minimum interval.
     * - gpu or model config did not come from Remote Config.
     * - gpuRaw / modelRaw cannot be parsed as JSON or fails the app-side schema.
     *
     * @param forceFetch whether the caller forces a fetch
     * @return true = new fetch required
     */
    fun needsFetch(forceFetch: Boolean): Boolean = forceFetch ||
            !isFetchFresh() ||
            !gpuRemote ||
            !modelRemote ||
            !isValidParamsJson(gpuRaw) ||
            !isValidParamsJson(modelRaw)

    /**
     * Purely locally check that the snapshot raw is valid run configuration JSON (syntax and app-side
     * schema checks).
     * The params value must be JSON array; platformConfigs value must be an object.
     *
     * @param raw JSON string;
     * @return true=valid
     */
    private fun isValidParamsJson(raw: String): Boolean = try {
        // The JSONObject constructor throws for anything that is not a JSON object, such as an
        // empty string or an array, and the catch turns that into invalid.
        val obj = JSONObject(raw)
        run {
            // Each key may be absent, but when present its value must have the right JSON type, so
            // an explicit null, parsed as JSONObject.NULL, fails. Example: {} is valid,
            // {"params":{}} is not.
            !obj.has("params") || obj.opt("params") is JSONArray
        } &&
                (!obj.has("platformConfigs") || obj.opt("platformConfigs") is JSONObject)
    } catch (e: Exception) {
        false
    }

    /**
     * Includes currentWallTimeMs, so two snapshots of the same config read at different times are
     * not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImpellerConfigSnapshot) return false

        if (gpuRaw != other.gpuRaw) return false
        if (modelRaw != other.modelRaw) return false
        if (gpuRemote != other.gpuRemote) return false
        if (modelRemote != other.modelRemote) return false
        if (lastSuccessFetchMs != other.lastSuccessFetchMs) return false
        if (currentWallTimeMs != other.currentWallTimeMs) return false
        if (minimumFetchIntervalSeconds != other.minimumFetchIntervalSeconds) return false
        if (animTextureRaw != other.animTextureRaw) return false

        return true
    }

    override fun hashCode(): Int {
        var result = gpuRaw.hashCode()
        result = 31 * result + modelRaw.hashCode()
        result = 31 * result + gpuRemote.hashCode()
        result = 31 * result + modelRemote.hashCode()
        result = 31 * result + lastSuccessFetchMs.hashCode()
        result = 31 * result + currentWallTimeMs.hashCode()
        result = 31 * result + minimumFetchIntervalSeconds.hashCode()
        result = 31 * result + animTextureRaw.hashCode()
        return result
    }

    override fun toString(): String = "ImpellerConfigSnapshot(gpuRaw=$gpuRaw, modelRaw=$modelRaw, " +
            "gpuRemote=$gpuRemote, modelRemote=$modelRemote, " +
            "lastSuccessFetchMs=$lastSuccessFetchMs, currentWallTimeMs=$currentWallTimeMs, " +
            "minimumFetchIntervalSeconds=$minimumFetchIntervalSeconds, " +
            "animTextureRaw=$animTextureRaw)"
}
