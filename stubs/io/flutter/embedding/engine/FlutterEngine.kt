/*
 * Stand-in for the Flutter engine (io.flutter): it holds the shell args it started with, the
 * messenger that carries method calls from the Dart side, the texture registry and the plugin
 * registry. destroy detaches every plugin.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

class FlutterEngine(context: Context, val shellArgs: FlutterShellArgs) {
    val dartExecutor = DartExecutor()
    val textureRegistry = TextureRegistry()
    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger, textureRegistry),
    )

    fun destroy() {
        plugins.removeAll()
    }

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            if (plugins.containsKey(plugin.javaClass)) return
            plugins[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding)
        }

        fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

        fun removeAll() {
            val attached = plugins.values.toList()
            plugins.clear()
            attached.forEach { it.onDetachedFromEngine(binding) }
        }
    }
}
