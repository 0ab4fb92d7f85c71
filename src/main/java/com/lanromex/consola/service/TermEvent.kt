/*
 * Sealed event types a terminal session emits, so a when over them can be exhaustive without an
 * else branch.
 */
package com.lanromex.consola.service

/** Eventos de una sesión de terminal. */
sealed interface TermEvent {
    data object Opened : TermEvent
    class SessionId(val id: String) : TermEvent
    class Bytes(val data: ByteArray) : TermEvent
    class Resize(val rows: Int, val cols: Int) : TermEvent
    class Exit(val code: Int) : TermEvent
    class Closed(val reason: String?) : TermEvent
    class ErrorMsg(val message: String) : TermEvent
}
