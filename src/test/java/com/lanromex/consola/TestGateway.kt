package com.lanromex.consola

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanromex.consola.data.GatewayClient
import com.lanromex.consola.data.GatewayConfig
import com.lanromex.consola.data.Rpc
import com.lanromex.consola.data.RpcResponse
import com.lanromex.consola.data.Settings
import com.lanromex.consola.service.ConsolaService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.GatewayStub

/** The stand-in gateway from stubs/, one per test JVM, on 127.0.0.1 at a free port. */
object TestGateway {
    val stub: GatewayStub by lazy { GatewayStub().start(0) }
    val url: String get() = "http://127.0.0.1:${stub.port}"
    val client: GatewayClient get() = GatewayClient(GatewayConfig(url))

    fun sessions() = (runBlocking { client.rpc(Rpc.ptyList()) } as RpcResponse.Sessions).items
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Stores the gateway's URL and token through Settings, as the settings screen does. */
fun useGateway(url: String = TestGateway.url, token: String = "") = runBlocking { Settings(app).setConfig(url, token) }

/** The part the system plays: ConsolaService created, its binder handed to bindService. */
fun bindableService(): ServiceController<ConsolaService> = Robolectric.buildService(ConsolaService::class.java).create().also {
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ConsolaService::class.java), it.get().onBind(null))
}

fun launchApp(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** Runs the main looper until [cond] holds, as the app's own threads post back to it. */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
