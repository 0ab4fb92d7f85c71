package com.lanromex.consola.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.lanromex.consola.MainActivity
import com.lanromex.consola.R
import com.lanromex.consola.service.ConsolaService
import org.json.JSONObject

/**
 * Muestra la alerta de un Claude que terminó o quiere input: una notificación
 * que abre la app y, si hay sesión, acciones —responder con texto, `⏎` o
 * `esc`— que le mandan la tecla al Claude a través de ConsolaService.
 */
object Alerts {
    private const val CHANNEL_ID = "consola_alertas"
    private const val NEON_VERDE = 0xFF7CFF4F.toInt() // #7cff4f, verde neón
    const val ACTION_REPLY = "com.lanromex.consola.action.REPLY"
    const val ACTION_KEY = "com.lanromex.consola.action.KEY"
    const val EXTRA_NOTIF_ID = "notif_id"
    const val KEY_REPLY = "reply"
    const val EXTRA_KEY = "key"

    // dedup: últimos 100 ids de evento ya mostrados
    private val seen = LinkedHashSet<String>()

    /**
     * Blank ids are always shown, since they cannot be deduplicated. Eviction drops the oldest
     * insertion, keeping at most 100 ids in memory; a repeat older than that shows again.
     */
    @Synchronized
    private fun firstTime(id: String): Boolean {
        if (id.isBlank()) return true
        if (!seen.add(id)) return false
        if (seen.size > 100) seen.remove(seen.first())
        return true
    }

    // ids de notificación propios (rango 41440..41490). Rotan.
    private const val ID_BASE = 41440

    /**
     * Hands out 41440 through 41490 inclusive, 51 ids, then wraps. The 52nd alert reuses 41440 and
     * replaces that notification if it is still visible.
     */
    @Synchronized
    private fun allocId(): Int {
        val id = nextId
        nextId += 1
        if (nextId > ID_BASE + 50) nextId = ID_BASE
        return id
    }

    private var nextId = ID_BASE

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "avisos de Claude", NotificationManager.IMPORTANCE_HIGH
                ).apply { description = "cuando un Claude pide permiso o termina una tarea" }
            )
        }
    }

    /** Muestra la alerta desde el JSON del evento de una Sesión. */
    fun show(ctx: Context, eventJson: String) {
        // Malformed JSON is dropped silently; no alert is shown.
        val obj = runCatching { JSONObject(eventJson) }.getOrNull() ?: return
        // Deduplicate before building anything, so a repeated push costs no notification id.
        if (!firstTime(obj.optString("id"))) return

        val kind = obj.optString("kind")
        val cwd = obj.optString("cwd")
        val message = obj.optString("message")
        val shuma = obj.optString("shuma_session").ifBlank { null } // multiplexar: a DÓNDE va la tecla
        // Last path segment, e.g. "/home/x/proj" gives "proj". A trailing slash yields blank, so
        // it falls back to the full cwd.
        val folder = cwd.substringAfterLast('/').ifBlank { cwd }

        val title: String
        val body: String
        when (kind) {
            "Notification" -> {
                title = "Un Claude te necesita"
                val question = message.ifBlank { "esperando tu input" }
                body = question + if (folder.isNotBlank()) "  ·  $folder" else ""
            }
            "Stop" -> {
                title = "Un Claude terminó"
                body = if (folder.isNotBlank()) "en $folder" else "tarea completada"
            }
            else -> {
                title = kind.ifBlank { "Claude" }
                body = message.ifBlank { folder }
            }
        }

        // The channel must exist before notify, or the notification is not shown on Android 8+.
        ensureChannel(ctx)
        val nid = allocId()
        // Tap → abre la app en el panel del Claude (la SESIÓN que mandó la
        // alerta), sin crear otra actividad encima (SINGLE_TOP).
        val open = Intent(ctx, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        if (shuma != null) open.putExtra(MainActivity.EXTRA_SESSION, shuma)
        // Request codes nid*8 + 0..3 keep each PendingIntent distinct. With a shared code,
        // FLAG_UPDATE_CURRENT would overwrite another alert's extras, such as its session_id.
        val openPi = PendingIntent.getActivity(
            ctx, nid * 8, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_consola)
            .setContentTitle(title)
            .setContentText(body)
            // tinte verde neón de la notificación
            .setColor(NEON_VERDE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openPi)

        if (shuma != null) {
            // acciones que mandan la tecla vía el gateway — A LA SESIÓN (shuma_session)
            // sin abrir la app. `shuma == null` (no es multiplexado) no ofrece responder.
            val reply = RemoteInput.Builder(KEY_REPLY).setLabel("responder a Claude…").build()
            // FLAG_MUTABLE is required so the system can insert the RemoteInput text into this
            // intent; the key actions carry nothing extra and stay immutable.
            val replyPi = PendingIntent.getService(
                ctx, nid * 8 + 1,
                serviceAction(ctx, ACTION_REPLY, shuma, nid),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            builder.addAction(
                NotificationCompat.Action.Builder(0, "responder", replyPi)
                    .addRemoteInput(reply).build()
            )
            builder.addAction(0, "⏎ continuar",
                keyAction(ctx, shuma, "enter", nid, nid * 8 + 2))
            builder.addAction(0, "esc", keyAction(ctx, shuma, "esc", nid, nid * 8 + 3))
        }
        ctx.getSystemService(NotificationManager::class.java).notify(nid, builder.build())
    }

    /**
     * Carries nid so the service can target this exact notification.
     */
    private fun serviceAction(ctx: Context, action: String, sessionId: String, nid: Int) =
        Intent(ctx, ConsolaService::class.java).setAction(action)
            .putExtra("session_id", sessionId).putExtra(EXTRA_NOTIF_ID, nid)

    private fun keyAction(ctx: Context, sessionId: String, key: String, nid: Int, req: Int) =
        PendingIntent.getService(
            ctx, req, serviceAction(ctx, ACTION_KEY, sessionId, nid).putExtra(EXTRA_KEY, key),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
