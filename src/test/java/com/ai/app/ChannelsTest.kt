/*
 * Launches MainActivity with a stored renderer and no Remote Config backend, then checks the app's
 * other channels through AppHost: GPU info, installed apps, audio routing and the performance
 * monitor. Replies are read as plain maps and compared either with what Robolectric's shadows were
 * set to or with what /proc on this machine reports.
 */
package com.ai.app

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private lateinit var engine: FlutterEngine

    @Before
    fun launch() {
        // With no backend file, the Remote Config fetch fails.
        AppHost.freshProcess(null)
        engine = AppHost.launch("Mali-G78 MC14").get().flutterEngine!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun map(value: Any?) = value as Map<String, Any?>

    @Test
    fun gpuInfoReportsTheDecisionAndNoGlStrings() {
        val info = map(AppHost.call(engine, "crushon/gpu_info", "getGpuInfo").value)
        assertEquals("on", info["impeller_flag"])
        assertEquals("impeller", info["render_backend"])
        // No remote animated-texture list was fetched, so its source reads empty; the GL vendor is
        // null or blank.
        assertEquals("empty", info["anim_texture_list_source"])
        assertTrue(info["gl_vendor"].let { it == null || it == "" })
    }

    @Test
    fun installedAppsListsNonSystemPackagesSorted() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        // Installs a package into the shadow package manager with the given application flags.
        fun install(name: String, flags: Int) = shadowOf(packageManager).installPackage(
            PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags }
            },
        )
        install("org.zeta", 0)
        install("net.alpha", 0)
        // FLAG_SYSTEM marks this package as a system package, which the list leaves out.
        install("android.system.ui", ApplicationInfo.FLAG_SYSTEM)
        val apps = map(AppHost.call(engine, "crushon/installed_apps", "getInstalledApps").value)
        assertEquals(true, apps["supported"])
        // The app's own package is listed and sorted by name with the others. totalCount is 4
        // because it also counts the system package.
        assertEquals(listOf("com.ai.app", "net.alpha", "org.zeta"), apps["packages"])
        assertEquals(4, apps["totalCount"])

        // Once the app's package info requests no permissions, the reply holds only supported
        // false.
        shadowOf(packageManager).getInternalMutablePackageInfo("com.ai.app").requestedPermissions = arrayOf()
        assertEquals(mapOf("supported" to false), AppHost.call(engine, "crushon/installed_apps", "getInstalledApps").value)
    }

    @Test
    fun audioRouteSwitchesSpeakerAndEarpiece() {
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
        assertTrue(AppHost.call(engine, "crushon/audio_route", "speaker").done)
        // speaker switches to MODE_IN_COMMUNICATION with the speakerphone on and requests audio
        // focus for STREAM_MUSIC.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertTrue(audioManager.isSpeakerphoneOn)
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audioManager).lastAudioFocusRequest.streamType)

        assertTrue(AppHost.call(engine, "crushon/audio_route", "earpiece").done)
        // earpiece turns the speakerphone off and requests transient focus on STREAM_VOICE_CALL.
        assertEquals(false, audioManager.isSpeakerphoneOn)
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audioManager).lastAudioFocusRequest.streamType)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audioManager).lastAudioFocusRequest.durationHint)

        assertTrue(AppHost.call(engine, "crushon/audio_route", "loud").notImplemented)
    }

    @Test
    fun performanceMonitorReportsThisMachine() {
        val channel = "crushon_performance_monitor"
        assertEquals(true, AppHost.call(engine, channel, "isPerformanceMonitoringSupported").value)
        val device = map(AppHost.call(engine, channel, "getDeviceInfo").value)
        assertEquals(35, device["sdkVersion"])
        val memory = map(AppHost.call(engine, channel, "getMemoryInfo").value)
        // launch copied this machine's /proc/meminfo into the shadow MemoryInfo, so the total is
        // positive and the usage percentage lies between 0 and 100.
        assertTrue(memory["totalMemory"] as Double > 0.0)
        assertTrue(memory["memoryUsagePercentage"] as Double in 0.0..100.0)
        assertTrue(AppHost.call(engine, channel, "getFps").notImplemented)

        // The plugin's figures over an interval in which this thread keeps one core busy must match
        // what /proc reads around the same two samples.
        fun jiffies(): Triple<Long, Long, Long> {
            // The first /proc/stat line is the aggregate cpu line; after its label come jiffy
            // counters, which are summed for the total, with index 3 holding the idle count.
            val cpu = File("/proc/stat").readLines().first().trim().split(Regex("\\s+")).drop(1).map { it.toLong() }
            // Splitting after the closing parenthesis skips the command name, which may contain
            // spaces. That makes index 0 the state field, so indexes 11 and 12 are utime and
            // stime.
            val self = File("/proc/self/stat").readText().substringAfter(')').trim().split(' ')
            return Triple(cpu.sum(), cpu[3], self[11].toLong() + self[12].toLong())
        }
        val before = jiffies()
        // The first call has no earlier sample to compare with and answers null.
        assertNull(AppHost.call(engine, channel, "getCpuInfo").value)
        val spinUntil = System.nanoTime() + 400_000_000L
        var spins = 0L
        // Keeps one core busy for 0.4 s between the plugin's two samples.
        while (System.nanoTime() < spinUntil) spins++
        val cpu = map(AppHost.call(engine, channel, "getCpuInfo").value)
        val after = jiffies()
        val total = (after.first - before.first).toDouble()
        // Busy jiffies over total: with 800 total and 600 idle, 100 * (800 - 600) / 800 = 25%. The
        // 10-point tolerance covers the /proc reads not landing at the same instants as the
        // plugin's samples.
        assertEquals(100.0 * (total - (after.second - before.second)) / total, cpu["cpuUsagePercentage"] as Double, 10.0)
        // The process's utime plus stime over the machine-wide total: one busy core out of eight
        // shows about 12.5%.
        assertEquals(100.0 * (after.third - before.third) / total, cpu["appCpuUsagePercentage"] as Double, 10.0)
        assertEquals(Runtime.getRuntime().availableProcessors(), cpu["cpuCoreCount"])

        Thread.sleep(50)
        val system = map(AppHost.call(engine, channel, "getSystemPerformanceInfo").value)
        // The combined report holds exactly the memory section, the CPU section and a timestamp.
        assertEquals(setOf("memoryInfo", "cpuInfo", "timestamp"), system.keys)
    }
}
