/*
 * Shows the session directory under a header with refresh and settings actions. A spawn form comes
 * first, then loading, error and empty-list notes, then a lazy list of session cards. The form
 * fields are local state, and the launch button hands their current text to onSpawn without
 * checking or clearing it. Cards come from SessionItemContent and are keyed by session id.
 */
package com.lanromex.consola.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.consola.data.PtySession
import com.lanromex.consola.ui.theme.MuyTenue
import com.lanromex.consola.ui.theme.NeonCian
import com.lanromex.consola.ui.theme.NeonRosa
import com.lanromex.consola.ui.theme.NeonVerde
import com.lanromex.consola.ui.theme.SuperficieAlta
import com.lanromex.consola.ui.theme.Tenue

/** Directorio de sesiones del gateway, con el formulario para lanzar una nueva. */
@Composable
fun SessionListScreen(
    sessions: List<PtySession>,
    loading: Boolean,
    error: String?,
    onRefresh: () -> Unit,
    onAttach: (PtySession) -> Unit,
    onKill: (String) -> Unit,
    onSpawn: (command: String, cwd: String, label: String) -> Unit,
    onSettings: () -> Unit,
) {
    // Plain remember keeps the form text across recompositions, but it resets if the screen leaves
    // composition.
    var command by remember { mutableStateOf("") }
    var cwd by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }

    // Pantalla puts this header row under the status bar and the body in a column that stays above
    // the keyboard.
    Pantalla({
        // Weight 1f on the title pushes both actions to the right end of the header.
        Text("consola", Modifier.weight(1f), color = NeonVerde)
        Text("refrescar", Modifier.clickable(onClick = onRefresh).padding(start = 12.dp), color = NeonCian)
        Text("ajustes", Modifier.clickable(onClick = onSettings).padding(start = 12.dp), color = Tenue)
    }) {

        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
            Campo("comando", command) { command = it }
            Campo("carpeta", cwd) { cwd = it }
            Campo("nombre", label) { label = it }
            // The raw field values go to onSpawn, blank ones included. This screen applies no rule
            // about empty input.
            Text(
                "▶ lanzar",
                Modifier.padding(top = 10.dp).background(SuperficieAlta)
                    .clickable { onSpawn(command, cwd, label) }.padding(horizontal = 16.dp, vertical = 8.dp),
                color = NeonVerde,
            )
        }

        // The three notes are independent. An error shows alongside the previous list, and the
        // empty note is hidden while loading is true.
        if (loading) Text("cargando…", Modifier.padding(horizontal = 14.dp), color = MuyTenue, fontSize = 12.sp)
        error?.let { Text(it, Modifier.padding(horizontal = 14.dp, vertical = 4.dp), color = NeonRosa, fontSize = 12.sp) }
        if (sessions.isEmpty() && !loading) {
            Text("(sin sesiones)", Modifier.padding(horizontal = 14.dp), color = MuyTenue, fontSize = 12.sp)
        }

        // One card factory is built per composition and shared by every item below.
        val card = SessionItemContent(sessions, onAttach, onKill)
        // Weight 1f gives the list only the height left under the form and notes, so it scrolls
        // inside the screen.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Keys come from the session id, so a row keeps its identity when the list order
            // changes, for example when a new session is added on top.
            items(
                count = sessions.size,
                key = SessionItemKeyLookup({ (it as PtySession).id }, sessions),
                contentType = SessionItemContentTypeLookup(SessionItemsDefaultContentType, sessions),
                // Called as a member: a class is not a composable lambda to the Compose runtime.
                itemContent = { index -> card(this, index) },
            )
        }
    }
}
