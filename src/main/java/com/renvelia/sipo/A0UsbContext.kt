/*
 * Wraps a Context so receivers registered through it are tracked and can all be unregistered at
 * once with close. On Android 13 and later they are registered as not exported. Untracked or
 * repeated unregistrations are ignored instead of reaching the framework.
 */
package com.renvelia.sipo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

class A0UsbContext(base: Context) : ContextWrapper(base) {
    private val receivers = mutableSetOf<BroadcastReceiver>()

    @Synchronized
    override fun registerReceiver(
        receiver: BroadcastReceiver?,
        filter: IntentFilter,
    ): Intent? {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            super.registerReceiver(receiver, filter)
        }
        if (receiver != null) receivers.add(receiver)
        return intent
    }

    @Synchronized
    override fun unregisterReceiver(receiver: BroadcastReceiver) {
        if (receivers.remove(receiver)) super.unregisterReceiver(receiver)
    }

    @Synchronized
    fun close() {
        // Walks a copy because unregisterReceiver removes from the set; the reentrant monitor lets
        // the nested synchronized call proceed.
        receivers.toList().forEach(::unregisterReceiver)
    }
}
