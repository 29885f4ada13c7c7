/*
 * The start: launches MainActivity under Robolectric with the Flutter engine stand-in, prints the
 * shell args the engine received, then plays a calls file line by line and prints each reply.
 * Inputs (system properties): remoteconfig.file, the Remote Config backend that the stand-in
 * reads; example.renderer, an optional GL renderer stored before the launch; example.calls, the
 * calls file. A line is `CHANNEL METHOD {json arguments}`, or pause, resume, trim LEVEL, destroy.
 */
package com.ai.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun start() {
        val controller = AppHost.launch(System.getProperty("example.renderer")?.takeIf { it.isNotEmpty() })
        val engine = controller.get().flutterEngine!!
        println("shell args: ${engine.shellArgs.toList()}")
        for (line in File(System.getProperty("example.calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val parts = line.split(Regex("\\s+"), limit = 3)
            when (parts[0]) {
                "pause" -> controller.pause()
                "resume" -> controller.resume()
                "trim" -> controller.get().onTrimMemory(parts[1].toInt())
                "destroy" -> controller.destroy()
                else -> {
                    val arguments = parts.getOrNull(2)?.let { AppHost.arguments(it) }
                    println("${parts[0]} ${parts[1]} -> ${AppHost.call(engine, parts[0], parts[1], arguments)}")
                    continue
                }
            }
            println("$line -> done")
        }
    }
}
