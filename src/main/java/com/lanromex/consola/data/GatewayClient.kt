package com.lanromex.consola.data

import com.lanromex.consola.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Cliente del gateway del daemon: RPC por HTTP (POST /rpc), el PTY por WebSocket (/pty), el canal
 * de avisos por WebSocket (/events) y el registro del endpoint de push (POST /push). El token, si
 * hay, viaja en cada pedido como `Authorization: Bearer …`.
 */
class GatewayClient(var config: GatewayConfig) {

    /** Cuerpo RPC → respuesta. Nunca lanza: todo fallo vuelve como [RpcResponse.Failure]. */
    suspend fun rpc(body: String): RpcResponse = withContext(Dispatchers.IO) {
        val url = runCatching { url("rpc") }.getOrElse {
            return@withContext fail("URL inválida: ${config.baseUrl}", it)
        }
        DebugLog.log(TAG, "→ rpc ${body.take(80)}")
        try {
            http.newCall(request(url).post(body.toRequestBody(JSON)).build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) {
                    val why = if (r.code == 401 || r.code == 403) "token rechazado" else "error del gateway"
                    DebugLog.log(TAG, "pista: $url respondió ${r.code}")
                    return@withContext fail("HTTP ${r.code}: $why", null)
                }
                DebugLog.log(TAG, "← ${text.take(120)}")
                runCatching { RpcParser.parse(text) }
                    .getOrElse { return@withContext fail("respuesta ilegible del gateway", it) }
                    .also { if (it is RpcResponse.Failure) DebugLog.log(TAG, "FALLO ${it.message}") }
            }
        } catch (e: Exception) {
            DebugLog.log(TAG, "pista: ¿gateway corriendo en $url?")
            fail("gateway inalcanzable: ${e.message ?: e.javaClass.simpleName}", e)
        }
    }

    /**
     * Abre el PTY de [session] (o, con null, uno nuevo con program/args/cwd/label) en rows×cols.
     * Vuelve enseguida; [OpenGate] retiene el resize hasta que el gateway dice que abrió.
     */
    fun openPty(
        session: String?,
        program: String,
        args: List<String>,
        cwd: String,
        label: String,
        rows: Int,
        cols: Int,
        listener: PtyListener,
    ): PtyConnection {
        val gate = OpenGate()
        val url = url("pty").newBuilder().apply {
            if (session != null) addQueryParameter("session", session)
            addQueryParameter("rows", rows.toString()).addQueryParameter("cols", cols.toString())
        }.build()
        DebugLog.log(TAG, "→ pty $url")
        val ws = http.newWebSocket(request(url).build(), object : Socket(url, "pty") {
            @Volatile private var opened = false

            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                // Sin sesión, el primer mensaje pide al gateway que cree una.
                if (session == null) webSocket.send(Rpc.ptySpawn(cwd, program, args, rows, cols, label))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                listener.onBytes(bytes.toByteArray())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                DebugLog.log(TAG, "← $text")
                val o = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (o.optString("t")) {
                    "open" -> {
                        opened = true
                        gate.markOpened(webSocket)
                        listener.onSessionId(o.optString("session"))
                        listener.onOpen()
                    }
                    "exit" -> listener.onExit(o.optInt("code"))
                    "error" -> listener.onError(o.optString("message", "error del gateway"))
                }
            }

            override fun ended(reason: String?, failed: Boolean) {
                // Sin abrir, no hubo sesión: es un error, no una desconexión.
                if (failed && !opened) listener.onError(reason.orEmpty())
                listener.onClosed(reason)
            }
        })
        return PtyConnection(ws, gate)
    }

    /** Canal de avisos: cada mensaje de texto es el JSON de un evento. */
    fun openEvents(listener: EventsListener): EventsConnection {
        val url = url("events")
        val ws = http.newWebSocket(request(url).build(), object : Socket(url, "eventos") {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                listener.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                DebugLog.log(TAG, "← evento ${text.take(120)}")
                listener.onEvent(text)
            }

            override fun ended(reason: String?, failed: Boolean) = listener.onClosed(reason)
        })
        return EventsConnection(ws)
    }

    /** Lo común a los dos sockets: el saludo, el cierre ordenado y el fallo con su pista. */
    private abstract class Socket(private val url: HttpUrl, private val name: String) : WebSocketListener() {
        /** Se cerró ([failed] = false) o falló la conexión. */
        abstract fun ended(reason: String?, failed: Boolean)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            DebugLog.log(TAG, "$name handshake OK")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            DebugLog.log(TAG, "$name cerrado ($code)")
            ended(reason.ifBlank { null }, false)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val why = response?.let { "HTTP ${it.code}" } ?: (t.message ?: t.javaClass.simpleName)
            DebugLog.log(TAG, "FALLO $name: $why")
            DebugLog.log(TAG, "pista: ¿gateway corriendo en $url?")
            ended(why, true)
        }
    }

    /** Entrega al gateway el endpoint UnifiedPush de este teléfono. */
    suspend fun registerUp(endpoint: String) {
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("endpoint", endpoint).toString().toRequestBody(JSON)
            runCatching {
                http.newCall(request(url("push")).post(body).build()).execute().use { r ->
                    DebugLog.log(TAG, if (r.isSuccessful) "← push registrado" else "FALLO push: HTTP ${r.code}")
                }
            }.onFailure { fail("push no registrado", it) }
        }
    }

    private fun url(path: String): HttpUrl = (config.baseUrl.trimEnd('/') + "/" + path).toHttpUrl()

    private fun request(url: HttpUrl): Request.Builder = Request.Builder().url(url).apply {
        if (config.token.isNotBlank()) header("Authorization", "Bearer ${config.token}")
    }

    private fun fail(message: String, t: Throwable?): RpcResponse.Failure {
        DebugLog.log(TAG, "FALLO $message" + (t?.let { " (${it.javaClass.simpleName})" } ?: ""))
        return RpcResponse.Failure(message)
    }

    companion object {
        private const val TAG = "gateway"
        private val JSON = "application/json".toMediaType()

        /** Un solo cliente para todo el proceso: comparte conexiones e hilos. */
        private val http = OkHttpClient()
    }
}
