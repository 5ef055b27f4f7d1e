/*
 * install clears queries, adds package com.tencent.mm signed with a signature read from the SDK by
 * reflection, and registers Provider under the SDK's authority to log queries. started pops the
 * next activity the app launched. reply sends a response intent to one of the app's activities and
 * runs that activity on it.
 */
package albera

import android.app.Activity
import android.content.*
import android.content.pm.*
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the WeChat app, for the tests and the example: package com.tencent.mm with the
 * signature that the SDK checks, a provider that records its queries, and WeChat's replies.
 */
object WeChatApp {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each provider query adds one entry: the URI path and the selection arguments, where an
     * absent array gives an empty list.
     */
    val queries = ArrayList<Pair<String?, List<String?>>>()

    class Provider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String?>?, sortOrder: String?) =
            null.also { queries += uri.path to selectionArgs.orEmpty().toList() }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    fun install() {
        queries.clear()
        // Reads the SDK's private static WX_APP_SIGNATURE, so the installed package carries the
        // very signature the SDK compares against.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayActivity") }
            }
        })
        Robolectric.setupContentProvider(Provider::class.java, "com.tencent.mm.sdk.comm.provider")
    }

    /**
     * nextStartedActivity removes what it returns, so each call yields the next launch, or null
     * once none is left; tests use null to show nothing was sent.
     */
    fun started() = shadowOf(app).nextStartedActivity

    /** Sends [resp] to the app's [activity] as WeChat does, and runs the activity on it. */
    fun reply(resp: BaseResp, activity: Class<out Activity>) {
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = activity.name
            bundle = Bundle().also { resp.toBundle(it) }
            bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        })
        // Robolectric only records the launch made by send; building the activity with that intent
        // runs its onCreate.
        Robolectric.buildActivity(activity, started()).setup()
    }
}
