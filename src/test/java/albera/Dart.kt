/*
 * Plays Dart over the engine's messenger: call sends a method to the plugin's handler and returns
 * its answer, and every method Android invokes toward Dart on CHANNEL is appended to received in
 * order.
 */
package albera

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

const val CHANNEL = "com.example.demo.plugin.WxApiPlugin"

/** Plays Dart on the plugin's channel, and keeps what Android invokes there. */
class Dart(activity: FlutterActivity) {
    private val messenger = activity.flutterEngine!!.binaryMessenger
    val received = ArrayList<MethodCall>()

    init {
        messenger.setDartHandler(CHANNEL) { received += it }
    }

    /**
     * answer is read right after send, so only a reply given during send is seen, and a later one
     * leaves null.
     */
    fun call(method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        messenger.send(CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }
}
