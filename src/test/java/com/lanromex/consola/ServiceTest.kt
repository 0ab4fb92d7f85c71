/*
 * Exercises ConsolaService and the notification side under Robolectric against the shared gateway
 * stub. post sends an event to the stub's /event endpoint and returns how many event sockets
 * received it. Tests use that count to tell whether the service's events channel is connected.
 * Alerts come from Alerts.show, posted events or push messages. Their PendingIntents are replayed
 * straight into onStartCommand to act as taps.
 */
package com.lanromex.consola

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.app.RemoteInput
import com.lanromex.consola.data.GatewayConfig
import com.lanromex.consola.push.Alerts
import com.lanromex.consola.push.Push
import com.lanromex.consola.service.ConsolaService
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @get:Rule val host = AppHost()
    private val stub get() = TestGateway.stub
    /**
     * This is a getter, so each use fetches the system NotificationManager.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!

    /** Posts an event to the gateway as an agent's hook would; answers how many sockets got it. */
    private fun post(event: String): Int = OkHttpClient().newCall(
        Request.Builder().url("${TestGateway.url}/event").post(event.toRequestBody()).build(),
    ).execute().use { JSONObject(it.body!!.string()).getInt("delivered") }

    /**
     * Points the service at the stub and starts supervision, then waits until exactly one events
     * socket is connected.
     */
    private fun supervised(): ConsolaService = host.service().apply {
        updateConfig(GatewayConfig(TestGateway.url))
        startSupervising()
        waitFor { post("""{"id":"ping"}""") == 1 }
    }

    /**
     * Keeps only notifications on the alert channel, which leaves out the foreground one.
     */
    private fun alerts() = shadowOf(nm).allNotifications.filter { it.channelId == "consola_alertas" }

    private fun alertFor(session: String): Notification {
        // nanoTime gives each alert a distinct id, because a repeated id is not shown again.
        Alerts.show(app, """{"id":"${System.nanoTime()}","kind":"Notification","shuma_session":"$session"}""")
        return alerts().last()
    }

    /**
     * Replays the PendingIntent's saved intent into onStartCommand, as a tapped action would
     * deliver it. fill can add extras first.
     */
    private fun send(svc: ConsolaService, pi: PendingIntent, fill: Intent.() -> Unit = {}) =
        svc.onStartCommand(shadowOf(pi).savedIntent.apply(fill), 0, 1)

    @Test fun stopFromTheNotificationEndsSupervisionAndTheTerminal() {
        val s = TestGateway.spawn("vigilada", "exec cat")
        val svc = supervised()
        svc.openTerminal(s.id, "bash", emptyList(), ".", "vigilada", "vigilada")
        waitFor { svc.terminal.status == TermStatus.Live }
        val note = shadowOf(svc).lastForegroundNotification
        assertEquals("[ sesiones de consola vivas ]", note.extras.getString(Notification.EXTRA_TITLE))
        // Taps the detener action on the foreground notification.
        send(svc, note.actions.single { it.title == "detener" }.actionIntent)
        // Both the events socket and the PTY attachment must be gone.
        waitFor { post("""{"id":"ping"}""") == 0 && s.json().getInt("attached") == 0 }
        assertFalse(svc.terminal.live)
        assertTrue(shadowOf(svc).isForegroundStopped)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        // Stopping only detaches; the session itself stays alive.
        assertTrue(s.json().getBoolean("alive"))
    }

    @Test fun reopeningDropsThePreviousSessionsQueuedOutput() {
        // read blocks until a newline. After that, the script writes 4,000,000 bytes of A and then
        // FIN, enough to pile up output.
        val noisy = TestGateway.spawn("ruidosa", "read; head -c 4000000 /dev/zero | tr '\\0' A; echo FIN; exec cat")
        val quiet = TestGateway.spawn("tranquila", "echo listo; exec cat")
        val svc = host.service().apply { updateConfig(GatewayConfig(TestGateway.url)) }
        svc.openTerminal(noisy.id, "bash", emptyList(), ".", "ruidosa", "ruidosa")
        waitFor { noisy.json().getInt("attached") == 1 }
        // The newline releases the read.
        noisy.write("\n".toByteArray())
        // the main looper stays still, so the output piles up in the service's queue
        waitFor(idle = false) { "FIN" in noisy.output() }
        // The sleep lets the remaining socket messages arrive before the looper drains them.
        Thread.sleep(500)
        repeat(3) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }   // the queue drains
        // Opening another session must drop whatever output the noisy one left queued.
        svc.openTerminal(quiet.id, "bash", emptyList(), ".", "tranquila", "tranquila")
        waitFor { "listo" in screen(svc) }
        Thread.sleep(300)
        // No A from the noisy session reached the new screen.
        assertFalse('A' in screen(svc))
    }

    @Test fun eventsChannelReconnectsThreeSecondsAfterAClose() {
        val svc = supervised()
        val closed = System.currentTimeMillis()
        // The stub closes the events socket from its side.
        stub.closeEvents()
        waitFor { post("""{"id":"ping"}""") == 0 }
        waitFor(8_000) { post("""{"id":"ping"}""") == 1 }
        // The reconnect came no sooner than 3,000 ms after the close.
        assertTrue(System.currentTimeMillis() - closed >= 3_000)
        svc.stopSupervising()
        waitFor { post("""{"id":"ping"}""") == 0 }
        // After stopSupervising, no reconnect happens even past the 3 s delay.
        Thread.sleep(3_500)
        assertEquals(0, post("""{"id":"ping"}"""))
    }

    @Test fun eachEventBecomesOneAlert() {
        supervised()
        val before = alerts().size
        // This Notification event carries a message, cwd and session. Its alert gets the message
        // plus the cwd's last folder and three actions.
        post("""{"id":"n1","kind":"Notification","cwd":"/home/yo/proyecto","message":"¿sigo?","shuma_session":"pty-9"}""")
        post("""{"id":"n2","kind":"Stop","cwd":"/home/yo/proyecto"}""")
        post("""{"id":"n3","kind":"SubagentStop","message":"listo"}""")
        post("""{"id":"n1","kind":"Notification","message":"otra vez"}""")   // already shown
        // A payload that is not JSON produces no alert.
        post("""no es json""")
        waitFor { alerts().size == before + 3 }
        // The pause gives any extra alert from the duplicate or the bad payload time to appear.
        Thread.sleep(300)
        val (ask, stop, other) = alerts().takeLast(3)
        assertEquals(before + 3, alerts().size)
        assertEquals("Un Claude te necesita", ask.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("¿sigo?  ·  proyecto", ask.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("responder", "⏎ continuar", "esc"), ask.actions.map { it.title.toString() })
        assertEquals("Un Claude terminó", stop.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("en proyecto", stop.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Stop alerts carry no actions.
        assertEquals(null, stop.actions)
        // Other kinds use the kind name as the title.
        assertEquals("SubagentStop", other.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun quickActionsSendInputToTheAlertsSessionAndDismissIt() {
        useGateway()
        // The script echoes each line it reads as got[...], so input can be checked in the output.
        val s = TestGateway.spawn("claude", """while IFS= read -r l; do echo "got[${'$'}l]"; done""")
        val svc = host.service()

        // No supervision is started here, yet the alert actions still reach the session.
        val ask = alertFor(s.id)
        val reply = ask.actions[0]
        // Fills the remote input result under the key "reply", as the system does for a typed
        // reply.
        send(svc, reply.actionIntent) {
            RemoteInput.addResultsToIntent(reply.remoteInputs, this, Bundle().apply { putCharSequence("reply", "hola") })
        }
        waitFor { "got[hola]" in s.output() }
        // The answered alert is gone from the posted and the active lists.
        assertFalse(alerts().any { it === ask })
        assertTrue(shadowOf(nm).activeNotifications.none { it.notification === ask })

        send(svc, alertFor(s.id).actions[1].actionIntent)          // ⏎ continuar
        // ⏎ continuar sends an empty line.
        waitFor { "got[]" in s.output() }
        send(svc, alertFor(s.id).actions[2].actionIntent)          // esc
        // esc sends the escape byte, which appears in the output as ^[.
        waitFor { "^[" in s.output() }

        // an unknown key or a blank session sends nothing, and the alert is still dismissed
        val seen = s.output()
        val last = alertFor(s.id)
        send(svc, last.actions[2].actionIntent) { putExtra(Alerts.EXTRA_KEY, "zzz") }
        send(svc, last.actions[1].actionIntent) { putExtra("session_id", " ") }
        Thread.sleep(500)
        // Nothing new reached the session.
        assertEquals(seen, s.output())
        assertTrue(shadowOf(nm).activeNotifications.none { it.notification.channelId == "consola_alertas" })
    }

    @Test fun unifiedPushRegistersSendsTheEndpointAndTurnsMessagesIntoAlerts() {
        useGateway()
        val register = Intent("org.unifiedpush.android.distributor.REGISTER")
        // a distributor installed on the phone, as the system would list it
        val distributor = ComponentName("org.distribuidor", "org.distribuidor.Registro")
        // Makes the package manager report an exported receiver for the REGISTER action, so
        // registration has a distributor to target.
        shadowOf(app.packageManager).addReceiverIfNotPresent(distributor).exported = true
        shadowOf(app.packageManager).addIntentFilterForReceiver(distributor, IntentFilter(register.action))
        AndroidKeyStoreStub.install()
        Push.ensureRegistered(app)
        // The registration broadcast goes to the distributor's package. It carries the token that
        // the later broadcasts must echo.
        val sent = shadowOf(app).broadcastIntents.last { it.action == register.action }
        assertEquals("org.distribuidor", sent.`package`)
        val token = sent.getStringExtra("token")

        val endpoint = "https://push.example/up/${System.nanoTime()}"
        // A new endpoint broadcast makes the app send it to the gateway, where it shows up in
        // stub.pushEndpoints.
        app.sendBroadcast(Intent("org.unifiedpush.android.connector.NEW_ENDPOINT").setPackage(app.packageName)
            .putExtra("token", token).putExtra("endpoint", endpoint))
        waitFor { endpoint in stub.pushEndpoints }

        val before = alerts().size
        // A push message holding an event JSON becomes one alert, just as an event from the
        // channel does.
        app.sendBroadcast(Intent("org.unifiedpush.android.connector.MESSAGE").setPackage(app.packageName)
            .putExtra("token", token).putExtra("id", "m1")
            .putExtra("bytesMessage", """{"id":"push-1","kind":"Stop","cwd":"/srv/app"}""".toByteArray()))
        waitFor { alerts().size == before + 1 }
        assertEquals("en app", alerts().last().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
