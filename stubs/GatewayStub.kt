/*
 * STAND-IN for the gateway daemon, the outside server that Consola drives and that can't be had
 * here. Written from GatewayClient's calls; it does the real work: real processes in real
 * pseudo-terminals (pty4j), kept running while no one is attached, several at once. Served with
 * OkHttp's MockWebServer and a Dispatcher, on 127.0.0.1 only:
 *   POST /rpc     "PtyList" | {"PtyKill":{session}} | {"PtySendInput":{session,bytes}} | "Ping"
 *   WS   /pty     ?session=ID attaches (else the first text frame is {"PtySpawn":{...}});
 *                 binary frames are terminal bytes both ways; text frames carry "t": open/exit/error
 *                 out and resize in
 *   WS   /events  every event posted to /event goes out on each open events socket
 *   POST /event   one event's JSON (as an agent's hook would send it)
 *   POST /push    {"endpoint": url} records the UnifiedPush endpoint
 * With a token, every request must carry "Authorization: Bearer <token>".
 * Start: mvn -q test-compile exec:java -Dexec.args="7378 [token]"
 */
package stubs

import com.pty4j.PtyProcess
import com.pty4j.PtyProcessBuilder
import com.pty4j.WinSize
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/** One PTY session: its process, what it printed lately and who is watching it. */
class PtySessionStub(
    val id: String, val label: String, val program: String, val args: List<String>, val cwd: String,
    @Volatile var rows: Int, @Volatile var cols: Int, val process: PtyProcess,
) {
    val created = System.currentTimeMillis()
    @Volatile var exitCode: Int? = null
    private val recent = java.io.ByteArrayOutputStream()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    fun json(): JSONObject = JSONObject().put("session", id).put("label", label).put("program", program)
        .put("args", JSONArray(args)).put("cwd", cwd).put("rows", rows).put("cols", cols)
        .put("alive", exitCode == null).put("exit_code", exitCode ?: JSONObject.NULL)
        .put("created_unix_ms", created).put("attached", sockets.size)

    /** Sends what the session printed lately, then keeps the socket up to date. */
    @Synchronized fun attach(ws: WebSocket) {
        ws.send(JSONObject().put("t", "open").put("session", id).toString())
        if (recent.size() > 0) ws.send(recent.toByteArray().toByteString())
        exitCode?.let { ws.send(exitFrame(it)) } ?: sockets.add(ws)
    }

    fun detach(ws: WebSocket) = sockets.remove(ws)

    /** What the terminal printed lately, as text. */
    @Synchronized fun output(): String = recent.toString(Charsets.UTF_8)

    fun write(bytes: ByteArray) = process.outputStream.run { write(bytes); flush() }

    fun resize(r: Int, c: Int) {
        rows = r; cols = c
        process.winSize = WinSize(c, r)
    }

    /** Copies the terminal's output to every attached socket until the process ends. */
    fun pump() = Thread {
        val buf = ByteArray(8192)
        val input = process.inputStream
        while (true) {
            val n = runCatching { input.read(buf) }.getOrDefault(-1)
            if (n < 0) break
            synchronized(this) {
                recent.write(buf, 0, n)
                if (recent.size() > RECENT_MAX) {
                    val keep = recent.toByteArray().takeLast(RECENT_MAX / 2).toByteArray()
                    recent.reset(); recent.write(keep)
                }
                val chunk = buf.toByteString(0, n)
                sockets.forEach { it.send(chunk) }
            }
        }
        val code = process.waitFor()
        synchronized(this) {
            exitCode = code
            sockets.forEach { it.send(exitFrame(code)); it.close(1000, "terminó") }
            sockets.clear()
        }
        GatewayStub.log("sesión $id terminó (código $code)")
    }.apply { isDaemon = true; start() }

    private fun exitFrame(code: Int) = JSONObject().put("t", "exit").put("code", code).toString()

    companion object { const val RECENT_MAX = 64 * 1024 }
}

class GatewayStub(private val token: String = "") : Dispatcher() {
    val sessions = java.util.concurrent.ConcurrentHashMap<String, PtySessionStub>()
    val pushEndpoints = CopyOnWriteArrayList<String>()
    private val eventSockets = CopyOnWriteArrayList<WebSocket>()
    private val nextId = AtomicInteger(1)
    private val server = MockWebServer().also { it.dispatcher = this }

    val port: Int get() = server.port

    fun start(port: Int): GatewayStub = apply {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        log("gateway stand-in en http://127.0.0.1:${server.port}" + if (token.isEmpty()) "" else " (con token)")
    }

    /** The gateway closes its events channel (as when it restarts). */
    fun closeEvents() = eventSockets.forEach { it.close(1001, "reinicio") }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (token.isNotEmpty() && request.getHeader("Authorization") != "Bearer $token") {
            return MockResponse().setResponseCode(401).setBody("token rechazado")
        }
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/rpc" -> MockResponse().setBody(rpc(request.body.readUtf8()))
            "/pty" -> MockResponse().withWebSocketUpgrade(PtySocket(url.queryParameter("session")))
            "/events" -> MockResponse().withWebSocketUpgrade(EventsSocket())
            "/event" -> {
                val event = request.body.readUtf8()
                eventSockets.forEach { it.send(event) }
                MockResponse().setBody(JSONObject().put("delivered", eventSockets.size).toString())
            }
            "/push" -> {
                val endpoint = JSONObject(request.body.readUtf8()).getString("endpoint")
                pushEndpoints.add(endpoint)
                log("endpoint de push registrado: $endpoint")
                MockResponse().setBody("{}")
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun rpc(body: String): String {
        val req = runCatching { JSONObject("{\"v\":$body}").get("v") }.getOrNull()
        if (req == "PtyList") {
            val list = JSONArray(sessions.values.map { it.json() })
            return JSONObject().put("PtyList", JSONObject().put("sessions", list)).toString()
        }
        if (req == "Ping") return "\"Pong\""
        val kill = (req as? JSONObject)?.optJSONObject("PtyKill")
        if (kill != null) {
            val s = sessions.remove(kill.getString("session"))
            s?.process?.destroy()
            return reply("PtyKilled", kill.getString("session"), s != null)
        }
        val input = (req as? JSONObject)?.optJSONObject("PtySendInput")
        if (input != null) {
            val s = sessions[input.getString("session")]?.takeIf { it.exitCode == null }
            val arr = input.getJSONArray("bytes")
            s?.write(ByteArray(arr.length()) { arr.getInt(it).toByte() })
            return reply("PtyInputSent", input.getString("session"), s != null)
        }
        return JSONObject().put("Error", JSONObject().put("message", "petición desconocida: ${body.take(80)}")).toString()
    }

    private fun reply(variant: String, session: String, existed: Boolean) =
        JSONObject().put(variant, JSONObject().put("session", session).put("existed", existed)).toString()

    fun spawn(spec: JSONObject): PtySessionStub {
        val args = spec.optJSONArray("args")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
        val cwd = spec.optString("cwd", ".").ifBlank { "." }
        val rows = spec.optInt("rows", 24).coerceAtLeast(1)
        val cols = spec.optInt("cols", 80).coerceAtLeast(1)
        val program = spec.getString("program")
        val process = PtyProcessBuilder(arrayOf(program) + args)
            .setDirectory(java.io.File(cwd).absolutePath)
            .setEnvironment(System.getenv() + ("TERM" to "xterm-256color"))
            .setInitialRows(rows).setInitialColumns(cols)
            .start()
        val s = PtySessionStub("pty-${nextId.getAndIncrement()}", spec.optString("label"), program, args, cwd, rows, cols, process)
        sessions[s.id] = s
        s.pump()
        log("sesión ${s.id}: ${(listOf(program) + args).joinToString(" ")}")
        return s
    }

    /** The terminal's socket: attaches to [attachTo], or spawns what its first text frame asks. */
    private inner class PtySocket(private val attachTo: String?) : WebSocketListener() {
        @Volatile private var session: PtySessionStub? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            attachTo ?: return
            val s = sessions[attachTo] ?: return fail(webSocket, "no existe la sesión $attachTo")
            bind(webSocket, s, response.request.url.queryParameter("rows"), response.request.url.queryParameter("cols"))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return
            val s = session
            when {
                o.has("PtySpawn") && s == null -> runCatching { spawn(o.getJSONObject("PtySpawn")) }
                    .onSuccess { bind(webSocket, it, null, null) }
                    .onFailure { fail(webSocket, "no se pudo lanzar: ${it.message}") }
                o.optString("t") == "resize" && s != null -> s.resize(o.getInt("rows"), o.getInt("cols"))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            session?.takeIf { it.exitCode == null }?.write(bytes.toByteArray())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            session?.detach(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            session?.detach(webSocket)
        }

        private fun bind(ws: WebSocket, s: PtySessionStub, rows: String?, cols: String?) {
            val r = rows?.toIntOrNull(); val c = cols?.toIntOrNull()
            if (r != null && c != null && s.exitCode == null) s.resize(r, c)
            session = s
            s.attach(ws)
        }

        private fun fail(ws: WebSocket, message: String) {
            ws.send(JSONObject().put("t", "error").put("message", message).toString())
            ws.close(1000, message)
        }
    }

    private inner class EventsSocket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { eventSockets.add(webSocket) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            eventSockets.remove(webSocket)
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { eventSockets.remove(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { eventSockets.remove(webSocket) }
    }

    companion object {
        fun log(msg: String) = println("[gateway] $msg")
    }
}

/** args: [port (default 7378, or CONSOLA_GATEWAY_PORT)] [token (or CONSOLA_GATEWAY_TOKEN)] */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: System.getenv("CONSOLA_GATEWAY_PORT")?.toInt() ?: 7378
    val token = args.getOrNull(1) ?: System.getenv("CONSOLA_GATEWAY_TOKEN").orEmpty()
    GatewayStub(token).start(port)
    CountDownLatch(1).await()
}
