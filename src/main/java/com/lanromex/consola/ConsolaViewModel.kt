package com.lanromex.consola

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanromex.consola.data.GatewayClient
import com.lanromex.consola.data.GatewayConfig
import com.lanromex.consola.data.PtySession
import com.lanromex.consola.data.Rpc
import com.lanromex.consola.data.RpcResponse
import com.lanromex.consola.data.Settings
import com.lanromex.consola.service.ConsolaService
import com.lanromex.consola.term.TerminalFrame
import kotlinx.coroutines.launch

/**
 * UI state owner. The terminal lives in ConsolaService, so this just
 * navigates, refreshes the session directory, and talks to the bound service
 * (queuing a terminal open until the bind lands).
 */
class ConsolaViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = Settings(app)
    private val listClient = GatewayClient(GatewayConfig())

    // Blank until the stored settings arrive, so nothing connects to the default address first.
    var config by mutableStateOf(GatewayConfig(baseUrl = "")); private set
    var screen by mutableStateOf<Screen>(Screen.List); private set

    // Session directory.
    var sessions by mutableStateOf<List<PtySession>>(emptyList()); private set
    var listLoading by mutableStateOf(false); private set
    var listError by mutableStateOf<String?>(null); private set

    // Bound service + the terminal open queued until the bind lands.
    private var service by mutableStateOf<ConsolaService?>(null); private set
    private var pendingOpen: (() -> Unit)? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName?, binder: IBinder?) {
            val s = (binder as? ConsolaService.LocalBinder)?.getService() ?: return
            // Config is pushed before the service is published, so the read-throughs never see a
            // service holding stale connection details.
            s.updateConfig(config)
            service = s
            // If the service is already on a live terminal, jump straight to it.
            if (s.terminal.live) screen = Screen.Terminal
            ensureSupervising()
            // The queued open runs after updateConfig and ensureSupervising, so the terminal opens
            // with the current config and a running supervision loop; without a config yet, the
            // settings collector runs it.
            runPendingOpen()
        }
        // Only the reference is dropped. Screen stays as it is, and the read-throughs fall back to
        // Connecting and null until a rebind.
        override fun onServiceDisconnected(n: ComponentName?) { service = null }
    }

    init {
        val app = getApplication<Application>()
        app.bindService(Intent(app, ConsolaService::class.java), connection, Context.BIND_AUTO_CREATE)
        viewModelScope.launch {
            settings.config.collect {
                config = it
                listClient.config = it
                service?.updateConfig(it)
                ensureSupervising()   // first launch: connection details arrive after bind
                runPendingOpen()
                // The list is loaded once the stored config is known, and again with each new one.
                refresh()
            }
        }
    }

    // ── Read-throughs: the model owns no terminal; it mirrors the service ──
    val frame: TerminalFrame? get() = service?.terminal?.frame
    val termStatus: TermStatus get() = service?.terminal?.status ?: TermStatus.Connecting
    val termMessage: String? get() = service?.terminal?.message
    val termTitle: String get() = service?.terminal?.title ?: ""
    val activeSessionId: String? get() = service?.terminal?.activeSessionId

    /** Shared debug buffer, shown in-app. */
    val debug: List<String> get() = DebugLog.lines
    fun clearDebug() = DebugLog.clear()

    fun refresh() {
        // This guard drops overlapping refreshes. A kill or goList that lands mid-load relies on
        // the running request to bring the list up to date. Before the stored config arrives
        // there is no gateway to ask; the settings collector refreshes then.
        if (listLoading || config.baseUrl.isBlank()) return
        listLoading = true
        viewModelScope.launch {
            when (val r = listClient.rpc(Rpc.ptyList())) {
                is RpcResponse.Sessions -> {
                    // Newest sessions come first. A failure keeps the previous list and only sets
                    // listError.
                    sessions = r.items.sortedByDescending { it.createdUnixMs }
                    listError = null
                }
                is RpcResponse.Failure -> listError = r.message
                else -> listError = "respuesta inesperada del gateway"
            }
            listLoading = false
        }
    }

    fun kill(id: String) {
        viewModelScope.launch {
            listClient.rpc(Rpc.ptyKill(id)) // refresh either way — it may already be gone
            refresh()
        }
    }

    fun goList() {
        service?.detachTerminal()
        screen = Screen.List
        refresh()
    }
    fun goSettings() { screen = Screen.Settings }

    fun saveSettings(url: String, token: String) {
        // Saving only writes settings. The new config reaches this model, the list client and the
        // service through the collector in init.
        viewModelScope.launch { settings.setConfig(url, token) }
        screen = Screen.List
    }

    /** Start a command in a fresh session. The whole string runs through
     *  `bash -lc` with `exec`, so the session ends with the command. */
    fun spawn(command: String, cwd: String, label: String) {
        val cmd = command.trim()
        if (cmd.isEmpty()) return
        // With no label, the first word of the command without its path is used, so "/usr/bin/htop
        // -d 5" becomes "htop".
        val name = label.ifBlank { cmd.substringBefore(' ').substringAfterLast('/') }
        startTerminal { svc ->
            val shell = "export PATH=\"" +
                "${'$'}HOME/.npm-global/bin:${'$'}HOME/.local/bin:${'$'}HOME/bin:${'$'}PATH" +
                "\"; exec $cmd"
            svc.openTerminal(
                session = null, program = "bash",
                args = listOf("-lc", shell), cwd = cwd.ifBlank { "." },
                label = name, title = name.ifBlank { cmd },
            )
        }
    }

    /** Notification tap carries only an id; resolve it against the
     *  directory and attach, or else open the terminal by id. */
    fun openFromNotification(sessionId: String) {
        val s = sessions.firstOrNull { it.id == sessionId }
        if (s != null) attach(s) else {
            // The session is not in the loaded directory, which may be stale or empty, so the
            // terminal is opened by id with fixed program, label and send text. The refresh
            // afterwards repopulates the list.
            startTerminal { svc ->
                svc.openTerminal(sessionId, "", emptyList(), ".", "claude", "claude")
            }
            refresh()
        }
    }

    fun attach(session: PtySession) = startTerminal { svc ->
        svc.openTerminal(
            session = session.id,
            program = session.program,
            args = session.args,
            cwd = session.cwd,
            label = session.label,
            title = session.label.ifBlank { session.commandLine },
        )
    }

    /** Switch to the terminal, start the foreground service, and open now
     *  or once the bind lands. */
    private fun startTerminal(open: (ConsolaService) -> Unit) {
        screen = Screen.Terminal
        val app = getApplication<Application>()
        ContextCompat.startForegroundService(app, Intent(app, ConsolaService::class.java))
        // Without a bound service the open is stored, and onServiceConnected runs it once. A later
        // startTerminal before the bind replaces it, so only the last requested terminal opens.
        service?.let(open) ?: run { pendingOpen = { service?.let(open) } }
    }

    /** The queued terminal open runs once both the service and the stored config are there. */
    private fun runPendingOpen() {
        if (service == null || config.baseUrl.isBlank()) return
        pendingOpen?.let { it(); pendingOpen = null }
    }

    /** Start the service's supervision loop once a gateway URL is configured. */
    private fun ensureSupervising() {
        val svc = service ?: return
        // A blank base URL means nothing to supervise yet. The settings collector calls this again
        // once a URL arrives.
        if (config.baseUrl.isBlank()) return
        val app = getApplication<Application>()
        // The service is promoted to foreground before supervision starts, so the loop keeps
        // running while the app is in the background.
        ContextCompat.startForegroundService(app, Intent(app, ConsolaService::class.java))
        svc.startSupervising()
    }

    fun onTerminalSized(rows: Int, cols: Int) { service?.onSized(rows, cols) }
    fun sendText(text: String) { service?.sendText(text) }
    fun sendBytes(bytes: ByteArray) { service?.sendBytes(bytes) }

    override fun onCleared() {
        // unbindService throws if the connection is not bound. runCatching makes onCleared
        // tolerate that.
        runCatching { getApplication<Application>().unbindService(connection) }
        super.onCleared()
    }
}
