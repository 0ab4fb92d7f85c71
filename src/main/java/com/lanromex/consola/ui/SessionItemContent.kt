/*
 * Renders one session card per lazy-list index by looking up the session at that position and
 * wiring the card's callbacks to attach that session or kill it by id.
 */
package com.lanromex.consola.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanromex.consola.data.PtySession

// Mirrors LazyListScope.items' index-based content lambda (IntervalContent.item).
class SessionItemContent(
    private val items: List<PtySession>,
    private val onAttach: (PtySession) -> Unit,
    private val onKill: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the list's bounds.
        val session = items[index]
        // Each lambda captures this index's session.
        SessionCard(
            session,
            { onAttach(session) },
            { onKill(session.id) },
        )
    }
}
