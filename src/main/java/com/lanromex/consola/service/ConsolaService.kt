package com.lanromex.consola.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.app.ServiceCompat
import com.lanromex.consola.MainActivity
import com.lanromex.consola.R
import com.lanromex.consola.TermStatus
import com.lanromex.consola.data.EventsConnection
import com.lanromex.consola.data.EventsListener
import com.lanromex.consola.data.GatewayClient
import com.lanromex.consola.data.GatewayConfig
import com.lanromex.consola.data.PtyConnection
import com.lanromex.consola.data.PtyListener
import com.lanromex.consola.data.Rpc
import com.lanromex.consola.data.Settings
import com.lanromex.consola.push.Alerts
import com.lanromex.consola.term.TerminalEmulator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Servicio de primer plano que mantiene vivas las sesiones PTY.
 *
 * Además puede vigilar a los agentes con un canal de avisos siempre abierto,
 * y atiende las acciones rápidas de las alertas (responder / sí / enter / esc)
 * inyectando la entrada en la sesión correspondiente.
 */
class ConsolaService : Service() {

    private val binder = LocalBinder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Cliente al gateway del daemon, con la config actual de la UI. */
    private val client = GatewayClient(GatewayConfig())

    /** Estado de la terminal observado por la UI. */
    val terminal = TerminalHolder()

    // ── Estado interno de la sesión viva ────────────────────────────────────

    private var connection: PtyConnection? = null
    private var consumer: Job? = null
    private var events: Channel<TermEvent>? = null
    private var emulator = TerminalEmulator(24, 80)

    /** Último tamaño que midió la vista; con él se abre el PTY. */
    private var sizedRows = 24
    private var sizedCols = 80
    private var reconnectJob: Job? = null

    /** Supervisión continua de agentes: canal de avisos siempre abierto. */
    private var eventsConn: EventsConnection? = null
    private var supervising = false

    /** Actualiza la config. */
    fun updateConfig(config: GatewayConfig) { client.config = config }

    // ── Ciclo de vida ───────────────────────────────────────────────────────

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Acción rápida desde la notificación de alerta.
        if (intent != null && action != null) {
            when (action) {
                Alerts.ACTION_REPLY -> {
                    val id = intent.getStringExtra("session_id")
                    val text = RemoteInput.getResultsFromIntent(intent)
                        ?.getCharSequence(Alerts.KEY_REPLY)?.toString()
                    if (!id.isNullOrBlank() && !text.isNullOrEmpty()) {
                        // The carriage return submits the reply as if Enter were pressed.
                        injectInput(id, (text + "\r").toByteArray(Charsets.UTF_8))
                    }
                    cancelAlert(intent)
                }
                Alerts.ACTION_KEY -> {
                    val id = intent.getStringExtra("session_id")
                    val bytes = when (intent.getStringExtra(Alerts.EXTRA_KEY)) {
                        "enter" -> byteArrayOf(0x0d)
                        "yes" -> "y\r".toByteArray(Charsets.UTF_8)
                        "esc" -> byteArrayOf(0x1b)
                        else -> null
                    }
                    // Unknown keys map to null, so nothing is sent. The alert is still dismissed
                    // below.
                    if (!id.isNullOrBlank() && bytes != null) injectInput(id, bytes)
                    cancelAlert(intent)
                }
            }
        }
        // Quick actions and ACTION_STOP use different action strings, so one intent can never
        // trigger both.
        if (intent?.action == ACTION_STOP) {
            supervising = false
            reconnectJob?.cancel(); reconnectJob = null
            eventsConn?.close(); eventsConn = null
            teardownTerminal()
            terminal.live = false
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // The system does not restart the service after killing it. The UI must bind and open
        // again.
        return START_NOT_STICKY
    }

    /**
     * Empieza a vigilar: canal de avisos siempre conectado y foreground mínimo,
     * para que las alertas de los agentes lleguen con la app en segundo plano.
     */
    fun startSupervising() {
        // Repeated calls are ignored so a second events connection is never opened.
        if (supervising) return
        supervising = true
        ensureChannel()
        Alerts.ensureChannel(this)
        enterForeground(SUPERVISOR_SUBTITLE)
        connectEvents()
    }

    /** Deja de vigilar: cierra el canal de avisos y baja el foreground. */
    fun stopSupervising() {
        supervising = false
        reconnectJob?.cancel(); reconnectJob = null
        eventsConn?.close(); eventsConn = null
        // The service stays alive while a terminal is live. Only when neither job remains is the
        // foreground dropped and the service stopped.
        if (!terminal.live) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun connectEvents() {
        eventsConn?.close()
        eventsConn = client.openEvents(object : EventsListener {
            override fun onEvent(json: String) {
                Alerts.show(this@ConsolaService, json)
            }

            override fun onClosed(reason: String?) {
                // A close caused by stopSupervising or ACTION_STOP must not trigger a reconnect.
                if (!supervising) return
                reconnectJob?.cancel()
                // Any pending retry is cancelled first so at most one reconnect is scheduled.
                // After a 3000 ms pause, supervising is checked again on the main thread, where
                // stopSupervising runs, so a stop during the wait or at its end opens nothing.
                reconnectJob = scope.launch {
                    delay(3000)
                    withContext(Dispatchers.Main) { if (supervising) connectEvents() }
                }
            }
        })
    }

    /** Inyecta texto a una sesión sin abrir vista (respuesta desde la alerta). */
    private fun injectInput(session: String, bytes: ByteArray) {
        scope.launch {
            // Config fresca por si cambió la conexión en Ajustes.
            runCatching { Settings(this@ConsolaService).config.first() }
                .getOrNull()?.let { client.config = it }
            client.rpc(Rpc.ptyInput(session, bytes))
        }
    }

    private fun cancelAlert(intent: Intent) {
        // -1 marks an intent without an alert id, in which case nothing is cancelled.
        val id = intent.getIntExtra(Alerts.EXTRA_NOTIF_ID, -1)
        if (id >= 0) {
            getSystemService(NotificationManager::class.java).cancel(id)
        }
    }

    // ── API para la UI ──────────────────────────────────────────────────────

    /** Abre (o reanuda) el PTY de una sesión. */
    fun openTerminal(
        session: String?, program: String, args: List<String>, cwd: String, label: String, title: String,
    ) {
        // Teardown runs first so the previous consumer and connection stop before a new emulator
        // is installed. Otherwise old output could land on the fresh screen.
        teardownTerminal()
        // Pantalla limpia en cada apertura.
        emulator = TerminalEmulator(sizedRows, sizedCols)
        terminal.frame = emulator.snapshot()
        terminal.status = TermStatus.Connecting
        terminal.message = null
        terminal.title = title
        terminal.activeSessionId = session
        terminal.live = true

        enterForeground(title)

        // The channel is UNLIMITED so trySend from the connection callbacks never fails for lack
        // of room while it is open. After teardown cancels it, those calls fail without throwing,
        // and late callbacks are dropped.
        val ch = Channel<TermEvent>(Channel.UNLIMITED)
        events = ch
        consumer = scope.launch { consume(ch) }

        // The PTY opens with the last measured size. A later onSized reaches it through the Resize
        // event in the channel.
        connection = client.openPty(
            session = session, program = program, args = args, cwd = cwd, label = label,
            rows = sizedRows, cols = sizedCols,
            listener = object : PtyListener {
                override fun onOpen() { ch.trySend(TermEvent.Opened) }
                override fun onSessionId(id: String) { ch.trySend(TermEvent.SessionId(id)) }
                override fun onBytes(data: ByteArray) { ch.trySend(TermEvent.Bytes(data)) }
                override fun onExit(code: Int) { ch.trySend(TermEvent.Exit(code)) }
                override fun onError(message: String) { ch.trySend(TermEvent.ErrorMsg(message)) }
                override fun onClosed(reason: String?) { ch.trySend(TermEvent.Closed(reason)) }
            },
        )
    }

    /** Procesa eventos en serie, coalescido por lote para no congelar la GUI. */
    private suspend fun consume(ch: Channel<TermEvent>) {
        // This consumer's own emulator: after a reopen, a chunk already taken never reaches the new one.
        val emulator = emulator
        // Events are applied one at a time so the emulator never sees concurrent feeds. Each
        // received event starts a batch, and the inner loop drains whatever is already queued with
        // tryReceive. Snapshotting once per batch means a burst of output costs one frame push to
        // the UI instead of one per chunk.
        for (first in ch) {
            var event: TermEvent? = first
            var dirty = false
            while (event != null) {
                val e = event
                when (e) {
                    is TermEvent.Bytes -> { emulator.feed(e.data); dirty = true }
                    is TermEvent.Resize -> {
                        emulator.resize(e.rows, e.cols)
                        connection?.resize(e.rows, e.cols)
                        dirty = true
                    }
                    TermEvent.Opened -> setStatus(TermStatus.Live, null)
                    is TermEvent.SessionId -> withContext(Dispatchers.Main) {
                        terminal.activeSessionId = e.id
                    }
                    is TermEvent.Exit -> {
                        setStatus(TermStatus.Exited, "la sesión terminó (código ${e.code})")
                        endForeground()
                    }
                    is TermEvent.ErrorMsg -> {
                        setStatus(TermStatus.Error, e.message)
                        endForeground()
                    }
                    is TermEvent.Closed -> {
                        withContext(Dispatchers.Main) {
                            // Only a Live session becomes Closed. If Exit or Error arrived first,
                            // their status and message stay visible instead of being replaced by
                            // "desconectado".
                            if (terminal.status == TermStatus.Live) {
                                terminal.status = TermStatus.Closed
                                terminal.message = "desconectado"
                            }
                            terminal.live = false
                            leaveForeground()
                        }
                    }
                }
                // A null result means the queue is momentarily empty, which ends the batch. It is
                // also null once teardown has cancelled the channel, dropping what was queued.
                event = ch.tryReceive().getOrNull()
            }
            if (dirty) {
                val snap = emulator.snapshot()
                withContext(Dispatchers.Main) { terminal.frame = snap }
            }
        }
    }

    private suspend fun setStatus(status: TermStatus, message: String?) {
        // Terminal state is written on the main thread, where the UI reads it.
        withContext(Dispatchers.Main) {
            terminal.status = status
            terminal.message = message
        }
    }

    private suspend fun endForeground() = withContext(Dispatchers.Main) {
        terminal.live = false
        leaveForeground()
    }

    /**
     * The notification shares the fixed NOTIF_ID. While supervising, re-entering the foreground
     * replaces the session text with the supervisor subtitle rather than dropping the service out
     * of the foreground.
     */
    private fun leaveForeground() {
        if (supervising) {
            enterForeground(SUPERVISOR_SUBTITLE)
        } else {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        }
    }

    /** La View midió la grilla: cola el resize (best-effort, pre-open). */
    fun onSized(rows: Int, cols: Int) {
        // Zero or negative sizes are ignored so neither the emulator nor the PTY is ever resized
        // to an empty grid.
        if (rows < 1 || cols < 1) return
        sizedRows = rows
        sizedCols = cols
        // Before any terminal is open, events is null and only the stored size is kept. Open uses
        // that stored size.
        events?.trySend(TermEvent.Resize(rows, cols))
    }

    fun sendText(text: String) = connection?.sendInput(text) ?: Unit

    fun sendBytes(bytes: ByteArray) = connection?.sendInput(bytes) ?: Unit

    /** Suelta la vista; el PTY sigue vivo en el daemon. */
    fun detachTerminal() {
        teardownTerminal()
        terminal.live = false
        leaveForeground()
        // While supervising, the service keeps running for the events connection.
        if (!supervising) stopSelf()
    }

    private fun teardownTerminal() {
        // detach leaves the PTY running on the daemon, so the session can be reopened later.
        connection?.detach()
        connection = null
        consumer?.cancel()
        consumer = null
        events?.cancel()
        events = null
    }

    override fun onDestroy() {
        teardownTerminal()
        reconnectJob?.cancel()
        eventsConn?.close()
        scope.cancel()
        super.onDestroy()
    }

    // ── Foreground service + notificación con acciones ──────────────────────

    private fun enterForeground(subtitle: String) {
        ensureChannel()
        // A foreground service type exists only from Android Q. Earlier versions take 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(subtitle), type)
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "sesiones vivas",
                NotificationManager.IMPORTANCE_LOW, // sin sonido
            ).apply {
                description = "mantiene viva la conexión con el daemon mientras la app está en segundo plano"
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(subtitle: String): Notification {
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, ConsolaService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_consola)
            .setContentTitle("[ sesiones de consola vivas ]")
            .setContentText(subtitle.ifBlank { "conexión al daemon activa" })
            .setColor(NEON_VERDE)
            .setColorized(false)
            .setOngoing(true)
            .setShowWhen(false)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openIntent)
            .addAction(0, "detener", stopIntent)
            .build()
    }

    inner class LocalBinder : Binder() {
        fun getService(): ConsolaService = this@ConsolaService
    }

    companion object {
        private const val CHANNEL_ID = "consola_sesiones"
        private const val NOTIF_ID = 0xC050                    // id fijo, no por sesión
        private const val NEON_VERDE = 0xFF7CFF4F.toInt()
        const val ACTION_STOP = "com.lanromex.consola.action.STOP"
        private const val SUPERVISOR_SUBTITLE = "vigilando tus Claudes"
    }
}
