/*
 * Bridges a Flutter method channel to the WeChat open SDK. onMethodCall unpacks each Dart call's
 * argument map, checks the required keys, and calls the matching method, which builds an SDK
 * request and passes it to the shared api. The api field stays null until regToWx runs, and until
 * then every request is skipped and the boolean methods return false. The channel is created in
 * onAttachedToEngine, so sendLoginResult and sendPayResult, which push results back to Dart, need
 * that call to have happened first.
 */
package albera

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import registry.PluginRegistry

/**
 * Holds an Activity so it can create the SDK api and show toasts; the same instance serves the
 * channel handler and other Kotlin code through its public methods.
 */
class WxApiPlugin(val context: Activity) : FlutterPlugin,MethodChannel.MethodCallHandler{
    /**
     * Assigned only in onAttachedToEngine; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel : MethodChannel

    private val tag = "WxApiPlugin"
    /**
     * Null until regToWx runs; each later regToWx call replaces it.
     */
    private var api: IWXAPI? = null

    /**
     * Passes an incoming Intent to the SDK so it can call handler; returns false when regToWx has
     * not run.
     */
    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
        return api?.handleIntent(intent, handler) ?: false
    }

    /**
     * Returns true only when the SDK reports the app installed and sendReq accepts the request;
     * otherwise it shows a toast (or, before regToWx, silently) and returns false.
     */
    fun launchMiniProgram(userName:String, path:String, miniProgramType:Int): Boolean {
        Log.d(tag, "launchMiniProgram userName:$userName path:$path type:$miniProgramType")
        return if (api?.isWXAppInstalled == true) {
            val req = WXLaunchMiniProgram.Req()
            req.userName = userName // 填小程序原始id
            req.path = path //拉起小程序页面的可带参路径
            // 0 maps to release, 1 to preview, and every other value to test, so 2 or 7 both
            // select the test build.
            req.miniprogramType = when(miniProgramType) {
                0-> WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                1-> WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
                else -> WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST
            }
            api?.sendReq(req) ?: false
        } else {
            Toast.makeText(context, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * A true result only means sendReq accepted the auth request; the auth code itself reaches
     * Dart through sendLoginResult.
     */
    fun login(scope:String, state:String): Boolean {
        Log.d(tag, "login scope:$scope state:$state")
        return if (api?.isWXAppInstalled == true) {
            val req = SendAuth.Req()
            req.scope = scope
            req.state = state
            api?.sendReq(req) ?: false
        } else {
            Toast.makeText(context, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * Sends onLoginResult to Dart with the three values as one map; needs onAttachedToEngine to
     * have run first.
     */
    fun sendLoginResult(errCode: Int, errStr: String, wxCode: String) {
        channel.invokeMethod("onLoginResult", mapOf("errCode" to errCode, "errStr" to errStr, "wxCode" to wxCode))
    }

    fun sendPayResult(errCode: Int, errStr: String) {
        channel.invokeMethod("onPayResult", mapOf("errCode" to errCode, "errStr" to errStr))
    }

    /**
     * Unlike the other senders, it neither checks installation nor reports sendReq's result, and
     * it does nothing before regToWx.
     */
    fun openCustomerServiceChat(corpId:String, url: String) {
        val req = WXOpenCustomerServiceChat.Req()
        req.corpId = corpId // 企业ID
        req.url = url // 客服URL
        api?.sendReq(req)
    }

    /**
     * Unlike login, it makes no installation check, so the result is just sendReq's boolean, or
     * false before regToWx.
     */
    fun pay(appId:String, partnerId:String, prepayId:String, nonceStr:String, timestamp:String, sign:String): Boolean {
        Log.d(tag, "pay")
        val req = PayReq()
        req.appId = appId
        req.partnerId = partnerId
        req.prepayId= prepayId
        req.packageValue = "Sign=WXPay"
        req.nonceStr= nonceStr
        req.timeStamp= timestamp
        req.sign= sign
        return api?.sendReq(req) ?: false
    }

    fun regToWx(appId: String) {
        // The final true asks the SDK to check the app signature; registerApp then runs on the new
        // instance.
        api = WXAPIFactory.createWXAPI(context, appId, true)
        api?.registerApp(appId)
    }

    /**
     * Nullable parameters pass through unchecked; onMethodCall only calls it with non-null text.
     */
    fun shareText(text: String?, scene: Int?) {
        val textObj = WXTextObject()
        textObj.text = text

        val message = WXMediaMessage()
        message.mediaObject = textObj
        message.description = text

        val req = SendMessageToWX.Req()
        // A millisecond timestamp is used as the transaction id, so two shares in the same
        // millisecond get the same id.
        req.transaction = System.currentTimeMillis().toString()
        req.message = message
        // null, 0, or any value other than 1 and 2 selects the chat session scene.
        req.scene = when(scene) {
            1-> SendMessageToWX.Req.WXSceneTimeline
            2-> SendMessageToWX.Req.WXSceneFavorite
            else-> SendMessageToWX.Req.WXSceneSession
        }
        api?.sendReq(req)
    }

    fun shareUrl(url: String, title: String, describe: String?, picbmp:ByteArray?, scene: Int?) {
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url
        val message = WXMediaMessage()
        message.mediaObject = webpage
        message.title = title
        message.description = describe
        // The thumbnail is attached only when bytes were sent; its size is not checked here.
        if(null != picbmp) message.thumbData = picbmp

        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = message
        req.scene = when(scene) {
            1-> SendMessageToWX.Req.WXSceneTimeline
            2-> SendMessageToWX.Req.WXSceneFavorite
            else-> SendMessageToWX.Req.WXSceneSession
        }
        api?.sendReq(req)
    }

    /**
     * The channel must exist before the handler is set, and Dart must use the same channel name
     * string to reach this plugin.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(tag,"onAttachedToEngine${this}")
        PluginRegistry.register(WxApiPlugin::class.qualifiedName,this) //注册插件实例
        channel = MethodChannel(binding.binaryMessenger, "com.example.demo.plugin.WxApiPlugin")
        channel.setMethodCallHandler(this)
    }

    /**
     * Clears the handler so no further calls reach this instance once it is detached.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        PluginRegistry.unregister(WxApiPlugin::class.qualifiedName,this) //取消注册插件实例
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(tag,"wxApiPlugin onMethodCall:${call.method} resultCall:$result")
        when (call.method) {
            "regToWx" -> {
                // Throws if arguments are null or not a map; a missing or non-string appId becomes
                // null.
                val map = call.arguments as Map<*, *>
                val appId = map["appId"] as? String
                if (null == appId) {
                    // Bad input is returned as a success value holding a parameter-error message,
                    // so the Dart side sees no exception.
                    result.success("参数错误")
                } else {
                    this.regToWx(appId)
                    result.success("ok")
                }
            }
            "openCustomerServiceChat" -> {
                val map = call.arguments as Map<*, *>
                val corpId = map["corpId"] as? String
                val url = map["url"] as? String
                if (null == corpId || null == url) {
                    result.success("参数错误")
                } else {
                    this.openCustomerServiceChat(corpId, url)
                    result.success("ok")
                }
            }
            "login" -> {
                val map = call.arguments as Map<*, *>
                val scope = map["scope"] as? String
                val state = map["state"] as? String
                // isNullOrEmpty also rejects empty strings, whereas regToWx and the share branches
                // accept them.
                if (scope.isNullOrEmpty() || state.isNullOrEmpty()) {
                    result.success("参数错误")
                    Log.d(tag,"login 参数错误")
                } else {
                    val success = this.login(scope, state)
                    // Dart receives success, fail, or the parameter-error message as plain
                    // strings.
                    result.success( if (success) "success" else "fail")
                }
            }
            "pay" -> {
                val map = call.arguments as Map<*, *>
                val appId = map["appId"] as? String
                val partnerId = map["partnerId"] as? String
                val prepayId = map["prepayId"] as? String
                val nonceStr = map["nonceStr"] as? String
                val timestamp = map["timestamp"] as? String
                val sign = map["sign"] as? String
                // All six values must be non-empty; after this check, smart casts let them pass as
                // non-null String.
                if (appId.isNullOrEmpty() || partnerId.isNullOrEmpty() || prepayId.isNullOrEmpty() || nonceStr.isNullOrEmpty() || timestamp.isNullOrEmpty() || sign.isNullOrEmpty()) {
                    result.success("参数错误")
                    Log.d(tag,"pay 参数错误")
                } else {
                    val success = this.pay(appId, partnerId, prepayId, nonceStr, timestamp, sign)
                    result.success( if (success) "success" else "fail")
                }
            }
            "shareUrl" -> {
                val map = call.arguments as Map<*, *>
                val url = map["url"] as? String
                val title = map["title"] as? String
                val describe = map["subtitle"] as? String
                // Binary data from Dart arrives as a ByteArray; any other type gives null and no
                // thumbnail.
                val picbmp = map["bitmap"] as? ByteArray
                // A non-Int scene, such as a Long, becomes null and so falls back to the session
                // scene.
                val scene = map["scene"] as? Int
                if (null == url || null == title) {
                    result.success("参数错误")
                } else {
                    this.shareUrl(url, title, describe, picbmp, scene)
                    result.success("ok")
                }
            }
            "shareText" -> {
                val map = call.arguments as Map<*, *>
                val text = map["text"] as? String
                val scene = map["scene"] as? Int
                if (null == text) {
                    result.success("参数错误")
                } else {
                    this.shareText(text, scene)
                    result.success("ok")
                }
            }
            "launchMiniProgram" -> {
                val map = call.arguments as Map<*, *>
                val userName = map["userName"] as? String
                val path = map["path"] as? String
                val miniProgramType = map["miniProgramType"] as? Int

                if (userName.isNullOrEmpty() || path.isNullOrEmpty()) {
                    result.success("参数错误")
                    Log.d(tag,"launchMiniProgram 参数错误")
                } else {
                    // When miniProgramType is missing, 1 (preview in launchMiniProgram's table) is
                    // passed.
                    val success = this.launchMiniProgram(userName, path, miniProgramType?: 1)
                    result.success( if (success) "success" else "fail")
                }
            }
            else -> {
                // Unknown method names report notImplemented to Dart.
                result.notImplemented()
            }
        }
    }
}
