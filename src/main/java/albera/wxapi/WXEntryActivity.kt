/*
 * Receives WeChat's replies, directly and through its subclass WXPayEntryActivity. onCreate
 * fetches the running WxApiPlugin from PluginRegistry, passes it the launching intent with this
 * activity as the event handler, and finishes. onResp forwards login and payment responses to the
 * plugin's senders.
 */
package albera.wxapi

import albera.WxApiPlugin
import android.app.Activity
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import registry.PluginRegistry

/** WeChat starts this activity with its reply to a login; it hands the reply on to Dart. */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var plugin: WxApiPlugin? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null if nothing is registered under the name or the entry isn't a WxApiPlugin,
        // and then nothing is handled.
        plugin = PluginRegistry.get(WxApiPlugin::class.qualifiedName) as? WxApiPlugin
        plugin?.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // WeChat leaves errStr and code null on a cancelled or refused login.
        when (resp) {
            is SendAuth.Resp -> plugin?.sendLoginResult(resp.errCode, resp.errStr ?: "", resp.code ?: "")
            is PayResp -> plugin?.sendPayResult(resp.errCode, resp.errStr ?: "")
        }
    }
}
