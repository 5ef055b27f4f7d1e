package albera

import albera.wxapi.*
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Req
import com.tencent.mm.opensdk.modelmsg.*
import com.tencent.mm.opensdk.modelpay.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

val PAY_ARGS = mapOf("appId" to "wx1", "partnerId" to "p", "prepayId" to "pre", "nonceStr" to "n", "timestamp" to "1", "sign" to "s")

/** Each request reaches WeChat with the caller's values, and WeChat's replies reach Dart. */
@RunWith(RobolectricTestRunner::class)
class WxApiPluginTest {
    private val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    @Before
    fun setUp() {
        WeChatApp.install()
        // Runs after the field initialiser, so the activity and its plugin already exist.
        dart.call("regToWx", mapOf("appId" to "wx1"))
    }

    // Consumes the next launched activity, and !! fails the test when nothing was launched.
    private fun sent() = WeChatApp.started()!!.extras

    @Test
    fun loginSendsScopeAndState() {
        assertEquals("success", dart.call("login", mapOf("scope" to "snsapi_userinfo", "state" to "s1")))
        val req = SendAuth.Req(sent())
        assertEquals(listOf("snsapi_userinfo", "s1"), listOf(req.scope, req.state))
    }

    @Test
    fun paySendsEveryFieldAndRejectsAnEmptyOne() {
        assertEquals("success", dart.call("pay", PAY_ARGS))
        // packageValue is not among the arguments; the plugin itself sets it to Sign=WXPay.
        val req = PayReq().apply { fromBundle(sent()) }
        assertEquals(listOf("wx1", "p", "pre", "n", "1", "s", "Sign=WXPay"),
            listOf(req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.sign, req.packageValue))
        assertEquals("参数错误", dart.call("pay", PAY_ARGS + ("sign" to "")))
        // The launch from the first pay was consumed by sent(), so null shows that the empty sign
        // sent nothing.
        assertNull(WeChatApp.started())
    }

    @Test
    fun shareTextSendsTheTextToEachScene() {
        // Scene 1 maps to timeline, 2 to favorites, and a null scene to the chat session.
        for ((scene, expected) in listOf(1 to SendMessageToWX.Req.WXSceneTimeline, 2 to SendMessageToWX.Req.WXSceneFavorite, null to SendMessageToWX.Req.WXSceneSession)) {
            assertEquals("ok", dart.call("shareText", mapOf("text" to "hi", "scene" to scene)))
            val req = SendMessageToWX.Req(sent())
            // The text fills both the text object and the description.
            assertEquals(listOf("hi", "hi"), listOf((req.message.mediaObject as WXTextObject).text, req.message.description))
            assertEquals(expected, req.scene)
        }
    }

    @Test
    fun shareUrlSendsThePageAndNeedsATitle() {
        val args = mapOf("url" to "https://a.example", "title" to "T", "subtitle" to "S", "bitmap" to byteArrayOf(1, 2))
        assertEquals("ok", dart.call("shareUrl", args))
        val message = SendMessageToWX.Req(sent()).message
        assertEquals(listOf("https://a.example", "T", "S"), listOf((message.mediaObject as WXWebpageObject).webpageUrl, message.title, message.description))
        // The bitmap bytes pass through unchanged as the thumbnail.
        assertArrayEquals(byteArrayOf(1, 2), message.thumbData)
        assertEquals("参数错误", dart.call("shareUrl", args - "title"))
    }

    @Test
    fun launchMiniProgramSendsUserNamePathAndType() {
        // Type 0 gives release, 1 preview, 7 test, and a null type preview.
        for ((type, expected) in listOf(0 to Req.MINIPTOGRAM_TYPE_RELEASE, 1 to Req.MINIPROGRAM_TYPE_PREVIEW, 7 to Req.MINIPROGRAM_TYPE_TEST, null to Req.MINIPROGRAM_TYPE_PREVIEW)) {
            assertEquals("success", dart.call("launchMiniProgram", mapOf("userName" to "gh_1", "path" to "p?a=1", "miniProgramType" to type)))
            // The launch goes by provider query to /launchWXMiniprogram, with appId, userName,
            // path, the type as a string, then an empty argument.
            assertEquals("/launchWXMiniprogram" to listOf("wx1", "gh_1", "p?a=1", "$expected", ""), WeChatApp.queries.last())
        }
    }

    @Test
    fun openCustomerServiceChatSendsCorpIdAndUrl() {
        assertEquals("ok", dart.call("openCustomerServiceChat", mapOf("corpId" to "corp", "url" to "https://kf.example")))
        // This is also a provider query, with appId, corpId and url as its arguments.
        assertEquals("/openCustomerServiceChat" to listOf("wx1", "corp", "https://kf.example"), WeChatApp.queries.last())
    }

    @Test
    fun loginReplyReachesDart() {
        WeChatApp.reply(SendAuth.Resp().apply { errCode = 0; errStr = "ok"; code = "CODE" }, WXEntryActivity::class.java)
        // A cancelled login carries no code and no errStr.
        WeChatApp.reply(SendAuth.Resp().apply { errCode = -2 }, WXEntryActivity::class.java)
        assertEquals(listOf("onLoginResult", "onLoginResult"), dart.received.map { it.method })
        assertEquals(mapOf("errCode" to 0, "errStr" to "ok", "wxCode" to "CODE"), dart.received[0].arguments)
        // Dart gets errCode as an Int and the nulls as empty strings.
        assertEquals(mapOf("errCode" to -2, "errStr" to "", "wxCode" to ""), dart.received[1].arguments)
    }

    @Test
    fun paidReplyReachesDart() {
        WeChatApp.reply(PayResp().apply { errCode = 0 }, WXPayEntryActivity::class.java)
        // single also asserts that the reply produced exactly one call to Dart, and the null
        // errStr arrives as an empty string.
        assertEquals("onPayResult", dart.received.single().method)
        assertEquals(mapOf("errCode" to 0, "errStr" to ""), dart.received.single().arguments)
    }
}
