/*
 * Both senders share one path: a broadcast with either the UI action or the service action,
 * carrying an int code under "key" and optional text under "content".
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.Intent

/** Broadcasts between the UI and NkVpnService: extras "key" (code) and "content". */
object MessageUtil {
    private const val PACKAGE = "com.belvetec.ang"
    const val ACTION_ACTIVITY = "com.belvetec.ang.action.activity"
    const val ACTION_SERVICE = "com.belvetec.ang.action.service"

    fun sendMsg2UI(ctx: Context, what: Int, content: String?) = sendMsg(ctx, ACTION_ACTIVITY, what, content)

    fun sendMsg2Service(ctx: Context, what: Int, content: String?) = sendMsg(ctx, ACTION_SERVICE, what, content)

    private fun sendMsg(ctx: Context, action: String, what: Int, content: String?) {
        ctx.sendBroadcast(Intent(action).apply {
            // Setting the package makes the broadcast explicit, so only receivers inside
            // com.belvetec.ang get it.
            `package` = PACKAGE
            putExtra("key", what)
            putExtra("content", content)
        })
    }
}
