package com.lanromex.consola.data

import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Compuerta de apertura del PTY.
 *
 *  1) [gateResize] retiene el resize mientras la sesión no está abierta, sin
 *     enviarlo al servidor;
 *  2) [markOpened] abre la compuerta y suelta el último resize retenido.
 */
internal class OpenGate {
    @Volatile private var opened = false
    private var pending: Pair<Int, Int>? = null

    /** Marca la sesión como abierta y libera el último resize retenido (si lo hubo). */
    @Synchronized
    fun markOpened(ws: WebSocket) {
        opened = true
        // Sending inside the lock means a concurrent gateResize cannot slip a frame out before the
        // held resize.
        pending?.let { (rows, cols) -> ws.send(resizeFrame(rows, cols)) }
        // Clearing the pending size means markOpened sends at most once per held value.
        pending = null
    }

    /** Si debe RETENER el resize (true) o enviarlo ya (false). Retiene sólo mientras no abrió. */
    @Synchronized
    fun gateResize(rows: Int, cols: Int): Boolean {
        if (opened) return false
        // Only the last size is kept: resizes of 24x80 and then 30x100 leave only 30x100 to send.
        pending = rows to cols
        return true
    }

    companion object {
        /** Frame JSON de resize. */
        fun resizeFrame(rows: Int, cols: Int): String =
            JSONObject().put("t", "resize").put("rows", rows).put("cols", cols).toString()
    }
}
