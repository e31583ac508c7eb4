// Stand-in for androidx.core.content.ContextCompat (Android-only AAR): the calls the app makes,
// handed on to the platform's Context methods.
package androidx.core.content

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

object ContextCompat {
    const val RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED

    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int): Intent? =
        context.registerReceiver(receiver, filter, flags)

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent): ComponentName? = context.startForegroundService(intent)
}
