/*
 * Reads the view model's current screen and shows the matching composable, passing the model's
 * state as values and its methods as callbacks, so every navigation step is a call back into the
 * model.
 */
package com.lanromex.consola.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanromex.consola.ConsolaViewModel
import com.lanromex.consola.Screen

/** Switch de pantallas. Sin Navigation-Compose: el estado vive en el VM. */
@Composable
fun ConsolaApp(model: ConsolaViewModel = viewModel()) {
    when (model.screen) {
        // The list screen registers no back handler, so system back gets the default handling
        // there.
        Screen.List -> SessionListScreen(
            sessions = model.sessions,
            loading = model.listLoading,
            error = model.listError,
            onRefresh = model::refresh,
            onAttach = model::attach,
            onKill = model::kill,
            onSpawn = model::spawn,
            onSettings = model::goSettings,
        )
        Screen.Terminal -> {
            // The handler is only in the composition while this branch is shown, so it stops
            // catching back once the screen changes.
            BackHandler { model.goList() }
            TerminalScreen(
                title = model.termTitle,
                status = model.termStatus,
                message = model.termMessage,
                frame = model.frame,
                debug = model.debug,
                onClearDebug = model::clearDebug,
                onSized = model::onTerminalSized,
                onText = model::sendText,
                onBytes = model::sendBytes,
                onBack = model::goList,
            )
        }
        Screen.Settings -> {
            // Back here also returns to the list, the same as the screen's onBack callback.
            BackHandler { model.goList() }
            SettingsScreen(config = model.config, onSave = model::saveSettings, onBack = model::goList)
        }
    }
}
