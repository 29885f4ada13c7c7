/*
 * Stand-in for the Flutter engine's shell args (io.flutter): the flags the engine starts with.
 */
package io.flutter.embedding.engine

class FlutterShellArgs {
    private val args = mutableListOf<String>()

    fun add(arg: String) {
        args.add(arg)
    }

    fun toList(): List<String> = args.toList()
}
