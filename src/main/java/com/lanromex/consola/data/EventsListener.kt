package com.lanromex.consola.data

/** Cada evento se entrega como JSON crudo. */
interface EventsListener {
    /**
     * Every callback has an empty default, so listeners override only what they need.
     */
    fun onOpen() {}
    /** Se llama por cada evento recibido. */
    fun onEvent(json: String) {}
    fun onClosed(reason: String?) {}
}
