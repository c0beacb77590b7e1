package com.oblevex.justinmobile.sdk.ble.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oblevex.justin.obscured.BleEventListener
import com.oblevex.justin.obscured.LogWriterFactory
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import java.util.ArrayList
import java.util.Collections

class BleServiceEventManager : BroadcastReceiver() {

    private val logger = LogWriterFactory.getLogger(BleServiceEventManager::class.java)

    companion object {
        // Shared by every receiver instance, so listeners added through the companion reach
        // whichever instance the system creates for a broadcast.
        private val listeners: MutableList<BleEventListener> = Collections.synchronizedList(ArrayList())

        fun addListener(listener: BleEventListener) {
            synchronized(listeners) { listeners.add(listener) }
        }

        fun removeListener(listener: BleEventListener) {
            synchronized(listeners) { listeners.remove(listener) }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        dispatchIntent(intent)
    }

    fun dispatchIntent(intent: Intent) {
        // The list lock must be held while copying, because a synchronized list does not guard
        // its iterator. The copy is handed the event, so a listener may add or remove listeners
        // meanwhile, as a retry started from an event does.
        synchronized(listeners) {
            for (cb in ArrayList(listeners)) {
                val action = intent.action
                val extra = intent.getStringExtra(JustinBleService.EXTRA_DATA)
                // With a null action no listener is notified, and the error is logged once per
                // registered listener.
                if (action != null) {
                    cb.onEvent(action, extra)
                } else {
                    logger.error("Received a broadcast intent with null action, won't notify")
                }
            }
        }
    }
}
