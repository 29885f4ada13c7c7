/*
 * Hosts the Flutter UI and connects native helpers to it. getFlutterShellArgs consults
 * ImpellerDenylist to pick the Impeller flag and calls AnimTextureGate.evaluate.
 * configureFlutterEngine reads AnimTextureGate.cachedHit to decide whether to register
 * AnimatedTexturePlugin, then sets up three MethodChannels for GPU info, installed apps and audio
 * routing. The GPU and installed-apps handlers gather data on a new thread and post the reply back
 * through a main-looper Handler. Pause, resume and memory-trim callbacks are forwarded to the
 * plugin only when it was registered. PerformanceMonitorPlugin is registered on every start.
 */
package com.ai.app

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import animatedtexture.AnimatedTexturePlugin
import app.performance.PerformanceMonitorPlugin
import app.render.AnimTextureGate
import app.render.GpuInfoReader
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 主 Activity。
 *
 * 按 AnimTextureGate 的结果注册 AnimatedTexture 插件，并注册 GPU 信息、
 * 已安装应用与音频路由三个 MethodChannel。
 */
class MainActivity : FlutterActivity() {

    // 仅在 AnimTextureGate 命中时注册并持有插件，否则为 null。
    private var plugin: AnimatedTexturePlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The value is compared with true, so a null cachedHit (no answer from the gate) skips
        // registration just as false does.
        if (AnimTextureGate.getCachedHit() == true) {
            flutterEngine.plugins.add(AnimatedTexturePlugin())
            // The instance is read back from the engine's plugin registry; the safe cast leaves
            // plugin null if the lookup returns nothing or another type.
            plugin = flutterEngine.plugins.get(AnimatedTexturePlugin::class.java)
                as? AnimatedTexturePlugin
        }
        flutterEngine.plugins.add(PerformanceMonitorPlugin())

        // GPU 信息 MethodChannel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, GPU_INFO_CHANNEL)
            .setMethodCallHandler(::handleGpuInfo)

        // 已安装应用 MethodChannel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, INSTALLED_APPS_CHANNEL)
            .setMethodCallHandler(::handleInstalledApps)

        // 音频路由 MethodChannel：切换听筒/扬声器
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, AUDIO_ROUTE_CHANNEL)
            .setMethodCallHandler(::handleAudioRoute)
    }

    private fun handleInstalledApps(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getInstalledApps" -> {
                try {
                    // 读取本应用在 manifest 中声明的权限
                    val info = applicationContext.packageManager.getPackageInfo(
                        packageName,
                        android.content.pm.PackageManager.GET_PERMISSIONS
                    )
                    // requestedPermissions can be null when the manifest declares no permissions,
                    // and that case counts as not declared.
                    val hasQueryAll = info.requestedPermissions?.contains(
                        "android.permission.QUERY_ALL_PACKAGES"
                    ) ?: false
                    if (!hasQueryAll) {
                        // manifest 没声明 QUERY_ALL_PACKAGES → 平台不支持
                        result.success(mapOf("supported" to false))
                        return
                    }
                    // 在后台线程收集，结果回主线程投递
                    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
                    // Failures inside the thread are reported by collectInstalledApps itself; the
                    // catch below only covers the permission lookup and starting the thread.
                    Thread {
                        collectInstalledApps(this, mainHandler, result)
                    }.start()
                } catch (e: Exception) {
                    result.error("installed_apps_failed", e.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun handleAudioRoute(call: MethodCall, result: MethodChannel.Result) {
        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (call.method) {
            "speaker" -> {
                // Both routes use communication mode and differ only in the speakerphone flag and
                // the stream passed to the focus request.
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = true
                // The return value of the focus request is ignored, so success is replied even if
                // focus is refused; the null listener means focus-loss events are not observed.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                result.success(null)
            }
            "earpiece" -> {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = false
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun handleGpuInfo(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getGpuInfo" -> {
                // 在后台线程收集，结果回主线程投递
                val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
                // A MethodChannel Result must be answered on the platform main thread, so the
                // worker thread only gathers data and collectGpuInfo posts the reply through
                // mainHandler.
                Thread { collectGpuInfo(this, mainHandler, result) }.start()
            }
            else -> result.notImplemented()
        }
    }

    override fun onPause() {
        super.onPause()
        // plugin 为 null 时不做任何事
        plugin?.pauseAll()
    }

    override fun onResume() {
        super.onResume()
        // plugin 为 null 时不做任何事
        plugin?.resumeAll()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // plugin 为 null 时不做任何事
        plugin?.onTrimMemory(level)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 必须在 super.onCreate 之前调用
        H.b_2.b.a(this)
        super.onCreate(savedInstanceState)
    }

    override fun getFlutterShellArgs(): io.flutter.embedding.engine.FlutterShellArgs {
        // ImpellerDenylist.decide 为 true 时关闭 Impeller，否则显式开启
        val disableImpeller = ImpellerDenylist.decide(this)
        AnimTextureGate.evaluate()
        val args = super.getFlutterShellArgs()
        if (disableImpeller) {
            args.add("--enable-impeller=false")
        } else {
            args.add("--enable-impeller=true")
        }
        return args
    }

    companion object {
        private const val GPU_INFO_CHANNEL = "crushon/gpu_info"
        private const val AUDIO_ROUTE_CHANNEL = "crushon/audio_route"
        private const val INSTALLED_APPS_CHANNEL = "crushon/installed_apps"

        /**
         * 在调用方已起的后台线程中拼装 GPU / 渲染相关信息，
         * 再通过 mainHandler 回主线程 reply。
         */
        private fun collectGpuInfo(activity: MainActivity, mainHandler: android.os.Handler, result: MethodChannel.Result) {
            // impeller_flag：null→"unknown"，disable→"off"，否则→"on"
            val disableImpellerLive = ImpellerDenylist.getDisabled()
            // Below API 29 the backend is always reported as skia, whatever the flag says. For
            // example, on API 28 with getDisabled() returning false, the payload holds
            // render_backend skia but impeller_flag on. A null flag reports unknown.
            val renderBackend = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                when (disableImpellerLive) {
                    null -> "unknown"
                    true -> "skia"
                    false -> "impeller"
                }
            } else {
                "skia"
            }
            val impellerFlag = when (disableImpellerLive) {
                null -> "unknown"
                true -> "off"
                false -> "on"
            }
            val baseMap = GpuInfoReader.loadAndPersist(activity.applicationContext)
            // The persisted GPU map is copied, so the keys added below overwrite any entries of
            // the same name without changing baseMap.
            val payload = HashMap<String, Any?>(baseMap)
            payload["render_backend"] = renderBackend
            payload["impeller_flag"] = impellerFlag
            payload["impeller_decision_source"] = ImpellerDenylist.getDecisionReason() ?: "unknown"
            payload["gl_renderer_decision"] = ImpellerDenylist.getGpu() ?: "unavailable"
            payload["impeller_list_source"] = ImpellerDenylist.getListSource() ?: "unknown"
            payload["impeller_rc_fetch"] = ImpellerDenylist.getRcFetchState() ?: "unknown"
            payload["impeller_cold_start"] = ImpellerDenylist.getColdStart() ?: "unknown"
            payload["anim_texture_hit"] = when (AnimTextureGate.getCachedHit()) {
                true -> "true"
                false -> "false"
                null -> "unknown"
            }
            payload["anim_texture_list_source"] = AnimTextureGate.getCachedSource() ?: "unknown"
            // 崩溃信息只读取 ImpellerCrashMonitor 已缓存的结果，不在此求值
            payload["crashed_last_run"] = when (ImpellerCrashMonitor.cachedState?.lastRunCrashed) {
                true -> "true"
                false -> "false"
                null -> "unknown"
            }
            payload["last_exit_reason"] = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                "unsupported"
            } else {
                ImpellerCrashMonitor.cachedState?.lastExitReason?.toString() ?: "none"
            }
            mainHandler.post { result.success(payload) }
        }

        /**
         * 在后台线程收集非系统应用的包名列表（排序后），
         * 再通过 mainHandler 回主线程 reply。
         */
        private fun collectInstalledApps(activity: MainActivity, mainHandler: android.os.Handler, result: MethodChannel.Result) {
            try {
                val pm = activity.applicationContext.packageManager
                val apps = pm.getInstalledApplications(0)
                // System apps are dropped and the remaining names are sorted. totalCount still
                // counts every returned application, so it can exceed the size of the packages
                // list.
                val packages = apps
                    .filterNot { (it.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0 }
                    .map { it.packageName }
                    .sorted()
                val payload = HashMap<String, Any?>()
                payload["supported"] = true
                payload["packages"] = packages
                payload["totalCount"] = apps.size
                payload["sdkInt"] = Build.VERSION.SDK_INT
                mainHandler.post { result.success(payload) }
            } catch (e: Exception) {
                // Errors are replied through the same main-thread post as success.
                mainHandler.post { result.error("installed_apps_failed", e.message, null) }
            }
        }
    }
}
