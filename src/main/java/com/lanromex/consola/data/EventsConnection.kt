/*
 * Wraps a WebSocket and exposes only close, using the normal-closure code 1000.
 */
package com.lanromex.consola.data

import okhttp3.WebSocket

class EventsConnection internal constructor(private val ws: WebSocket) {
    fun close() {
        ws.close(1000, null)
    }
}
