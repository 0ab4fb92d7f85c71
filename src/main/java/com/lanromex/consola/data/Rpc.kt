/*
 * Builds the JSON request bodies for the gateway and returns each one as a string. Requests
 * without arguments are a bare quoted JSON string. Requests with arguments are a one-key object
 * that names the request and holds its fields. Nothing is shared between calls.
 */
package com.lanromex.consola.data

import org.json.JSONArray
import org.json.JSONObject

// Constructores de cuerpos RPC para el gateway: "PtyList" y "Ping" como
// string JSON, {"PtySpawn": {...}}, {"PtyKill": {...}},
// {"PtySendInput": {"session","bytes":[..]}}.
object Rpc {
    /**
     * quote keeps the surrounding double quotes, so the body is "PtyList" as a JSON string.
     */
    fun ptyList(): String = JSONObject.quote("PtyList")

    fun ptySpawn(
        cwd: String,
        program: String,
        args: List<String>,
        rows: Int,
        cols: Int,
        label: String,
    ): String {
        val inner =
            JSONObject()
                .put("cwd", cwd)
                .put("program", program)
                .put("args", JSONArray(args))
                .put("rows", rows)
                .put("cols", cols)
                .put("label", label)
        return JSONObject().put("PtySpawn", inner).toString()
    }

    fun ptyKill(session: String): String =
        JSONObject().put("PtyKill", JSONObject().put("session", session)).toString()

    fun ptyInput(
        session: String,
        bytes: ByteArray,
    ): String {
        // Input goes as an array of numbers, one per byte; for example byte -61 (0xC3) is masked
        // to 195.
        val arr = JSONArray()
        for (b in bytes) arr.put(b.toInt() and 0xFF) // 0-255 sin signo
        return JSONObject()
            .put("PtySendInput", JSONObject().put("session", session).put("bytes", arr))
            .toString()
    }

    fun ping(): String = JSONObject.quote("Ping")
}
