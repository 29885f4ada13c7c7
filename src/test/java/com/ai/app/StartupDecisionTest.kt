/*
 * Checks the startup render decision end to end. Each start clears process state with
 * freshProcess, writes a Remote Config file built by config, stores a renderer and launches
 * MainActivity. The outcome is read two ways: as the single Impeller shell argument the engine
 * received, and as the GPU-info map. That map names the deciding list, where each list came from,
 * how the fetch ended and whether the animated-texture plugin registered. Exit records added to
 * the shadow ActivityManager drive the crash checks.
 */
package com.ai.app

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ApplicationExitInfo
import animatedtexture.AnimatedTexturePlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class StartupDecisionTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val noGpuRules = """{"params": []}"""

    /** A new process's start with [renderer] stored and [remoteConfig] as the backend (null: none). */
    private fun start(renderer: String?, remoteConfig: String?): MainActivity {
        // A temporary file is written only when a config is given; null leaves the backend unset,
        // so the fetch fails.
        AppHost.freshProcess(remoteConfig?.let { folder.newFile().apply { writeText(it) }.path })
        return AppHost.launch(renderer).get()
    }

    /**
     * Both Impeller denylists default to an empty params list, and anim_texture_gpus is added only
     * when given.
     */
    private fun config(gpu: String = noGpuRules, model: String = noGpuRules, anim: String? = null): String =
        """{"impeller_gpu_denylist": $gpu, "impeller_model_denylist": $model""" +
            (anim?.let { """, "anim_texture_gpus": $it""" } ?: "") + "}"

    /**
     * single() also fails the test unless the engine received exactly one shell argument.
     */
    private fun MainActivity.impellerArg(): String = flutterEngine!!.shellArgs.toList().single()

    @Suppress("UNCHECKED_CAST")
    private fun MainActivity.gpuInfo(): Map<String, Any?> =
        AppHost.call(flutterEngine!!, "crushon/gpu_info", "getGpuInfo").value as Map<String, Any?>

    @Test
    fun remoteGpuRuleTurnsImpellerOffOnlyOnItsAndroidVersions() {
        val hit = start("Mali-G57 MC2", config(gpu = """{"params": [{"gpu": "mali-g57", "os": ["13-15"]}]}"""))
        // Limited to 13-15, the GPU rule hits and turns Impeller off, and the backend becomes
        // skia.
        assertEquals("--enable-impeller=false", hit.impellerArg())
        val info = hit.gpuInfo()
        assertEquals("gpu_list", info["impeller_decision_source"])
        assertEquals("remote/remote", info["impeller_list_source"])
        assertEquals("ok", info["impeller_rc_fetch"])
        // The cold-start count goes 1 then 2 across the two starts in this test, so it survives
        // freshProcess.
        assertEquals("1", info["impeller_cold_start"])
        assertEquals("off", info["impeller_flag"])
        assertEquals("skia", info["render_backend"])
        assertEquals("Mali-G57 MC2", info["gl_renderer_decision"])

        val miss = start("Mali-G57 MC2", config(gpu = """{"params": [{"gpu": "mali-g57", "os": ["+16"]}]}"""))
        // The same rule limited to +16 misses, so Impeller stays on and no list decides.
        assertEquals("--enable-impeller=true", miss.impellerArg())
        assertEquals("none", miss.gpuInfo()["impeller_decision_source"])
        assertEquals("2", miss.gpuInfo()["impeller_cold_start"])
    }

    @Test
    fun modelListHitTurnsImpellerOff() {
        // The model entry is padded with spaces and still hits.
        val activity = start("Mali-G57 MC2", config(model = """{"params": [" Robolectric "]}"""))
        assertEquals("--enable-impeller=false", activity.impellerArg())
        assertEquals("model_list", activity.gpuInfo()["impeller_decision_source"])
    }

    @Test
    fun builtInListDecidesWhenRemoteConfigHasNoValue() {
        val activity = start("Adreno (TM) 740", null)
        // With no backend, the fetch ends failed and both lists fall back to the built-in ones,
        // which turn Impeller off for this renderer.
        assertEquals("--enable-impeller=false", activity.impellerArg())
        val info = activity.gpuInfo()
        assertEquals("gpu_list", info["impeller_decision_source"])
        assertEquals("fallback/fallback", info["impeller_list_source"])
        assertEquals("failed", info["impeller_rc_fetch"])
    }

    @Test
    fun flavorDisableFallsBackToBuiltInList() {
        val disabled = """{"params": [], "platformConfigs": {"stripe": {"disabledInVersions": ["6.30.0-6.40"]}}}"""
        val activity = start("Adreno (TM) 740", config(gpu = disabled))
        assertEquals("--enable-impeller=false", activity.impellerArg())
        // A platform config disabling the GPU list for a version range sends that list to
        // fallback, while the model list stays remote.
        assertEquals("fallback/remote", activity.gpuInfo()["impeller_list_source"])
    }

    @Test
    fun animTextureGateRegistersThePluginOnlyOnARemoteHit() {
        val adreno = """{"gpu": "adreno 740"}"""
        // Each case is a config, the expected source and whether the plugin registers. The cases
        // are: a matching entry, a non-matching one, a GPU also on the Impeller denylist (source
        // skia), an empty list, and forceDisable.
        val cases = listOf(
            Triple(config(anim = """{"params": [$adreno]}"""), "remote", true),
            Triple(config(anim = """{"params": [{"gpu": "mali"}]}"""), "remote", false),
            Triple(config(gpu = """{"params": [$adreno]}""", anim = """{"params": [$adreno]}"""), "skia", false),
            Triple(config(anim = """{"params": []}"""), "empty", false),
            Triple(config(anim = """{"params": [$adreno], "platformConfigs": {"stripe": {"forceDisable": true}}}"""), "disabled", false),
        )
        for ((remoteConfig, source, hit) in cases) {
            // Each case gets a fresh start, so registration reflects that case alone.
            val activity = start("Adreno (TM) 740", remoteConfig)
            val info = activity.gpuInfo()
            assertEquals(source, info["anim_texture_list_source"])
            assertEquals(hit.toString(), info["anim_texture_hit"])
            val plugin = activity.flutterEngine!!.plugins.get(AnimatedTexturePlugin::class.java)
            if (hit) assertNotNull(plugin) else assertNull(plugin)
        }
    }

    @Test
    fun visibleCrashInLastRunForcesOneFetchAnHour() {
        val activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        fun exit(reason: Int, importance: Int, timestamp: Long) = shadowOf(activityManager).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName("com.ai.app").setReason(reason)
                .setImportance(importance).setTimestamp(timestamp).build(),
        )
        val now = System.currentTimeMillis()
        // A foreground crash 2 s ago makes the next start report crashed_last_run and force a
        // fetch, which is recorded as force_ok.
        exit(ApplicationExitInfo.REASON_CRASH, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, now - 2_000)
        val first = start("Mali-G57 MC2", config()).gpuInfo()
        assertEquals("true", first["crashed_last_run"])
        assertEquals(ApplicationExitInfo.REASON_CRASH.toString(), first["last_exit_reason"])
        assertEquals("force_ok", first["impeller_rc_fetch"])

        // A later ANR while visible still counts as a crash, but the forced fetch is not repeated
        // so soon after the first one.
        exit(ApplicationExitInfo.REASON_ANR, RunningAppProcessInfo.IMPORTANCE_VISIBLE, now - 1_000)
        val second = start("Mali-G57 MC2", config()).gpuInfo()
        assertEquals("true", second["crashed_last_run"])
        assertEquals("ok", second["impeller_rc_fetch"])

        // A crash while cached is now the newest exit and does not count, so last_exit_reason
        // reads -1.
        exit(ApplicationExitInfo.REASON_CRASH, RunningAppProcessInfo.IMPORTANCE_CACHED, now)
        val background = start("Mali-G57 MC2", config()).gpuInfo()
        assertEquals("false", background["crashed_last_run"])
        assertEquals("-1", background["last_exit_reason"])
    }
}
