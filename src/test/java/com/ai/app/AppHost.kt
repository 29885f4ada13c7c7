/*
 * The host's part, shared by the start example and the tests: what Android and the Dart side do
 * around MainActivity under Robolectric.
 */
package com.ai.app

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import app.render.DecisionLatch
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowProcess
import u5.p_2

object AppHost {
    /**
     * Tests only: forgets what ImpellerDenylist, its latch, the crash monitor and the Remote Config
     * stand-in keep for the process, as a new process would, and points the stand-in's backend at
     * [remoteConfigFile] (none: the fetch fails).
     */
    fun freshProcess(remoteConfigFile: String?) {
        fun clear(owner: Class<*>, target: Any?, name: String) =
            owner.getDeclaredField(name).apply { isAccessible = true }.set(target, null)
        val latch = ImpellerDenylist::class.java.getDeclaredField("decider").apply { isAccessible = true }.get(null)
        clear(DecisionLatch::class.java, latch, "cached")
        clear(ImpellerDenylist::class.java, null, "disabled")
        clear(ImpellerCrashMonitor::class.java, null, "cachedState")
        clear(p_2::class.java, null, "instance")
        if (remoteConfigFile == null) {
            System.clearProperty(p_2.BACKEND_PROPERTY)
        } else {
            System.setProperty(p_2.BACKEND_PROPERTY, remoteConfigFile)
        }
    }

    /** Stores [renderer] as a device that probed its GPU before would, then launches MainActivity. */
    fun launch(renderer: String?): ActivityController<MainActivity> {
        // Robolectric reports pid 0; the CPU sampling reads /proc/PID/stat of this JVM instead.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        // Robolectric reports no memory; the device's figures are this machine's.
        val meminfo = File("/proc/meminfo").readLines().associate { line ->
            line.substringBefore(':') to line.substringAfter(':').trim().substringBefore(' ').toLong() * 1024L
        }
        val activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        shadowOf(activityManager).setMemoryInfo(
            ActivityManager.MemoryInfo().apply {
                totalMem = meminfo.getValue("MemTotal")
                availMem = meminfo.getValue("MemAvailable")
            },
        )
        if (renderer != null) {
            RuntimeEnvironment.getApplication()
                .getSharedPreferences("impeller_config", Context.MODE_PRIVATE)
                .edit().putString("gl_renderer", renderer).commit()
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Sends a method call as the Dart side does and idles the main looper until the reply. */
    fun call(engine: FlutterEngine, channel: String, method: String, arguments: Any? = null): Reply =
        send(engine, channel, method, arguments).await()

    fun send(engine: FlutterEngine, channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { engine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it) }

    /** A JSON object's text as the plain maps, lists and numbers that a channel delivers. */
    fun arguments(json: String): Any? = plain(JSONObject(json))

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    class Reply : MethodChannel.Result {
        @Volatile var done = false
            private set
        var value: Any? = null
            private set
        var code: String? = null
            private set
        var message: String? = null
            private set
        var details: Any? = null
            private set
        var notImplemented = false
            private set

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            code = errorCode
            message = errorMessage
            details = errorDetails
            done = true
        }

        override fun notImplemented() {
            notImplemented = true
            done = true
        }

        fun await(timeoutMs: Long = 10_000): Reply {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!done && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return this
        }

        override fun toString(): String = when {
            !done -> "no reply"
            notImplemented -> "notImplemented"
            code != null -> "error $code: $message (details: $details)"
            else -> "success $value"
        }
    }
}
