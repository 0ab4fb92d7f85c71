/*
 * Holds the settings form and two building blocks the other screens reuse: Pantalla, an
 * edge-to-edge column with a padded header, and Campo, a labelled single-line monospace field.
 * SettingsScreen edits local copies of the URL and token. Those copies leave the screen only
 * through onSave; onBack passes nothing on.
 */
package com.lanromex.consola.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.consola.data.GatewayConfig
import com.lanromex.consola.ui.theme.NeonCian
import com.lanromex.consola.ui.theme.NeonVerde
import com.lanromex.consola.ui.theme.Superficie
import com.lanromex.consola.ui.theme.SuperficieAlta
import com.lanromex.consola.ui.theme.Tenue
import com.lanromex.consola.ui.theme.Vacio

/** Ajustes de conexión: URL del gateway y token. */
@Composable
fun SettingsScreen(config: GatewayConfig, onSave: (url: String, token: String) -> Unit, onBack: () -> Unit) {
    // The state is keyed on config, so a new config object resets the fields to its values. Until
    // then, edits stay local.
    var url by remember(config) { mutableStateOf(config.baseUrl) }
    var token by remember(config) { mutableStateOf(config.token) }

    // The back arrow hands no values back, so edits that were not saved are dropped with the
    // screen.
    Pantalla({
        Text("‹", Modifier.clickable(onClick = onBack).padding(end = 12.dp), color = NeonVerde)
        Text("ajustes", Modifier.weight(1f), color = Tenue)
    }) {
        Column(Modifier.padding(14.dp)) {
            Campo("url del gateway", url) { url = it }
            Campo("token", token) { token = it }
            // Both values go to onSave as typed, untrimmed and unchecked.
            Text(
                "guardar",
                Modifier.padding(top = 14.dp).background(SuperficieAlta)
                    .clickable { onSave(url, token) }.padding(horizontal = 16.dp, vertical = 8.dp),
                color = NeonVerde,
            )
        }
    }
}

/** Pantalla de borde a borde: cabecera bajo la barra de estado, contenido sobre el teclado. */
@Composable
internal fun Pantalla(header: @Composable RowScope.() -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // union takes the larger inset on each side. The content clears the keyboard while it is open
    // and the navigation bar otherwise.
    Column(
        Modifier.fillMaxSize().background(Vacio)
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
    ) {
        // statusBarsPadding comes after background, so the header color reaches under the status
        // bar while its content sits below it.
        Row(
            Modifier.fillMaxWidth().background(Superficie).statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = header,
        )
        // Content runs in the outer ColumnScope, so callers can use weight to fill the space under
        // the header.
        content()
    }
}

/** Campo de texto monoespaciado con su etiqueta encima. */
@Composable
internal fun Campo(label: String, value: String, onChange: (String) -> Unit) {
    // Campo emits two sibling nodes with no wrapper, so the label stacks above the field only
    // inside a column-like parent.
    Text(label, color = NeonCian, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
    // The value is fully controlled: the field shows only what the caller passes back after
    // onChange.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace, fontSize = 14.sp),
        cursorBrush = SolidColor(NeonVerde),
        modifier = Modifier.fillMaxWidth().background(SuperficieAlta).padding(horizontal = 10.dp, vertical = 8.dp),
    )
}
