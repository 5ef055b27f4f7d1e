// Stand-in for Flutter's Android embedding (no engine here): routes method calls, as objects,
// between the Android side and whatever plays Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    private val androidHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, (MethodCall) -> Unit>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) androidHandlers.remove(channel) else androidHandlers[channel] = handler
    }

    /** Dart calls a method on [channel]: with no handler set there, it answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        androidHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()

    fun setDartHandler(channel: String, handler: (MethodCall) -> Unit) {
        dartHandlers[channel] = handler
    }

    /**
     * Calls the Dart handler at once or drops the call, while real messages reach Dart
     * asynchronously.
     */
    fun sendToDart(channel: String, call: MethodCall) = dartHandlers[channel]?.invoke(call)
}
