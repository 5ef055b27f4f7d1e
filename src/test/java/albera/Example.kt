package albera

import albera.wxapi.*
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowToast

/** The example (see README): launches MainActivity and plays Dart, printing what it gets. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        fun call(method: String, arguments: Any? = null) {
            // A toast is printed only if the count grew during this call, so an older toast is not
            // repeated.
            val toasts = ShadowToast.shownToastCount()
            println("$method -> ${dart.call(method, arguments)}")
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val login = mapOf("scope" to "snsapi_userinfo", "state" to "example")

        println("-- without the WeChat app --")
        call("regToWx", mapOf("appId" to "wx0123456789"))
        call("login", login)
        call("shareText", mapOf("text" to "Hello"))
        call("noSuchMethod")

        println("-- with a stand-in for the WeChat app --")
        WeChatApp.install()
        call("login", login)
        WeChatApp.reply(SendAuth.Resp().apply { code = "LOGIN-CODE" }, WXEntryActivity::class.java)
        call("pay", PAY_ARGS)
        // The user cancels the payment.
        WeChatApp.reply(PayResp().apply { errCode = -2 }, WXPayEntryActivity::class.java)
        // Prints, in arrival order, the calls that the two replies produced on the Dart side.
        dart.received.forEach { println("Dart received ${it.method} ${it.arguments}") }
    }
}
