/*
 * Feeds escape sequences and text to TerminalEmulator and checks its snapshot: characters per row,
 * colours, style bits and the cursor. Chunks go in strictly in order through feed, so a later
 * chunk acts on the cursor, modes and scroll region left by earlier ones.
 */
package com.lanromex.consola.term

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TerminalEmulatorTest {
    private fun emu(rows: Int, cols: Int, vararg chunks: String) =
        TerminalEmulator(rows, cols).apply { chunks.forEach { feed(it.toByteArray()) } }

    private fun TerminalFrame.row(r: Int) = String(chars[r])
    /**
     * Packs an opaque ARGB int, e.g. argb(205, 0, 0) gives 0xFFCD0000.
     */
    private fun argb(r: Int, g: Int, b: Int) = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    @Test fun sgrColoursAndAttributes() {
        // Cells a to f: SGR 31 gives red (205,0,0), 92 bright green (0,255,0), 38;5;196 palette
        // entry (255,0,0), 48;2;1;2;3 a direct background, 1;7 bold with inverse, and 0 resets all
        // to DEFAULT.
        val f = emu(1, 10, "\u001b[31ma\u001b[92mb\u001b[38;5;196mc\u001b[48;2;1;2;3md\u001b[1;7me\u001b[0mf").snapshot()
        assertEquals(argb(205, 0, 0), f.fg[0][0])
        assertEquals(argb(0, 255, 0), f.fg[0][1])
        assertEquals(argb(255, 0, 0), f.fg[0][2])
        assertEquals(argb(1, 2, 3), f.bg[0][3])
        assertEquals(3, f.style[0][4])                       // bold + inverse
        assertEquals(TerminalEmulator.DEFAULT, f.fg[0][5])
        assertEquals(TerminalEmulator.DEFAULT, f.bg[0][5])
        assertEquals(0, f.style[0][5])
    }

    @Test fun aPrefixedCsiIsNeitherSgrNorACursorRestore() {
        // The cursor is saved at (1,1) and then moved home; CSI > 4;1 m must set no style and CSI
        // > 1 u must not restore the saved cursor, so x lands at (0,0) unstyled and the cursor
        // ends at (0,1).
        val f = emu(2, 4, "\u001b[2;2H\u001b[s\u001b[1;1H", "\u001b[>4;1mx\u001b[>1u").snapshot()
        assertEquals(0, f.style[0][0])
        assertEquals(0 to 1, f.cursorRow to f.cursorCol)
    }

    @Test fun cursorMovesAndTheWrapWaitsForTheNextCharacter() {
        // x goes to (1,2), cursor up then writes y at (0,3), the last column, and 10 steps left
        // clamp to column 0.
        val e = emu(3, 4, "\u001b[2;3Hx\u001b[Ay\u001b[10D")
        var f = e.snapshot()
        assertEquals("   y", f.row(0)); assertEquals("  x ", f.row(1))
        assertEquals(0 to 0, f.cursorRow to f.cursorCol)
        // After abcd fills row 0 the cursor stays on column 3 with the wrap pending; only e wraps,
        // landing at (1,0) over the blank before x.
        e.feed("abcd".toByteArray())
        f = e.snapshot()
        assertEquals(0 to 3, f.cursorRow to f.cursorCol)         // parked on the last column
        e.feed("e".toByteArray())
        f = e.snapshot()
        assertEquals("abcd", f.row(0)); assertEquals("e x ", f.row(1))
    }

    @Test fun scrollRegionAndLineInsertDelete() {
        // Rows hold a to d; the region covers rows 2 and 3, so the line feed on row 3 drops b,
        // moves c up and leaves row 4 with d alone.
        val e = emu(4, 2, "a\r\nb\r\nc\r\nd", "\u001b[2;3r\u001b[3;1H\n")   // scroll rows 2..3 only
        assertEquals(listOf("a ", "c ", "  ", "d "), (0..3).map { e.snapshot().row(it) })
        // Inserting a line at row 2 pushes c down and drops the region's blank bottom row; d,
        // outside the region, stays.
        e.feed("\u001b[2;1H\u001b[L".toByteArray())
        assertEquals(listOf("a ", "  ", "c ", "d "), (0..3).map { e.snapshot().row(it) })
        // Each delete at row 2 pulls the rows below up within the region and blanks row 3: first
        // the blank goes, then c.
        e.feed("\u001b[M\u001b[M".toByteArray())
        assertEquals(listOf("a ", "  ", "  ", "d "), (0..3).map { e.snapshot().row(it) })
    }

    @Test fun alternateScreenRestoresTheMainScreenAndCursor() {
        // ab leaves the cursor at (0,2); 1049h saves it and switches screens, so zz and the clear
        // only touch the alternate screen.
        val e = emu(2, 3, "ab", "\u001b[?1049hzz\u001b[2J")
        assertEquals("   ", e.snapshot().row(0))
        e.feed("\u001b[?1049l".toByteArray())
        val f = e.snapshot()
        assertEquals("ab ", f.row(0))
        assertEquals(0 to 2, f.cursorRow to f.cursorCol)
    }

    @Test fun eraseInLineAndDisplay() {
        // K at column 3 erases from there to the row's end; 1K then erases row 2 from its start
        // through the cursor; J erases from the cursor to the screen's end.
        val e = emu(2, 4, "abcd\r\nefgh", "\u001b[1;3H\u001b[K")
        assertEquals(listOf("ab  ", "efgh"), (0..1).map { e.snapshot().row(it) })
        e.feed("\u001b[2;2H\u001b[1K".toByteArray())
        assertEquals("  gh", e.snapshot().row(1))
        e.feed("\u001b[1;2H\u001b[J".toByteArray())
        assertEquals(listOf("a   ", "    "), (0..1).map { e.snapshot().row(it) })
    }

    @Test fun utf8SplitAcrossFeedsAndResizeKeepingContent() {
        val e = TerminalEmulator(2, 4)
        // Each of the two letters is two UTF-8 bytes; feeding 1, then 2, then 1 bytes splits both
        // letters across feed calls, so partial sequences must be carried over.
        val bytes = "ñé".toByteArray()
        e.feed(bytes.copyOfRange(0, 1)); e.feed(bytes.copyOfRange(1, 3)); e.feed(bytes.copyOfRange(3, 4))
        assertEquals("ñé  ", e.snapshot().row(0))
        // Narrowing to 2 columns keeps the left part of each row, and the cursor, which sat at
        // column 2, must be brought back inside the new width.
        e.resize(3, 2)
        val f = e.snapshot()
        assertEquals(3 to 2, f.rows to f.cols)
        assertEquals("ñé", f.row(0))
        assertFalse(f.cursorCol >= f.cols)
        assertTrue(f.cursorVisible)
    }
}
