/*
 * Holds terminal UI state as Compose snapshot state, so composables that read these properties
 * recompose when they change; only code in the same module can assign them.
 */
package com.lanromex.consola.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanromex.consola.TermStatus
import com.lanromex.consola.term.TerminalFrame

/** Estado que la UI de terminal observa. */
class TerminalHolder {
    /**
     * Stays null until a frame has been assigned.
     */
    var frame by mutableStateOf<TerminalFrame?>(null)
        internal set
    var status by mutableStateOf(TermStatus.Connecting)
        internal set
    var message by mutableStateOf<String?>(null)
        internal set
    var title by mutableStateOf("")
        internal set
    var activeSessionId by mutableStateOf<String?>(null)
        internal set
    var live by mutableStateOf(false)
        internal set
}
