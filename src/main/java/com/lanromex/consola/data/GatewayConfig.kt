package com.lanromex.consola.data

/**
 * An empty token is the default value.
 */
data class GatewayConfig(
    val baseUrl: String = DEFAULT_URL,
    val token: String = "",
) {
    companion object {
        // Emulador Android -> host (10.0.2.2). En dispositivo físico poné la IP LAN
        // del host.
        const val DEFAULT_URL = "http://10.0.2.2:7378"
    }
}
