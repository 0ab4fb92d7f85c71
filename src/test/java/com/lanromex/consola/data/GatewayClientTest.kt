package com.lanromex.consola.data

import com.lanromex.consola.AppHost
import com.lanromex.consola.TestGateway
import com.lanromex.consola.waitFor
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GatewayStub

@RunWith(RobolectricTestRunner::class)
class GatewayClientTest {
    private class Recorder : PtyListener {
        val out = ByteArrayOutputStream()
        @Volatile var id: String? = null
        @Volatile var opened = false
        @Volatile var exit: Int? = null
        @Volatile var error: String? = null
        @Volatile var closed = false
        val text get() = synchronized(out) { out.toString(Charsets.UTF_8) }
        override fun onBytes(data: ByteArray) = synchronized(out) { out.write(data) }
        override fun onSessionId(id: String) { this.id = id }
        override fun onOpen() { opened = true }
        override fun onExit(code: Int) { exit = code }
        override fun onError(message: String) { error = message }
        override fun onClosed(reason: String?) { closed = true }
    }

    @get:Rule val host = AppHost()

    @Test fun spawnGetsTheHeldResizeThenInputAndReportsTheExitCode() {
        val r = Recorder()
        // The script reads one line, prints the terminal size, echoes the line and exits with 3;
        // the session opens at 24x80, so finding "30 100" in the output proves the early resize
        // reached the process.
        val pty = TestGateway.client.openPty(
            null, "bash", listOf("-c", "read l; stty size; echo \"got[\$l]\"; exit 3"), "/tmp", "prueba", 24, 80, r,
        )
        pty.resize(30, 100)   // before the gateway said the session is open: held by OpenGate
        waitFor { r.opened }
        assertEquals("prueba", TestGateway.stub.sessions.getValue(r.id!!).label)
        pty.sendInput("hola\r")
        // Waiting for both the exit code and the close lets the asserts below check the exit code
        // and the output together.
        waitFor { r.exit != null && r.closed }
        assertTrue(r.text, r.text.contains("30 100") && r.text.contains("got[hola]"))
        assertEquals(3, r.exit)
    }

    @Test fun aRefusedTokenOrAGatewayDownIsAFailure() {
        // A second stub that demands a token; a request without it gets the Failure built from the
        // 401 status and the stub's body.
        val guarded = GatewayStub("secreto").start(0)
        val url = "http://127.0.0.1:${guarded.port}"
        val refused = runBlocking { GatewayClient(GatewayConfig(url)).rpc(Rpc.ptyList()) }
        assertEquals(RpcResponse.Failure("HTTP 401: token rechazado"), refused)
        val allowed = runBlocking { GatewayClient(GatewayConfig(url, "secreto")).rpc(Rpc.ptyList()) }
        assertEquals(RpcResponse.Sessions(emptyList()), allowed)

        // Nothing is expected to listen on port 1, so the RPC fails to connect and openPty reports
        // an error and closes without ever opening.
        val down = GatewayClient(GatewayConfig("http://127.0.0.1:1"))
        val failure = runBlocking { down.rpc(Rpc.ptyList()) } as RpcResponse.Failure
        assertTrue(failure.message, failure.message.startsWith("gateway inalcanzable"))
        val r = Recorder()
        down.openPty("pty-1", "", emptyList(), ".", "", 24, 80, r)
        waitFor { r.closed }
        assertTrue(r.error != null && !r.opened)
    }

    @Test fun unknownRequestsAndRepliesAreFailures() {
        assertEquals(RpcResponse.Pong, runBlocking { TestGateway.client.rpc(Rpc.ping()) })
        // A raw request the stub doesn't know gets back {"Error":{"message":...}}, which the
        // client turns into a Failure with that message.
        val unknown = runBlocking { TestGateway.client.rpc("""{"Nada":{}}""") } as RpcResponse.Failure
        assertTrue(unknown.message.startsWith("petición desconocida"))

        assertEquals(RpcResponse.Failure("respuesta inesperada: Otra"), RpcParser.parse("\"Otra\""))
        // An "error" field wins even when a known variant key sits beside it.
        assertEquals(RpcResponse.Failure("sin permiso"), RpcParser.parse("""{"error":"sin permiso","PtyList":{}}"""))
        assertEquals(RpcResponse.Failure("no hay"), RpcParser.parse("""{"Error":{"message":"no hay"}}"""))
        assertEquals(RpcResponse.Failure("respuesta desconocida: {\"Otra\":1}"), RpcParser.parse("""{"Otra":1}"""))
        assertEquals(RpcResponse.Failure("respuesta no-JSON del gateway"), RpcParser.parse("<html>"))
    }
}
