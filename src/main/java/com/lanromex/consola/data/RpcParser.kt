/*
 * Turns a gateway response body into an RpcResponse. A body that starts with a quote is read as a
 * bare string tag. Any other body must be a JSON object. That object is checked first for a flat
 * "error" field, then for each known response key in a fixed order. Bodies that cannot be parsed,
 * and keys that are not recognised, become Failure values.
 */
package com.lanromex.consola.data

import org.json.JSONArray
import org.json.JSONObject

// Parsers de respuesta RPC. Tolerantes a campos faltantes con optX de org.json.
object RpcParser {
    fun parse(body: String): RpcResponse {
        val t = body.trim()
        // Respuesta unit sin payload: `"Pong"`.
        if (t.startsWith("\"")) {
            // org.json cannot parse a bare JSON string, so the tag is wrapped in an object and
            // read back; getString also undoes any escapes.
            return when (val tag = JSONObject("{\"v\":$t}").getString("v")) {
                "Pong" -> RpcResponse.Pong
                else -> RpcResponse.Failure("respuesta inesperada: $tag")
            }
        }
        val obj = runCatching { JSONObject(t) }.getOrNull()
            ?: return RpcResponse.Failure("respuesta no-JSON del gateway")
        // optString returns "" when the field is absent, so an empty message counts as no error. A
        // non-empty "error" wins over every tag below.
        obj.optString("error", "").takeIf { it.isNotEmpty() }?.let {
            return RpcResponse.Failure(it)
        }
        // The first matching key wins, so if an object carries several tags, the earlier branch
        // decides.
        return when {
            obj.has("PtyList") ->
                RpcResponse.Sessions(parseSessions(obj.getJSONObject("PtyList").getJSONArray("sessions")))
            obj.has("PtySpawned") ->
                RpcResponse.Spawned(obj.getJSONObject("PtySpawned").getString("session"))
            obj.has("PtyKilled") -> {
                val k = obj.getJSONObject("PtyKilled")
                RpcResponse.Killed(k.getString("session"), k.getBoolean("existed"))
            }
            obj.has("PtyInputSent") -> {
                val k = obj.getJSONObject("PtyInputSent")
                RpcResponse.InputSent(k.getString("session"), k.getBoolean("existed"))
            }
            obj.has("Error") ->
                RpcResponse.Failure(obj.getJSONObject("Error").getString("message"))
            else -> RpcResponse.Failure("respuesta desconocida: ${t.take(120)}")
        }
    }

    /**
     * Only "session" is required for each entry; every other field falls back to a default, for
     * example a missing "rows" gives 0.
     */
    private fun parseSessions(arr: JSONArray): List<PtySession> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PtySession(
                id = o.getString("session"),
                label = o.optString("label", ""),
                program = o.optString("program", ""),
                args =
                    o.optJSONArray("args")?.let { a ->
                        (0 until a.length()).map { a.getString(it) }
                    } ?: emptyList(),
                cwd = o.optString("cwd", ""),
                rows = o.optInt("rows", 0),
                cols = o.optInt("cols", 0),
                alive = o.optBoolean("alive", false),
                exitCode = if (o.isNull("exit_code")) null else o.optInt("exit_code"),
                createdUnixMs = o.optLong("created_unix_ms", 0L),
                attached = o.optInt("attached", 0),
            )
        }
}
