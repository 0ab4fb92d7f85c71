package com.lanromex.consola.push

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.MessagingReceiver
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * Recibe los mensajes UnifiedPush y las renovaciones de endpoint.
 */
class ConsolaPushReceiver : MessagingReceiver() {

    override fun onMessage(context: Context, message: PushMessage, instance: String) {
        // The payload is treated as UTF-8 JSON. The application context is passed because the
        // receiver's context is short-lived.
        Alerts.show(context.applicationContext, String(message.content, Charsets.UTF_8))
    }

    override fun onNewEndpoint(context: Context, endpoint: PushEndpoint, instance: String) {
        // Manda el endpoint nuevo al gateway; goAsync mantiene vivo el
        // receptor hasta que termina el envío.
        val app = context.applicationContext
        // Without goAsync, the receiver may be torn down as soon as this method returns, killing
        // the upload.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Push.sendEndpoint(app, endpoint.url)
            } finally {
                // finish runs in finally, so the broadcast is released even if sending throws.
                pending.finish()
            }
        }
    }

    /**
     * Failures and unregistration are ignored; no state is changed.
     */
    override fun onRegistrationFailed(context: Context, reason: FailedReason, instance: String) {}

    override fun onUnregistered(context: Context, instance: String) {}
}
