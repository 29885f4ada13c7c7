/*
 * Decides whether this device falls in the anim texture GPU list and keeps the answer for later
 * reads. evaluate collects the GPU name, Impeller state, Android major version, platform flavor
 * and config JSON from ImpellerDenylist. It passes them to the pure decideFromConfig, stores the
 * resulting Decision in volatile fields and reports hit and source as Crashlytics custom keys. The
 * getters return only those stored values, so they show defaults until evaluate has run, and each
 * later evaluate overwrites them.
 */
package app.render

import android.os.Build
import android.util.Log
import com.ai.app.ImpellerDenylist
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * AnimTextureGate — the single source of truth for the anim texture decision.
 *
 * Reads the anim texture config through ImpellerDenylist and decides whether the current device
 * is in the anim texture list. The result (Decision) has four fields: [Decision.hit],
 * [Decision.source], [Decision.gcEnabled] and [Decision.routeBare].
 *
 * The last [Decision] is cached and can be read back without re-evaluating.
 */
object AnimTextureGate {
    /** Decision source labels. */
    const val SOURCE_REMOTE = "remote"

    // Config is valid but Impeller is off
    const val SOURCE_SKIA = "skia"
    /**
     * Used both when the config string is empty or not a JSON object and when the parsed GPU rule
     * list is empty.
     */
    const val SOURCE_EMPTY = "empty"
    /**
     * Chosen when isDisabledForFlavor reports the config disabled for the current flavor, a check
     * made before the list and Impeller checks.
     */
    const val SOURCE_DISABLED = "disabled"

    // Used when the config is missing or evaluation throws
    const val SOURCE_UNKNOWN = "unknown"

    private const val TAG = "AnimTextureGate"

    /** Cached hit; null before evaluate */
    @Volatile
    private var cachedHit: Boolean? = null

    /** Decision source label; initial null */
    @Volatile
    private var cachedSource: String? = null

    /** GC enable switch; initial true */
    @Volatile
    private var gcEnabled: Boolean = true

    /** Route-bare switch; initial false */
    @Volatile
    private var routeBare: Boolean = false

    /**
     * Decision result: whether the device is in the list, which config source it came from, and the switches.
     *
     * @param hit       true=device matched the anim texture list
     * @param source    Decision source (SOURCE_* constants)
     * @param gcEnabled GC switch from the config
     * @param routeBare route-bare switch from the config
     */
    class Decision(
        val hit: Boolean,
        val source: String,
        val gcEnabled: Boolean = true,
        val routeBare: Boolean = false,
    ) {
        /**
         * Value equality over all four fields, so two evaluations that reach the same outcome
         * compare equal even though each builds a new instance.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Decision) return false

            if (hit != other.hit) return false
            if (source != other.source) return false
            if (gcEnabled != other.gcEnabled) return false
            if (routeBare != other.routeBare) return false

            return true
        }

        override fun hashCode(): Int {
            var result = hit.hashCode()
            result = 31 * result + source.hashCode()
            result = 31 * result + gcEnabled.hashCode()
            result = 31 * result + routeBare.hashCode()
            return result
        }

        override fun toString(): String = "Decision(hit=$hit, source=$source, gcEnabled=$gcEnabled, routeBare=$routeBare)"
    }

    /**
     * Synchronously evaluate, write the cached fields and report the result to Crashlytics.
     * Any throwable yields a miss with source unknown.
     */
    fun evaluate(): Boolean
        = try {
            val gpu = ImpellerDenylist.getGpu()
            // Impeller counts as on only from API 29 upward and only when getDisabled returns
            // exactly false, so below API 29 a non-empty, enabled list always ends as skia.
            val impellerOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ImpellerDenylist.getDisabled() == false
            val decision =
                decideFromConfig(
                    animTextureJson = ImpellerDenylist.getAnimTextureGpus(),
                    gpu = gpu,
                    impellerOn = impellerOn,
                    androidMajor = ImpellerDenylist.getAndroidMajorVersion(),
                    flavorKey = ImpellerDenylist.getPlatformFlavor(),
                )
            Log.i(
                TAG,
                "gpu=$gpu impellerOn=$impellerOn source=${decision.source} hit=${decision.hit}" +
                        " gcEnabled=${decision.gcEnabled} routeBare=${decision.routeBare}",
            )
            decision
        } catch (t: Throwable) {
            // Any Throwable from the ImpellerDenylist calls or the decision becomes a miss with
            // source unknown and the default switches, gcEnabled true and routeBare false.
            Log.w(TAG, "gate failed, treat as miss: $t")
            Decision(hit = false, source = SOURCE_UNKNOWN)
        }.also { decision ->
            gcEnabled = decision.gcEnabled
            routeBare = decision.routeBare
            cachedHit = decision.hit
            cachedSource = decision.source
            // Reporting comes last and is wrapped in runCatching, so a Crashlytics failure cannot
            // affect the cached values or the returned hit.
            reportCustomKeys(hit = decision.hit, source = decision.source)
        }.hit

    /** Singleton read of cached hit; null before evaluate. */
    fun getCachedHit(): Boolean? = cachedHit

    /** Singleton read of cached source; null before evaluate. */
    fun getCachedSource(): String? = cachedSource

    /** Singleton read of cached gcEnabled; initial true. */
    fun getGcEnabled(): Boolean = gcEnabled

    /** Singleton read of cached routeBare; initial false. */
    fun getRouteBare(): Boolean = routeBare

    /**
     * Pure decision function: classify `(config JSON string, current gpu, impellerOn)` →
     * Decision.
     */
    fun decideFromConfig(
        animTextureJson: String?,
        gpu: String?,
        impellerOn: Boolean,
        androidMajor: Int?,
        flavorKey: String,
    ): Decision {
        // A null config maps to unknown, an empty or unparsable string to empty; both return
        // before the switches are read, so they carry the defaults.
        if (animTextureJson == null) return Decision(hit = false, source = SOURCE_UNKNOWN)
        val obj =
            if (animTextureJson.isNotEmpty()) {
                try {
                    JSONObject(animTextureJson)
                } catch (e: JSONException) {
                    null
                }
            } else {
                null
            }
        if (obj == null) return Decision(hit = false, source = SOURCE_EMPTY)

        // gcEnabled defaults to true; the config can explicitly set false to disable GC.
        val gcEnabled = obj.optBoolean("gc_enabled", true)
        // routeBare defaults to false; the config can explicitly set true to enable it.
        val routeBare = obj.optBoolean("route_bare", false)

        // The switches are read before this check, so even a disabled or empty decision carries
        // the config's gcEnabled and routeBare.
        if (with(ImpellerDenylist) { obj.isDisabledForFlavor(flavorKey) }) {
            return makeDecision(gcEnabled, routeBare, hit = false, source = SOURCE_DISABLED)
        }
        // optJSONArray yields null for a missing or non-array params, replaced by an empty array
        // so parsing and the empty check below still run.
        val paramsArr = obj.optJSONArray("params") ?: JSONArray()
        val parsed = ImpellerDenylist.parseGpuDenylist(paramsArr)
        if (parsed.isEmpty()) return makeDecision(gcEnabled, routeBare, hit = false, source = SOURCE_EMPTY)
        // The list is checked before Impeller state: with Impeller off a non-empty list gives
        // skia, an empty one gives empty. Example: one valid rule with impellerOn false returns
        // hit false, source skia.
        if (!impellerOn) return makeDecision(gcEnabled, routeBare, hit = false, source = SOURCE_SKIA)
        // Reached only with a non-empty rule list and Impeller on, so the source here is always
        // remote, whether the matcher hits or misses.
        val hit = ImpellerDenylist.matchesGpuRules(gpu, parsed, androidMajor)
        return makeDecision(gcEnabled, routeBare, hit, SOURCE_REMOTE)
    }

    /**
     * Factory for a Decision carrying the config switches.
     */
    private fun makeDecision(
        gcEnabled: Boolean,
        routeBare: Boolean,
        hit: Boolean,
        source: String,
    ): Decision = Decision(hit = hit, source = source, gcEnabled = gcEnabled, routeBare = routeBare)

    /**
     * Sends the hit as the string true or false under anim_texture_hit plus the source label;
     * runCatching turns any failure into a warning log.
     */
    private fun reportCustomKeys(
        hit: Boolean,
        source: String,
    ) {
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("anim_texture_hit", hit.toString())
            crashlytics.setCustomKey("anim_texture_list_source", source)
        }.onFailure { Log.w(TAG, "crashlytics custom key failed: $it") }
    }
}
