/*
 * Renders one gateway session as a tappable card. A tap on the row calls onAttach, and the
 * trailing "matar" text calls onKill. The left column shows a title, the command line only when a
 * label exists, the working directory, and a status line that turns pink once the session has
 * ended.
 */
package com.lanromex.consola.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.consola.data.PtySession
import com.lanromex.consola.ui.theme.MuyTenue
import com.lanromex.consola.ui.theme.NeonRosa
import com.lanromex.consola.ui.theme.NeonVerde
import com.lanromex.consola.ui.theme.Superficie
import com.lanromex.consola.ui.theme.Tenue

/** Una sesión del gateway: tocarla la adjunta; "matar" la termina. */
@Composable
fun SessionCard(session: PtySession, onAttach: () -> Unit, onKill: () -> Unit) {
    // The padding before background leaves a 10/4 dp margin outside the colored card. The padding
    // after clickable sits inside both the color and the click area.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp).background(Superficie)
            .clickable(onClick = onAttach).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width the kill text leaves, so maxLines cuts
        // long lines instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            // A blank label falls back to the command line as the title. For example, label ""
            // with command "bash -c x" shows "bash -c x" once.
            Text(session.label.ifBlank { session.commandLine }, color = NeonVerde, maxLines = 1)
            // The command line gets its own row only when the title is the label, so it is never
            // shown twice.
            if (session.label.isNotBlank()) {
                Text(session.commandLine, color = Tenue, fontSize = 12.sp, maxLines = 1)
            }
            Text(session.cwd, color = MuyTenue, fontSize = 11.sp, maxLines = 1)
            // A session that ended without an exitCode prints "?", giving "terminó (código ?)".
            val estado = if (session.alive) "viva" else "terminó (código ${session.exitCode ?: "?"})"
            Text(
                "$estado · ${session.attached} conectados · ${session.rows}×${session.cols}",
                color = if (session.alive) Tenue else NeonRosa,
                fontSize = 11.sp,
            )
        }
        // The kill text has its own click handler, so a tap on it reaches onKill rather than the
        // row's onAttach.
        Text("matar", Modifier.clickable(onClick = onKill).padding(start = 12.dp), color = NeonRosa)
    }
}
