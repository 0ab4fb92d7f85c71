package com.lanromex.consola.push

import android.content.Context
import com.lanromex.consola.data.GatewayClient
import com.lanromex.consola.data.Settings
import kotlinx.coroutines.flow.first
import org.unifiedpush.android.connector.UnifiedPush

/**
 * Push de actividad vía UnifiedPush: la notificación la entrega un
 * DISTRIBUIDOR instalado en el dispositivo.
 *
 * Flujo: [ensureRegistered] elige el distribuidor y registra la app;
 * [sendEndpoint] manda el endpoint al gateway. Si no hay distribuidor,
 * no hay push.
 */
object Push {

    /** Guarda el primer distribuidor disponible y nos registra. */
    fun ensureRegistered(ctx: Context) {
        // A failed distributor lookup counts as none, so registration is skipped instead of
        // throwing.
        val all = runCatching { UnifiedPush.getDistributors(ctx) }.getOrDefault(emptyList())
        if (all.isEmpty()) return
        // With several distributors, the first one in the returned list is always chosen and saved
        // before registering.
        UnifiedPush.saveDistributor(ctx, all.first())
        UnifiedPush.registerApp(ctx)
    }

    /** Entrega el endpoint nuevo al gateway para que lo use al hacer push. */
    suspend fun sendEndpoint(ctx: Context, endpoint: String) {
        val s = Settings(ctx)
        // Reads only the current config snapshot; later config changes do not resend the endpoint.
        GatewayClient(s.config.first()).registerUp(endpoint)
    }
}
