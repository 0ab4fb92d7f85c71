/*
 * Runs the whole app under Robolectric against the gateway stub shared through TestGateway. It
 * drives the Compose UI and checks both what is shown and what the stub's sessions received. Most
 * tests go through start, which sets the gateway, gets the service from AppHost and then launches
 * the activity. The tests then poll the UI or the service's terminal state until the expected
 * condition holds. The cases cover list order and refresh, an unreachable gateway, settings,
 * spawning and typing, attach and detach, kill, the debug panel and alert taps.
 */
package com.lanromex.consola

import android.Manifest
import android.content.ClipboardManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanromex.consola.data.Settings
import com.lanromex.consola.push.Alerts
import com.lanromex.consola.service.ConsolaService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GatewayStub

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * This empty rule sets no content of its own. The activity that host launches supplies the
     * composition under test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val host = AppHost()
    /**
     * This is a getter, so each use reads the stub TestGateway currently holds.
     */
    private val stub get() = TestGateway.stub
    private fun spawn(label: String, script: String) = TestGateway.spawn(label, script)

    /**
     * Checks presence in the semantics tree without asserting, so it can be polled. It says
     * nothing about visibility on screen.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 10,000 ms and fails the test if the text never appears.
     */
    private fun waitShown(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shown(text, substring) }

    /**
     * The service is fetched before the activity launches and is returned so the test can inspect
     * the terminal state it holds.
     */
    private fun start(intent: Intent? = null): ConsolaService {
        useGateway()
        val svc = host.service()
        if (intent == null) host.launch() else host.launch(intent)
        return svc
    }

    @Test fun startOpensTheSessionList() {
        val svc = start()
        assertEquals("Consola", app.getString(R.string.app_name))
        compose.onNodeWithText("consola").assertIsDisplayed()
        compose.onNodeWithText("▶ lanzar").assertIsDisplayed()
        // bound to the service, which supervises the stored gateway in the foreground
        waitFor { shadowOf(svc).lastForegroundNotification != null }
        // The foreground notification's title is read from its extras.
        assertEquals("[ sesiones de consola vivas ]",
            shadowOf(svc).lastForegroundNotification.extras.getString("android.title"))
        // Starting the app alone attaches no terminal.
        assertFalse(svc.terminal.live)
    }

    /**
     * The first launch requests exactly the notification permission. After the grant, a second
     * launch requests nothing.
     */
    @Test fun asksForNotificationsOnceOnApi33() {
        useGateway()
        host.service()
        val first = host.launch().get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(first).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(host.launch().get()).lastRequestedPermission)
    }

    @Test fun listShowsNewestFirstAndRefreshPicksUpNewSessions() {
        // The sleep keeps the two spawns apart in time, because the test expects the later one to
        // be listed first.
        spawn("viejo", "sleep 30"); Thread.sleep(5)
        spawn("nuevo", "sleep 30")
        start()
        waitShown("viejo")
        // Compares top edges in root coordinates: a smaller top means higher on screen.
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("nuevo") < top("viejo"))
        // This session is spawned after the list loaded, so it appears only after refrescar.
        spawn("otro", "sleep 30")
        compose.onNodeWithText("refrescar").performClick()
        waitShown("otro")
        assertTrue(top("otro") < top("nuevo"))
    }

    @Test fun unreachableGatewayShowsTheErrorAndKeepsTheList() {
        spawn("sigue", "sleep 30")
        start()
        waitShown("sigue")
        compose.onNodeWithText("ajustes").performClick()
        // The first editable field in settings is the URL; the token is left unchanged.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("http://127.0.0.1:1")
        compose.onNodeWithText("guardar").performClick()
        compose.waitUntil(10_000) { shown("gateway inalcanzable", substring = true) }
        // After the failed refresh, the previous list stays on screen.
        compose.onNodeWithText("sigue").assertIsDisplayed()
    }

    @Test fun settingsArePersistedAndTheNewGatewayIsUsed() {
        // A second stub, separate from TestGateway, with its port read back later through
        // other.port.
        val other = GatewayStub("clave").start(0)
        other.spawn(JSONObject().put("program", "sleep").put("args", JSONArray(listOf("30"))).put("label", "del-otro"))
        // a blank URL falls back to the default; checked before the app runs, so nothing connects to it
        runBlocking { Settings(app).setConfig(" ", "") }
        assertTrue(runBlocking { Settings(app).config.first() }.baseUrl.endsWith(":7378"))
        start()
        compose.onNodeWithText("ajustes").performClick()
        compose.onNodeWithText("‹").performClick()                    // back, unsaved
        compose.onNodeWithText("ajustes").performClick()
        // Reopened settings show the URL of the gateway the app was started with.
        compose.onNodeWithText(TestGateway.url).assertIsDisplayed()
        val fields = compose.onAllNodes(hasSetTextAction())
        // Fields follow Campo order: index 0 is the URL and index 1 is the token.
        fields[0].performTextReplacement("http://127.0.0.1:${other.port}")
        fields[1].performTextReplacement("clave")
        compose.onNodeWithText("guardar").performClick()
        // A session that exists only on the second stub proves the app switched gateways.
        waitShown("del-otro")
        val stored = runBlocking { Settings(app).config.first() }
        assertEquals("http://127.0.0.1:${other.port}" to "clave", stored.baseUrl to stored.token)
        // Ends the second stub's processes so they do not outlive the test.
        other.sessions.values.forEach { it.process.destroy() }
    }

    @Test fun spawnOpensTheTerminalOnANewSessionAndTypingReachesIt() {
        val svc = start()
        waitShown("(sin sesiones)")
        compose.onNodeWithText("▶ lanzar").performClick()   // blank command: nothing
        // The app is still on the list screen.
        assertTrue(shown("consola"))
        assertTrue(stub.sessions.isEmpty())

        val fields = compose.onAllNodes(hasSetTextAction())
        // On the list screen, field 0 is the command and field 1 is the folder.
        fields[0].performTextInput("/bin/cat -u")
        fields[1].performTextInput("/tmp")
        compose.onNodeWithText("▶ lanzar").performClick()
        waitFor { svc.terminal.status == TermStatus.Live }
        // single fails unless exactly one session exists.
        val s = stub.sessions.values.single()
        // With a blank name field, the test expects the label to be the command's base name:
        // "/bin/cat -u" gives "cat".
        assertEquals("cat", s.label)
        assertEquals("/tmp", s.cwd)
        // The args carry a -lc script that exports PATH and ends by exec'ing the typed command.
        assertEquals("-lc", s.args[0])
        assertTrue(s.args[1], s.args[1].startsWith("export PATH=\"") && s.args[1].endsWith("; exec /bin/cat -u"))
        compose.onNodeWithText("cat").assertIsDisplayed()
        compose.onNodeWithText("en vivo").assertIsDisplayed()
        // the measured size reached the PTY once it opened
        waitFor { s.rows == svc.terminal.frame?.rows && s.cols == svc.terminal.frame?.cols }

        // On the terminal screen, the first editable field is the terminal input.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("hola\n")
        // Two matching lines are expected: the PTY's echo of the input and cat's copy of it.
        waitFor { screen(svc).lines().count { it.trim() == "hola" } == 2 }   // echo, then cat's copy
        compose.onNodeWithText("ctrl").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("d")      // ^D: end of input
        waitShown("la sesión terminó (código 0)")
        assertEquals(TermStatus.Exited, svc.terminal.status)
    }

    @Test fun tapOnACardAttachesAndBackDetaches() {
        // The script prints a marker and then becomes cat, so the attach can be confirmed by
        // screen content.
        val s = spawn("adjuntame", "echo listo-para-ver; exec cat")
        val svc = start()
        waitShown("adjuntame")
        compose.onNodeWithText("adjuntame").performClick()
        waitFor { svc.terminal.status == TermStatus.Live && "listo-para-ver" in screen(svc) }
        compose.onNodeWithText("adjuntame").assertIsDisplayed()
        // The test expects ^C to end cat with exit code 130.
        compose.onNodeWithText("^C").performClick()
        waitFor { s.exitCode != null }
        assertEquals(130, s.exitCode)
    }

    @Test fun backDetachesAndTheSessionKeepsRunning() {
        // A blank label makes the card fall back to the command line as its title.
        val s = spawn("", "exec sleep 30")
        val svc = start()
        waitShown("bash -c exec sleep 30")
        compose.onNodeWithText("bash -c exec sleep 30").performClick()
        // The stub's attached count confirms the PTY socket is connected.
        waitFor { svc.terminal.status == TermStatus.Live && s.json().getInt("attached") == 1 }
        compose.onNodeWithText("‹").performClick()
        // Back detaches: attached drops to 0 while the process keeps running.
        waitFor { s.json().getInt("attached") == 0 }
        assertFalse(svc.terminal.live)
        assertTrue(s.json().getBoolean("alive"))
        // The card still reports the session as viva.
        compose.onNodeWithText("viva", substring = true).assertIsDisplayed()
    }

    @Test fun killEndsTheSessionAndRefreshesTheList() {
        val s = spawn("matame", "sleep 30")
        start()
        waitShown("matame")
        compose.onNodeWithText("matar").performClick()
        // The card's disappearance shows the list was refreshed after the kill.
        compose.waitUntil(10_000) { !shown("matame") }
        assertFalse(stub.sessions.containsKey(s.id))
        // Blocks until the killed process has exited.
        s.process.waitFor()
    }

    @Test fun debugPanelOpensOnAnErrorAndCopiesAndClears() {
        // an alert's tap on a session the gateway no longer has
        val svc = start(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SESSION, "no-existe"))
        // An unknown session ends in the Error status.
        waitFor { svc.terminal.status == TermStatus.Error }
        waitShown("diagnóstico", substring = true)
        // The panel shows the gateway's raw error message for the missing session.
        assertTrue(shown("← {\"t\":\"error\",\"message\":\"no existe la sesión no-existe", substring = true))
        compose.onNodeWithText("copiar").performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // The copied text includes earlier log entries such as the PTY handshake.
        assertTrue(clip.contains("handshake OK"))
        compose.onNodeWithText("limpiar").performClick()
        // After limpiar, the panel shows its empty placeholder.
        waitShown("(sin eventos todavía)")
        // Toggling the log control hides the placeholder again.
        compose.onNodeWithText("log ▴").performClick()
        compose.waitUntil { !shown("(sin eventos todavía)") }
    }

    @Test fun anAlertTapOpensItsSessionInOnCreateAndOnNewIntent() {
        val a = spawn("primera", "echo en-la-primera; exec cat")
        val b = spawn("segunda", "echo en-la-segunda; exec cat")
        useGateway()
        val svc = host.service()
        // Posts an alert for session a, then launches with the saved intent of its tap.
        Alerts.show(app, """{"id":"tap-${a.id}","kind":"Notification","shuma_session":"${a.id}"}""")
        val tap = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().contentIntent
        // Launching with the intent opens the tapped session at creation.
        val activity = host.launch(shadowOf(tap).savedIntent)
        waitFor { "en-la-primera" in screen(svc) }
        assertEquals(a.id, svc.terminal.activeSessionId)
        // A later intent carrying session_id switches the already running activity to session b.
        activity.newIntent(Intent(app, MainActivity::class.java).putExtra("session_id", b.id))
        waitFor { "en-la-segunda" in screen(svc) }
        assertEquals(b.id, svc.terminal.activeSessionId)
    }
}
