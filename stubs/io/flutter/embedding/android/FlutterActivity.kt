/*
 * Stand-in for the Flutter engine's Android embedding (io.flutter), which no registry here serves.
 * At start it does what the engine does: it asks the activity for its shell args, creates the
 * FlutterEngine with them and lets the activity configure it. onDestroy destroys the engine, which
 * detaches every plugin. No Dart VM runs; the host side reads the engine to talk to the channels.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(applicationContext, getFlutterShellArgs())
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }

    open fun getFlutterShellArgs(): FlutterShellArgs = FlutterShellArgs()

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
