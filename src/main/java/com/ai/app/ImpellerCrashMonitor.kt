/*
 * Decides once per process whether the previous run ended in a crash, a native crash or an ANR
 * while the app was at least visible. It reads the platform's historical process exit records on
 * API 30 and above. A stored checkpoint ensures each exit record is judged only once. evaluate
 * caches the resulting CrashState for readers of cachedState. tryClaimForceFetch separately limits
 * a forced fetch to once per hour, using a timestamp in the same preferences file.
 */
package com.ai.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log

/**
 * 通过 ApplicationExitInfo 判断上次运行是否以崩溃方式退出
 * （reason ∈ {CRASH, CRASH_NATIVE, ANR}）。
 *
 * 每个进程只求值一次，结果缓存在 [cachedState]。
 */
object ImpellerCrashMonitor {

    /** 上次运行的退出状态。 */
    data class CrashState(val lastRunCrashed: Boolean, val lastExitReason: Int?) {
        override fun toString(): String =
            "State(lastRunCrashed=$lastRunCrashed, lastExitReason=$lastExitReason)"
    }

    /** 中性状态：SDK < 30、无新的退出记录或求值失败时使用。 */
    private val neutralState = CrashState(lastRunCrashed = false, lastExitReason = null)

    /** 已缓存的求值结果，尚未求值时为 null。 */
    @Volatile
    var cachedState: CrashState? = null
        private set

    /**
     * 求值并缓存上次运行的退出状态；已有缓存时直接返回缓存。
     */
    @Synchronized
    fun evaluate(context: Context): CrashState {
        // evaluate is synchronized and the field is volatile, so concurrent first calls compute
        // only once and later unlocked reads see the stored result.
        cachedState?.let { return it }
        val state = try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) neutralState else detectLastRunCrash(context)
        } catch (e: Exception) {
            Log.w(TAG, "evaluate failed, neutral fallback: $e")
            neutralState
        }
        cachedState = state
        return state
    }

    private fun detectLastRunCrash(context: Context): CrashState {
        val prefs = context.getSharedPreferences("impeller_config", Context.MODE_PRIVATE)
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val exitInfos = am.getHistoricalProcessExitReasons(context.packageName, 0, 16)
        // 只看本进程、且晚于上次检查点的退出记录
        val checkpoint = prefs.getLong("crash_exit_checkpoint_ms", 0L)
        // Only records whose process name equals the package name and that are newer than the
        // checkpoint count, so records already handled by an earlier launch are skipped.
        val newExits = exitInfos.filter { it.processName == context.packageName && it.timestamp > checkpoint }
        if (newExits.isEmpty()) {
            return neutralState
        }
        // 同步提交新的检查点；提交失败则本次不做检测
        if (!prefs.edit().putLong("crash_exit_checkpoint_ms", newExits.maxOf { it.timestamp }).commit()) {
            Log.w(TAG, "checkpoint commit failed, skip detection this boot")
            return neutralState
        }
        // 取第一条退出时至少处于可见级别的记录
        val visibleExit = newExits.firstOrNull { it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE }
        if (visibleExit == null) return CrashState(lastRunCrashed = false, lastExitReason = -1)
        val crashed = crashExitReasons.contains(visibleExit.reason)
        if (crashed) {
            Log.i(
                TAG,
                "previous foreground exit: reason=${visibleExit.reason} importance=${visibleExit.importance} desc=${visibleExit.description}"
            )
        }
        return CrashState(lastRunCrashed = crashed, lastExitReason = visibleExit.reason)
    }

    /**
     * 尝试占用一次强制拉取：距上次占用不足 1 小时则拒绝；
     * 时间戳提交失败或发生异常时同样拒绝。
     */
    fun tryClaimForceFetch(context: Context): Boolean {
        return try {
            val prefs = context.getSharedPreferences("impeller_config", Context.MODE_PRIVATE)

            val now = System.currentTimeMillis()
            val lastFetch = prefs.getLong("crash_last_force_fetch_ms", 0L)
            // 只有有效的历史时间戳（1..now）才参与节流判断
            if (lastFetch in 1..now && now - lastFetch < 3_600_000L) {
                Log.i(TAG, "force fetch throttled, last=${now - lastFetch}ms ago")
                return false
            }

            if (!prefs.edit().putLong("crash_last_force_fetch_ms", now).commit()) {
                Log.w(TAG, "force fetch stamp commit failed, deny claim")
                return false
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "tryClaimForceFetch failed: $e")
            false
        }
    }

    private const val TAG = "ImpellerCrashMonitor"
    private val crashExitReasons = setOf(
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR
    )
}
