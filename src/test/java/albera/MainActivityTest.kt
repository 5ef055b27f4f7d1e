/*
 * Checks MainActivity's plugin from the Dart side: argument errors from regToWx and login, the
 * toast and fail when WeChat is absent, and notImplemented for unknown methods. It also checks
 * detaching on destroy and that pay refuses to send before regToWx.
 */
package albera

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowToast
import registry.PluginRegistry

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = Dart(controller.get())

    @Test
    fun regToWxAnswersOkAndNeedsAnAppId() {
        assertEquals("ok", dart.call("regToWx", mapOf("appId" to "wx1")))
        assertEquals("参数错误", dart.call("regToWx", mapOf<String, Any>()))
    }

    @Test
    fun loginWithoutTheWeChatAppFailsWithAToast() {
        dart.call("regToWx", mapOf("appId" to "wx1"))
        assertEquals("fail", dart.call("login", mapOf("scope" to "snsapi_userinfo", "state" to "s")))
        assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast())
        assertEquals("参数错误", dart.call("login", mapOf("scope" to "", "state" to "s")))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", dart.call("noSuchMethod"))
    }

    @Test
    fun destroyingTheActivityDetachesThePlugin() {
        val name = WxApiPlugin::class.qualifiedName
        // This is the plugin of the activity in controller, registered during its setup.
        val first = PluginRegistry.get(name) as WxApiPlugin
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.destroy()
        // dart talks only to the first engine's messenger, so notImplemented shows that its plugin
        // left the channel.
        assertEquals("notImplemented", dart.call("regToWx", mapOf("appId" to "wx1")))
        // The second plugin, registered since, stays.
        assertNotSame(first, PluginRegistry.get(name) as WxApiPlugin)
        second.destroy()
        // Destroying the second engine removes its own entry, which leaves nothing under the name.
        assertNull(PluginRegistry.get(name))
    }

    @Test
    fun payBeforeRegToWxFailsAndSendsNothing() {
        WeChatApp.install()
        assertEquals("fail", dart.call("pay", PAY_ARGS))
        // null means no activity was launched, so nothing reached WeChat.
        assertNull(WeChatApp.started())
    }
}
