/*
 * Stand-in for the Flutter engine's messenger (io.flutter): it maps channel names to handlers and
 * delivers a method call from the Dart side, with its Result, to the handler of that channel. A
 * channel with no handler answers notImplemented. No codec: calls travel as MethodCall objects.
 */
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side's call: hands [call] to the channel's handler on the calling thread. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(call, result)
    }
}
