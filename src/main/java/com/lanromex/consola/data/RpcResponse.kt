/*
 * The closed set of results that RpcParser.parse can produce; callers branch on the subtype.
 */
package com.lanromex.consola.data

// Variantes de respuesta que la pantalla renderiza/decide.
sealed interface RpcResponse {
    data class Sessions(val items: List<PtySession>) : RpcResponse

    data class Spawned(val session: String) : RpcResponse

    /**
     * existed carries the gateway's "existed" flag for the session.
     */
    data class Killed(val session: String, val existed: Boolean) : RpcResponse

    data class InputSent(val session: String, val existed: Boolean) : RpcResponse

    data object Pong : RpcResponse

    data class Failure(val message: String) : RpcResponse
}
