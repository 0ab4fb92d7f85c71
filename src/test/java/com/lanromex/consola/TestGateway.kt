package com.lanromex.consola

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanromex.consola.data.GatewayClient
import com.lanromex.consola.data.GatewayConfig
import com.lanromex.consola.data.Settings
import com.lanromex.consola.service.ConsolaService
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.GatewayStub
import stubs.PtySessionStub

/** The stand-in gateway from stubs/, one per test JVM, on 127.0.0.1 at a free port. */
object TestGateway {
    val stub: GatewayStub by lazy { GatewayStub().start(0) }
    val url: String get() = "http://127.0.0.1:${stub.port}"
    val client: GatewayClient get() = GatewayClient(GatewayConfig(url))

    /** A session started on the gateway directly, as another client would. */
    fun spawn(label: String, script: String): PtySessionStub = stub.spawn(
        JSONObject().put("program", "bash").put("args", JSONArray(listOf("-c", script))).put("label", label),
    )
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Stores the gateway's URL and token through Settings, as the settings screen does. */
fun useGateway(url: String = TestGateway.url, token: String = "") = runBlocking { Settings(app).setConfig(url, token) }

/**
 * Plays the system's part: creates ConsolaService and hands its binder to bindService, starts
 * MainActivity; after each test it ends them (their compositions, sockets and loops) and every
 * session on the gateway.
 */
class AppHost : ExternalResource() {
    private val activities = mutableListOf<ActivityController<MainActivity>>()
    private val services = mutableListOf<ServiceController<ConsolaService>>()

    fun service(): ConsolaService = Robolectric.buildService(ConsolaService::class.java).create().also {
        services += it
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ConsolaService::class.java), it.get().onBind(null))
    }.get()

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities += it }

    override fun after() {
        activities.forEach { it.pause().stop().destroy() }
        services.forEach { it.destroy() }
        TestGateway.stub.sessions.values.forEach { it.process.destroy() }
        TestGateway.stub.sessions.clear()
        // What the closing sockets post to the main looper runs now: a message left queued when
        // Robolectric resets the looper would stall Compose's dispatcher for the next test.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
    }
}

/** The terminal's screen as text, one line per row. */
fun screen(svc: ConsolaService) = svc.terminal.frame?.chars?.joinToString("\n") { String(it) }.orEmpty()

/** Runs the main looper (unless [idle] is false) until [cond] holds, as the app's own threads post back to it. */
fun waitFor(timeoutMs: Long = 10_000, idle: Boolean = true, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
