/*
 * Every callback has an empty default body, so an implementer overrides only the ones it needs.
 */
package com.lanromex.consola.data

interface PtyListener {
    fun onOpen() {}
    fun onBytes(data: ByteArray) {}
    fun onSessionId(id: String) {}
    fun onExit(code: Int) {}
    fun onError(message: String) {}
    fun onClosed(reason: String?) {}
}
