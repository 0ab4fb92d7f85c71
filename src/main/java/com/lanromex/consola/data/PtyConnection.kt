package com.lanromex.consola.data

import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

class PtyConnection internal constructor(
    private val ws: WebSocket,
    private val gate: OpenGate,
) {
    fun sendInput(bytes: ByteArray) {
        ws.send(bytes.toByteString())
    }

    fun sendInput(text: String) {
        // The text goes out as a binary frame, encoded as UTF-8 by Kotlin's default.
        ws.send(text.toByteArray().toByteString())
    }

    /** Resize directo; si la sesión todavía no se abrió, OpenGate lo retiene (ver KDoc de [OpenGate]). */
    fun resize(rows: Int, cols: Int) {
        // A true result means the gate kept the size, so nothing is sent now.
        if (gate.gateResize(rows, cols)) return
        ws.send(OpenGate.resizeFrame(rows, cols))
    }

    fun detach() {
        ws.close(1000, null)
    }
}
