/*
 * Decides once per process whether the Impeller flag is turned off on this device. It matches the
 * GL renderer string and the Android major version against GPU rules, and the device model against
 * a model set. Each list comes from a JSON value read through p_2, or from the built-in defaults
 * here. decide packs the fetch, snapshot and decision steps into callbacks for
 * DecisionLatch.resolve, and they all lead to applyDecision. That method is the only writer of the
 * volatile result fields and reports them as Crashlytics custom keys. Until a decision is applied,
 * every getter returns null.
 */
package com.ai.app

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.render.DecisionLatch
import app.render.GpuInfoReader
import app.render.ImpellerConfigSnapshot
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import u5.p_2

object ImpellerDenylist {
    private const val TAG = "ImpellerDenylist"
    /**
     * Start-up budget for decide. It is added to uptime to form the absolute deadline passed to
     * resolve.
     */
    private const val STARTUP_DEADLINE_MS = 2500L
    private const val RC_KEY_GPU_DENYLIST = "impeller_gpu_denylist"
    private const val RC_KEY_MODEL_DENYLIST = "impeller_model_denylist"
    private const val RC_KEY_ANIM_TEXTURE_GPUS = "anim_texture_gpus"
    /**
     * Version that the platformConfigs disabledInVersions specs are compared against. It is fixed
     * here and not read from the package.
     */
    private const val TARGET_VERSION = "6.39.0"

    private val decider = DecisionLatch()
    /**
     * Cached decision. Null means no decision has been applied yet, and decide returns any
     * non-null value without redoing work. The diagnostic fields below are written only by
     * applyDecision, in the same step.
     */
    @Volatile
    private var disabled: Boolean? = null
    @Volatile
    private var decisionReason: String? = null
    @Volatile
    private var gpu: String? = null
    @Volatile
    private var listSource: String? = null
    @Volatile
    private var rcFetchState: String? = null
    @Volatile
    private var coldStart: String? = null
    /**
     * Raw anim_texture_gpus text from the snapshot, stored without parsing. It is empty when
     * reading that key threw.
     */
    @Volatile
    private var animTextureGpus: String? = null

    /**
     * An os of null means the rule applies on every Android version. An empty list never matches
     * (see matchesVersions).
     */
    data class GpuRule(val gpu: String, val os: List<OsVersionRule>?)

    sealed class OsVersionRule {
        data class Exact(val version: Int) : OsVersionRule()
        data class AtLeast(val version: Int) : OsVersionRule()
        data class Range(val min: Int, val max: Int) : OsVersionRule()

        /**
         * Range is inclusive at both ends, so Range(13, 15) matches 13, 14 and 15. A Range whose
         * min exceeds its max matches nothing.
         */
        fun matches(current: Int): Boolean {
            return when (this) {
                is Exact -> current == version
                is AtLeast -> current >= version
                is Range -> current in min..max
            }
        }
    }

    /**
     * Used when the remote GPU value is empty, not a JSON object, or disabled for the flavor.
     * Names are matched as substrings of the normalized renderer, and the numbers are Android
     * major versions.
     */
    private val defaultGpuDenylist: List<GpuRule> = listOf(
        GpuRule("adreno 740", listOf(OsVersionRule.Exact(15), OsVersionRule.Exact(16))),
        GpuRule("adreno 750", listOf(OsVersionRule.Exact(16))),
        GpuRule("adreno 710", listOf(OsVersionRule.Exact(16))),
        GpuRule("mali-g615 mc6", listOf(OsVersionRule.Exact(14), OsVersionRule.Exact(16))),
        GpuRule("mali-g715", listOf(OsVersionRule.Exact(17))),
        GpuRule("mali-g57 mc2", listOf(OsVersionRule.Exact(15))),
        GpuRule("powervr b-series bxm-8-256", listOf(OsVersionRule.AtLeast(15))),
        GpuRule("powervr rogue ge8320", listOf(OsVersionRule.Exact(12))),
        GpuRule("powervr d-series dxt-48-1536", listOf(OsVersionRule.AtLeast(16))),
    )

    /**
     * Empty, so without a usable remote model list the model check never hits.
     */
    private val defaultModelDenylist: Set<String> = emptySet()

    fun getDisabled(): Boolean? = disabled

    fun getDecisionReason(): String? = decisionReason

    fun getGpu(): String? = gpu

    fun getListSource(): String? = listSource

    fun getRcFetchState(): String? = rcFetchState

    fun getColdStart(): String? = coldStart

    fun getAnimTextureGpus(): String? = animTextureGpus

    /**
     * Fixed key looked up under platformConfigs in each remote JSON value.
     */
    fun getPlatformFlavor(): String = "stripe"

    /**
     * Synchronized, so concurrent callers don't each evaluate crash state, bump the cold-start
     * counter or start fetches. A later caller blocks, then takes the early return if disabled was
     * set by then.
     */
    @Synchronized
    fun decide(context: Context): Boolean {
        disabled?.let {
            return it
        }

        // The deadline is taken before the crash-monitor and preferences work, so those steps
        // count against the 2500 ms budget.
        val deadline = SystemClock.uptimeMillis() + STARTUP_DEADLINE_MS
        val previousCrashState = ImpellerCrashMonitor.evaluate(context)
        // Counted on every call that gets past the early return, before any config work, so a
        // start-up that fails later still counts.
        val coldStartBucket = incrementColdStartCount(context)
        // Forced by the settings read just below, and every callback shares that one instance. If
        // p_2.r() throws there, the catch yields 0 and later accesses try creation again.
        val remoteConfig = lazy { createRemoteConfig() }
        val minimumFetchIntervalSeconds = try {
            remoteConfigOf(remoteConfig).q().c().b()
        } catch (error: Exception) {
            Log.w(TAG, "RC settings unavailable: ${error.javaClass.simpleName}")
            0L
        }
        // From here on, resolve drives the work through these callbacks and its return value is
        // the result. The lambda parameters shadow the outer minimumFetchIntervalSeconds, so the
        // values resolve passes in are the ones used.
        return decider.resolve(
            forceFetch = previousCrashState.lastRunCrashed,
            minimumFetchIntervalSeconds = minimumFetchIntervalSeconds,
            deadlineUptimeMs = deadline,
            readSnapshot = { startupSnapshot(minimumFetchIntervalSeconds, remoteConfig) },
            claimForceFetch = { tryClaimForceFetch(context) },
            awaitFetch = { forceFetch, minimumFetchIntervalSeconds, deadlineUptimeMs ->
                fetchDecisionState(remoteConfig, forceFetch, minimumFetchIntervalSeconds, deadlineUptimeMs)
            },
            applyDecision = { snapshot, rcState -> decideFromSnapshot(context, coldStartBucket, snapshot, rcState) },
            refresh = { minimumFetchIntervalSeconds -> refreshFromCache(remoteConfig, minimumFetchIntervalSeconds) },
            onFailure = { error -> decideOnStartupFailure(context, coldStartBucket, error) },
            onRefreshFailure = { error -> logBackgroundFetchFailure(error) },
        )
    }

    private fun createRemoteConfig(): p_2 {
        return p_2.r()
    }

    private fun remoteConfigOf(remoteConfig: Lazy<p_2>): p_2 {
        return remoteConfig.value
    }

    private fun startupSnapshot(minimumFetchIntervalSeconds: Long, remoteConfig: Lazy<p_2>): ImpellerConfigSnapshot {
        return buildStartupSnapshot(remoteConfigOf(remoteConfig), minimumFetchIntervalSeconds)
    }

    private fun tryClaimForceFetch(context: Context): Boolean {
        return ImpellerCrashMonitor.tryClaimForceFetch(context)
    }

    /**
     * Forces the shared p_2 instance and returns the outcome string. resolve hands that string to
     * applyDecision as rcState.
     */
    private fun fetchDecisionState(
        remoteConfig: Lazy<p_2>,
        forceFetch: Boolean,
        minimumFetchIntervalSeconds: Long,
        deadlineUptimeMs: Long,
    ): String {
        return fetchRemoteState(
            remoteConfig = remoteConfigOf(remoteConfig),
            forceFetch = forceFetch,
            minimumFetchIntervalSeconds = minimumFetchIntervalSeconds,
            deadlineUptimeMs = deadlineUptimeMs,
        )
    }

    private fun decideFromSnapshot(
        context: Context,
        coldStartBucket: String,
        snapshot: ImpellerConfigSnapshot,
        rcState: String,
    ): Boolean {
        return applyDecision(
            context = context,
            snapshot = snapshot,
            rcState = rcState,
            coldStartBucket = coldStartBucket,
        )
    }

    private fun refreshFromCache(remoteConfig: Lazy<p_2>, minimumFetchIntervalSeconds: Long) {
        applyCachedFastPath(remoteConfigOf(remoteConfig), minimumFetchIntervalSeconds)
    }

    /**
     * Passing a null snapshot makes applyDecision throw and catch internally. This path therefore
     * always records disable=false, reason and source unknown, and rcState unknown, and still
     * reports the keys.
     */
    private fun decideOnStartupFailure(context: Context, coldStartBucket: String, error: Exception): Boolean {
        Log.w(TAG, "startup config failed, fallback disable=false: $error")
        return applyDecision(
            context = context,
            snapshot = null,
            rcState = "unknown",
            coldStartBucket = coldStartBucket,
        )
    }

    private fun logBackgroundFetchFailure(error: Exception) {
        Log.w(TAG, "background fetch could not start: ${error.javaClass.simpleName}")
    }

    /**
     * Everything is computed inside the try, so any failure (null snapshot, renderer lookup, an
     * unexpected parse error) leaves the defaults false and unknown. The fields and Crashlytics
     * keys are then written on every path, so disabled is always non-null on return.
     */
    private fun applyDecision(
        context: Context,
        snapshot: ImpellerConfigSnapshot?,
        rcState: String,
        coldStartBucket: String,
    ): Boolean {
        var shouldDisable = false
        var reason = "unknown"
        var source = "unknown"
        // Declared outside the try, so a renderer read before a later failure is still recorded in
        // gpu and reported.
        var renderer: String? = null
        try {
            if (snapshot == null) {
                throw IllegalArgumentException("No startup config snapshot")
            }

            val gpuRaw = snapshot.gpuRaw
            val modelRaw = snapshot.modelRaw

            renderer = GpuInfoReader.resolveRenderer(context)
            // Null when Build.VERSION.RELEASE has no leading digits. Then only rules without an os
            // list can match.
            val versionMajor = getAndroidMajorVersion()
            val flavor = getPlatformFlavor()

            val remoteRules = parseRemoteList(gpuRaw, "impeller_gpu_denylist", flavor) { params ->
                parseGpuDenylist(params)
            }
            // Only a null result falls back to the defaults. A remote value that parses to zero
            // rules, for example one with no params, replaces the defaults with an empty list, so
            // nothing matches.
            val gpuRules = remoteRules ?: defaultGpuDenylist

            val remoteModels = parseRemoteList(modelRaw, "impeller_model_denylist", flavor) { params ->
                params.parseModelDenylist()
            }
            val models = remoteModels ?: defaultModelDenylist

            // Lowercased with Locale.ROOT, like the entries in parseModelDenylist. The model check
            // is an exact set lookup, not a substring match.
            val model = Build.MODEL.lowercase(Locale.ROOT)
            val gpuHit = matchesGpuRules(renderer, gpuRules, versionMajor)
            val modelHit = models.contains(model)

            // Shows the origin of the GPU list and then the model list. For example,
            // remote/fallback means only the GPU value was used.
            source = "${if (remoteRules != null) "remote" else "fallback"}/${if (remoteModels != null) "remote" else "fallback"}"
            val detail = "gpuRules=${if (remoteRules != null) "remote" else "fallback"}(${gpuRules.size}) modelList=${if (remoteModels != null) "remote" else "fallback"}(${models.size})"
            shouldDisable = gpuHit || modelHit
            // gpu_list wins when both the GPU and the model hit.
            reason = when {
                gpuHit -> "gpu_list"
                modelHit -> "model_list"
                else -> "none"
            }
            Log.i(
                TAG,
                "gpu=$renderer android=$versionMajor model=$model gpuHit=$gpuHit modelHit=$modelHit disable=$shouldDisable source=$reason $detail"
            )
        } catch (error: Exception) {
            Log.w(TAG, "decision failed, fallback disable=false: $error")
            reason = "unknown"
            shouldDisable = false
        }

        // disabled is written first, so a getter on another thread can see the new decision before
        // the other fields.
        disabled = shouldDisable
        decisionReason = reason
        gpu = renderer
        listSource = source
        rcFetchState = rcState
        coldStart = coldStartBucket
        // Taken from the snapshot even when the decision failed. It is null only when there is no
        // snapshot.
        animTextureGpus = snapshot?.animTextureRaw
        reportCrashlyticsKeys(
            disabled = shouldDisable,
            decisionSource = reason,
            glRenderer = renderer,
            listSource = source,
            rcFetch = rcState,
            coldStart = coldStartBucket,
        )
        return shouldDisable
    }

    /**
     * Continuations run inline on the completing thread, then the caller blocks in awaitTask until
     * the chain ends or the deadline passes. In the normal branch, onSuccessTask skips j() when
     * the first task fails, so the chain fails. The result is ok, failed or timeout, with a force_
     * prefix in the force branch, e.g. force_timeout.
     */
    private fun fetchRemoteState(
        remoteConfig: p_2,
        forceFetch: Boolean,
        minimumFetchIntervalSeconds: Long,
        deadlineUptimeMs: Long,
    ): String {
        val foregroundExecutor = Executor { it.run() }
        val activation = if (forceFetch) {
            // Force fetch even if the minimum interval has not elapsed.
            remoteConfig
                .n(0L)
                .h(foregroundExecutor) { fetched ->
                    Log.i(TAG, "force fetch finished success=${fetched.isSuccessful}")
                    remoteConfig.j()
                }
        } else {
            remoteConfig
                .n(minimumFetchIntervalSeconds)
                .onSuccessTask(foregroundExecutor) {
                    remoteConfig.j()
                }
        }
        val result = awaitTask(activation, deadlineUptimeMs, "fetch(force=$forceFetch)")
        return if (forceFetch) "force_$result" else result
    }

    /**
     * The anim-texture and fetch-time reads fall back to empty and 0 on error. A failure reading
     * the two denylist values is not caught here and reaches the caller.
     */
    private fun buildStartupSnapshot(remoteConfig: p_2, minimumFetchIntervalSeconds: Long): ImpellerConfigSnapshot {
        val gpuConfig = remoteConfig.u(RC_KEY_GPU_DENYLIST)
        val modelConfig = remoteConfig.u(RC_KEY_MODEL_DENYLIST)
        val animTextureRaw = try {
            remoteConfig.u(RC_KEY_ANIM_TEXTURE_GPUS).e()
        } catch (error: Exception) {
            Log.w(TAG, "anim texture key unavailable: ${error.javaClass.simpleName}")
            ""
        }
        val lastFetchTimeMillis = try {
            remoteConfig.q().b()
        } catch (error: Exception) {
            Log.w(TAG, "RC fetch metadata unavailable: ${error.javaClass.simpleName}")
            0L
        }
        // currentWallTimeMs uses wall-clock time, unlike the uptime-based deadline.
        return ImpellerConfigSnapshot(
            gpuRaw = gpuConfig.e(),
            modelRaw = modelConfig.e(),
            gpuRemote = gpuConfig.a() == 2,
            modelRemote = modelConfig.a() == 2,
            lastSuccessFetchMs = lastFetchTimeMillis,
            currentWallTimeMs = System.currentTimeMillis(),
            minimumFetchIntervalSeconds = minimumFetchIntervalSeconds,
            animTextureRaw = animTextureRaw,
        )
    }

    /**
     * Starts the chain without waiting, and nothing here touches the decision fields. The
     * completion listener only logs the elapsed time.
     */
    private fun applyCachedFastPath(remoteConfig: p_2, minimumFetchIntervalSeconds: Long) {
        Log.i(TAG, "cache-fast-path: using activated config; decision frozen before background refresh")
        val fetchStartedAt = SystemClock.uptimeMillis()
        val fetchExecutor = Executor { it.run() }
        remoteConfig
            .n(minimumFetchIntervalSeconds)
            .onSuccessTask(fetchExecutor) {
                remoteConfig.j()
            }
            .addOnCompleteListener(fetchExecutor, { task ->
                val elapsed = SystemClock.uptimeMillis() - fetchStartedAt
                Log.i(TAG, "background fetch finished in ${elapsed}ms success=${task.isSuccessful}")
            })
    }

    /**
     * Turns the task into ok, failed or timeout within what is left of the budget. The
     * AtomicBoolean carries the listener's outcome to the waiting thread. A task that completes
     * after the timeout still logs, but the value returned here stays timeout.
     */
    private fun <T> awaitTask(task: Task<T>, deadlineUptimeMs: Long, label: String): String {
        val startedAt = SystemClock.uptimeMillis()
        val latch = CountDownLatch(1)
        val success = AtomicBoolean(false)
        task.addOnCompleteListener(Executor { it.run() }, { done ->
            success.set(done.isSuccessful)
            val elapsed = SystemClock.uptimeMillis() - startedAt
            Log.i(TAG, "$label task finished in ${elapsed}ms success=${done.isSuccessful}")
            latch.countDown()
        })
        // The remaining time is clamped at 0. With 1000 ms left it waits up to 1000 ms. With the
        // deadline already passed it returns at once, and the result is timeout unless the
        // listener has already counted down.
        val waited = latch.await((deadlineUptimeMs - SystemClock.uptimeMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        val result = when {
            !waited -> "timeout"
            success.get() -> "ok"
            else -> "failed"
        }
        val elapsed = SystemClock.uptimeMillis() - startedAt
        Log.i(TAG, "$label wait=$result elapsed=${elapsed}ms")
        return result
    }

    /**
     * All writes share one try. A failure at getInstance skips every key, while a failure partway
     * through leaves earlier keys set. gl_renderer_decision always gets a value, but gl_renderer
     * is written only for a non-empty renderer.
     */
    private fun reportCrashlyticsKeys(
        disabled: Boolean,
        decisionSource: String,
        glRenderer: String?,
        listSource: String,
        rcFetch: String,
        coldStart: String,
    ) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("impeller_flag", if (disabled) "off" else "on")
            crashlytics.setCustomKey("impeller_decision_source", decisionSource)
            crashlytics.setCustomKey("gl_renderer_decision", glRenderer ?: "unavailable")
            crashlytics.setCustomKey("impeller_list_source", listSource)
            crashlytics.setCustomKey("impeller_rc_fetch", rcFetch)
            crashlytics.setCustomKey("impeller_cold_start", coldStart)
            // crashed_last_run is skipped when the monitor has no cached state.
            val crashState = ImpellerCrashMonitor.cachedState
            if (crashState != null) {
                crashlytics.setCustomKey("crashed_last_run", crashState.lastRunCrashed.toString())
            }
            if (!glRenderer.isNullOrEmpty()) {
                crashlytics.setCustomKey("gl_renderer", glRenderer)
            }
        } catch (error: Exception) {
            Log.w(TAG, "crashlytics custom key failed: $error")
        }
    }

    /**
     * For example, 3 gives "3", 7 gives "4-10", 50 gives "11-50" and 51 gives "50+".
     */
    private fun bucketColdStarts(count: Int): String {
        return when {
            count <= 3 -> count.toString()
            count <= 10 -> "4-10"
            count <= 50 -> "11-50"
            else -> "50+"
        }
    }

    /**
     * The stored count starts at 0, so the first start is bucket "1". Any exception gives
     * "unknown" instead of a bucket.
     */
    private fun incrementColdStartCount(context: Context): String {
        return try {
            val prefs = context.getSharedPreferences("impeller_config", Context.MODE_PRIVATE)
            val count = prefs.getInt("cold_start_count", 0) + 1
            prefs.edit().putInt("cold_start_count", count).apply()
            bucketColdStarts(count)
        } catch (error: Exception) {
            Log.w(TAG, "cold start count failed: $error")
            "unknown"
        }
    }

    /**
     * Returns null, meaning use the built-in list, for an empty string, text that is not a JSON
     * object, or a flavor disable. A missing or non-array params is parsed as an empty array.
     * Exceptions thrown by parseParams are not caught here.
     */
    private fun <T> parseRemoteList(
        raw: String,
        rcKey: String,
        flavorKey: String,
        parseParams: (JSONArray) -> T,
    ): T? {
        if (raw.isEmpty()) return null
        val top = try {
            JSONObject(raw)
        } catch (error: JSONException) {
            Log.w(TAG, "parse $rcKey top-level JSON failed, fallback to builtin: $error")
            return null
        }
        if (top.isDisabledForFlavor(flavorKey)) {
            Log.i(TAG, "$rcKey disabled for flavor=$flavorKey, fallback to builtin")
            return null
        }
        val params = top.optJSONArray("params") ?: JSONArray()
        return parseParams(params)
    }

    /**
     * Disabled when forceDisable is true, or when any non-blank entry in disabledInVersions covers
     * TARGET_VERSION. A missing platformConfigs, flavor object or array means not disabled.
     */
    internal fun JSONObject.isDisabledForFlavor(flavorKey: String): Boolean {
        val configs = optJSONObject("platformConfigs") ?: return false
        val platformConfig = configs.optJSONObject(flavorKey) ?: return false
        if (platformConfig.optBoolean("forceDisable", false)) return true
        val disabledVersions = platformConfig.optJSONArray("disabledInVersions") ?: return false
        for (index in 0 until disabledVersions.length()) {
            val versionSpec = disabledVersions.optString(index, "").trim()
            if (versionSpec.isEmpty()) continue
            if (versionSpec.isDisabledInVersion(TARGET_VERSION)) return true
        }
        return false
    }

    /**
     * A spec without '-' must equal the version exactly. A spec with one '-' is an inclusive
     * range, e.g. "6.30.0-6.40" covers 6.39.0. A spec such as "6-7-8" splits into three parts and
     * never matches.
     */
    private fun String.isDisabledInVersion(current: String): Boolean {
        if (!contains("-")) {
            return compareVersions(current, this) == 0
        }
        val parts = split("-").map { it.trim() }
        if (parts.size != 2) return false
        return compareVersions(current, parts[0]) >= 0 &&
            compareVersions(current, parts[1]) <= 0
    }

    private fun compareVersions(current: String, target: String): Int {
        val currentParts = current.split(".")
        val targetParts = target.split(".")
        for (index in 0 until 3) {
            val currentPart = currentParts.getOrNull(index)?.toIntOrNull() ?: 0
            val targetPart = targetParts.getOrNull(index)?.toIntOrNull() ?: 0
            if (currentPart != targetPart) {
                return currentPart.compareTo(targetPart)
            }
        }
        return 0
    }

    /**
     * Blank entries are dropped and duplicates collapse, while the insertion order is kept.
     */
    private fun JSONArray.parseModelDenylist(): Set<String> {
        val items = linkedSetOf<String>()
        for (index in 0 until length()) {
            val item = optString(index, "").trim().lowercase(Locale.ROOT)
            if (item.isNotEmpty()) {
                items.add(item)
            }
        }
        return items
    }

    /**
     * Entries that are not objects or have a blank gpu are logged and skipped, so a remote list
     * can shrink to empty.
     */
    internal fun parseGpuDenylist(array: JSONArray): List<GpuRule> {
        val out = mutableListOf<GpuRule>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index)
            val rule = item?.let { parseGpuRule(it) }
            if (rule != null) {
                out.add(rule)
            } else {
                Log.w(TAG, "skip malformed gpu_denylist entry at index $index: $item")
            }
        }
        return out
    }

    private fun parseGpuRule(item: JSONObject): GpuRule? {
        val gpu = item.optString("gpu", "").trim()
        if (gpu.isEmpty()) return null

        // With no os array, the rule applies to every version. An os array whose elements all fail
        // to parse gives an empty list, which never matches.
        val osSpecs = item.optJSONArray("os") ?: return GpuRule(gpu, null)
        val versions = mutableListOf<OsVersionRule>()
        for (index in 0 until osSpecs.length()) {
            val element = osSpecs.get(index)
            val parsed = parseOsRule(element)
            if (parsed != null) {
                versions.add(parsed)
            } else {
                Log.w(TAG, "skip malformed os element for gpu=$gpu at index $index: ${osSpecs.get(index)}")
            }
        }
        return GpuRule(gpu, versions)
    }

    /**
     * Accepts Int, Long, and strings such as "15" (Exact), "+15" (AtLeast) and "13-15" (Range).
     * Anything else returns null, including a double such as 15.0, "-5" (empty min) and
     * "14-15-16". A Long is narrowed with toInt.
     */
    private fun parseOsRule(element: Any): OsVersionRule? {
        if (element is Int) {
            return OsVersionRule.Exact(element)
        }
        if (element is Long) {
            return OsVersionRule.Exact(element.toInt())
        }
        if (element is String) {
            val spec = element.trim()
            if (spec.startsWith("+")) {
                val number = spec.substring(1).toIntOrNull() ?: return null
                return OsVersionRule.AtLeast(number)
            }
            if (spec.contains("-")) {
                val parts = spec.split("-")
                if (parts.size != 2) return null
                val min = parts[0].trim().toIntOrNull() ?: return null
                val max = parts[1].trim().toIntOrNull() ?: return null
                return OsVersionRule.Range(min, max)
            }
            if (spec.toIntOrNull() != null) {
                return OsVersionRule.Exact(spec.toInt())
            }
        }
        return null
    }

    /**
     * For example, "14" gives 14, "8.1.0" gives 8, and a release with no leading digit gives null.
     */
    internal fun getAndroidMajorVersion(): Int? {
        val release = Build.VERSION.RELEASE ?: ""
        return Regex("^\\d+").find(release)?.value?.toIntOrNull()
    }

    /**
     * Both sides are normalized, then matched as substrings. For example, "Adreno (TM) 740"
     * becomes "adreno 740", which contains the rule "adreno 740". A rule also matches any longer
     * renderer name that contains it. An empty renderer or an empty rule list gives false.
     */
    internal fun matchesGpuRules(
        rendererRaw: String?,
        rules: List<GpuRule>,
        androidMajor: Int?,
    ): Boolean {
        val renderer = rendererRaw.orEmpty()
        if (renderer.isEmpty() || rules.isEmpty()) return false
        val normalizedRenderer = normalizeGpu(renderer)
        return rules.any { rule ->
            val matchedGpu = normalizedRenderer.contains(normalizeGpu(rule.gpu))
            matchedGpu && matchesVersions(rule.os, androidMajor)
        }
    }

    /**
     * The order of checks matters: a null os matches even when the Android version is unknown,
     * whereas an os list needs a known version.
     */
    private fun matchesVersions(os: List<OsVersionRule>?, androidMajor: Int?): Boolean {
        if (os == null) return true
        if (androidMajor == null) return false
        if (os.isEmpty()) return false
        return os.any { it.matches(androidMajor) }
    }

    private fun normalizeGpu(value: String): String {
        return value
            .lowercase(Locale.ROOT)
            .replace("(tm)", "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
