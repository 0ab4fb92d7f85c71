/*
 * Turns a raw PTY byte stream into a grid of mutable cells plus a cursor, and hands the UI a
 * copied frame of it. feed passes each byte through a small state machine (ground, ESC, CSI, OSC,
 * charset). Printable bytes go through a UTF-8 decoder into putCodePoint. A finished CSI sequence
 * goes to dispatchCsi, which edits the grid, moves the cursor or changes the current SGR pen.
 * feed, resize and snapshot all read and write the same cursor, scroll region, pen and wrap flag,
 * and scrolling, resizing and the alternate screen move whole row or grid arrays instead of
 * copying cells.
 */
package com.lanromex.consola.term

/**
 * Emulador de terminal mínimo (sin libs nativas). Interpreta la salida del PTY
 * y mantiene una rejilla de celdas. Cubre texto UTF-8, SGR de color/atributos
 * (16, 256 y truecolor), movimiento del cursor, borrado de línea/pantalla,
 * regiones de scroll y pantalla alterna. No emula vttest completo.
 *
 * Diseño: la rejilla cruda vive aquí; se expone como [TerminalFrame] mediante [snapshot].
 */
class TerminalEmulator(rows: Int, cols: Int) {

    /**
     * Both sizes are held at 1 or more, so the arrays are never empty and rows - 1 or cols - 1 is
     * never negative as an upper bound for the coerceIn calls below, which would throw otherwise.
     */
    var rows: Int = rows.coerceAtLeast(1)
        private set
    var cols: Int = cols.coerceAtLeast(1)
        private set

    /**
     * The grid is built from the clamped this.rows and this.cols, not from the raw constructor
     * arguments.
     */
    private var grid: Array<Array<Cell>> = blankGrid(this.rows, this.cols)
    /**
     * Non-null only while the alternate screen is active, and then it holds the primary screen's
     * grid while grid shows the alternate one.
     */
    private var altGrid: Array<Array<Cell>>? = null

    /**
     * Kept within 0..rows-1 and 0..cols-1; after a character is written in the last column,
     * cursorCol stays there and wrapPending is set instead.
     */
    private var cursorRow: Int = 0
    private var cursorCol: Int = 0
    var cursorVisible: Boolean = true
        private set

    /**
     * The current pen, copied into every cell that putCodePoint writes; DEFAULT means no explicit
     * color.
     */
    private var curFg = DEFAULT
    private var curBg = DEFAULT
    private var curBold = false
    private var curInverse = false

    /**
     * Inclusive bounds of the scroll region; the 'r' handler keeps scrollTop <= scrollBottom.
     */
    private var scrollTop = 0
    private var scrollBottom = this.rows - 1
    /**
     * ESC 7/8 and CSI s/u use this pair; the alt pair is separate, so entering the alternate
     * screen does not overwrite a position saved with ESC 7.
     */
    private var savedRow = 0
    private var savedCol = 0
    private var altSavedRow = 0
    private var altSavedCol = 0

    // cursor en la última columna (xn): el siguiente carácter salta de línea primero
    private var wrapPending = false

    // --- Máquina de estados del decodificador ---
    private enum class State { GROUND, ESC, CSI, OSC, CHARSET }
    /**
     * Decoder state lasts across feed calls, so an escape or UTF-8 sequence split between two
     * chunks still decodes.
     */
    private var state = State.GROUND
    /**
     * Holds only the digits and ';' of the current CSI; ESC [ clears it.
     */
    private val params = StringBuilder()
    /**
     * csiPrivate is set by '?', and csiPrefixed by '>' or '!'; csi() shows what each flag
     * controls.
     */
    private var csiPrivate = false
    private var csiPrefixed = false
    /**
     * utf8Rem counts the continuation bytes still expected, and utf8Acc holds the code point bits
     * gathered so far.
     */
    private var utf8Rem = 0
    private var utf8Acc = 0

    /** Alimenta bytes crudos del PTY. */
    fun feed(data: ByteArray) {
        for (b in data) {
            // Masking turns the signed Byte into 0..255; for example the byte -61 becomes 0xC3.
            handleByte(b.toInt() and 0xFF)
        }
    }

    /** Cambia el tamaño; se conserva el contenido que sigue cabiendo. */
    fun resize(newRows: Int, newCols: Int) {
        val nr = newRows.coerceAtLeast(1)
        val nc = newCols.coerceAtLeast(1)
        // Returning early leaves the scroll region and wrapPending untouched when the size does
        // not change.
        if (nr == rows && nc == cols) return
        // Keeps the top-left overlap and drops rows below and columns to the right; kept cells are
        // the same Cell objects, not copies.
        grid = copyResized(grid, rows, cols, nr, nc)
        // The stored primary screen is resized too while the alternate screen is active, so
        // leaveAltScreen normally finds matching sizes.
        altGrid?.let { altGrid = copyResized(it, rows, cols, nr, nc) }
        rows = nr
        cols = nc
        // The scroll region returns to the full screen because the old bounds may exceed the new
        // row count.
        scrollTop = 0
        scrollBottom = nr - 1
        // Only the live cursor is clamped here; saved positions are clamped later, when they are
        // restored.
        cursorRow = cursorRow.coerceIn(0, rows - 1)
        cursorCol = cursorCol.coerceIn(0, cols - 1)
        wrapPending = false
    }

    /** Instantánea para la UI. */
    fun snapshot(): TerminalFrame {
        // Fresh primitive arrays, so the frame holds values and later feed calls do not change it.
        val ch = Array(rows) { CharArray(cols) }
        val fg = Array(rows) { IntArray(cols) }
        val bg = Array(rows) { IntArray(cols) }
        val at = Array(rows) { IntArray(cols) }
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val cell = grid[r][c]
                ch[r][c] = cell.ch
                fg[r][c] = cell.fg
                bg[r][c] = cell.bg
                // Attributes are packed as bit 0 = bold and bit 1 = inverse; a bold inverse cell
                // gives 3.
                at[r][c] = (if (cell.bold) 1 else 0) or (if (cell.inverse) 2 else 0)
            }
        }
        // grid is whatever is on screen, so this shows the alternate screen while it is active.
        return TerminalFrame(rows, cols, ch, fg, bg, at, cursorRow, cursorCol, cursorVisible)
    }

    // --- Máquina de estados ---

    private fun handleByte(b: Int) {
        when (state) {
            State.GROUND -> ground(b)
            State.ESC -> esc(b)
            State.CSI -> csi(b)
            State.OSC -> osc(b)
            State.CHARSET -> {
                // Consumes exactly one byte, the charset designator after ESC ( ) * or +, and
                // ignores it.
                state = State.GROUND
            }
        }
    }

    private fun ground(b: Int) {
        when {
            b == 0x1B -> state = State.ESC
            // VT and FF act like LF; lineFeed does not reset the column, so a new line starts at
            // column 0 only after CR LF.
            b == 0x0A || b == 0x0B || b == 0x0C -> lineFeed()
            b == 0x0D -> {
                cursorCol = 0
                wrapPending = false
            }
            b == 0x08 -> {
                if (cursorCol > 0) cursorCol--
                wrapPending = false
            }
            b == 0x09 -> {
                // Moves to the next multiple of 8: column 5 goes to 8, and column 8 goes to 16,
                // then it is clamped to the last column.
                cursorCol = (cursorCol / 8 + 1) * 8
                if (cursorCol >= cols) cursorCol = cols - 1
            }
            b == 0x07 -> { /* BEL: sin efecto sonoro */ }
            // Every byte from 0x20 up, including DEL and all high bytes, goes to the UTF-8
            // decoder.
            b >= 0x20 -> utf8(b)
            else -> { /* otros C0 ignorados */ }
        }
    }

    private fun utf8(b: Int) {
        if (utf8Rem > 0) {
            if ((b and 0xC0) == 0x80) {
                // Each continuation byte adds 6 bits; for C3 A9 the lead leaves 0x03, then (0x03
                // shl 6) or 0x29 = 0xE9, which is 'é'.
                utf8Acc = (utf8Acc shl 6) or (b and 0x3F)
                utf8Rem--
                if (utf8Rem == 0) {
                    putCodePoint(utf8Acc)
                }
            } else {
                // secuencia rota: se descarta; un byte ASCII actual sí se dibuja
                utf8Rem = 0
                // A high byte that breaks a sequence is dropped rather than decoded as a new lead
                // byte.
                if (b < 0x80) putCodePoint(b)
            }
            return
        }
        if (b < 0x80) {
            putCodePoint(b)
        } else if ((b and 0xE0) == 0xC0) {
            // The lead byte keeps 5, 4 or 3 payload bits for 2, 3 or 4 byte sequences.
            utf8Acc = b and 0x1F; utf8Rem = 1
        } else if ((b and 0xF0) == 0xE0) {
            utf8Acc = b and 0x0F; utf8Rem = 2
        } else if ((b and 0xF8) == 0xF0) {
            utf8Acc = b and 0x07; utf8Rem = 3
        } else {
            // A stray continuation byte, or a byte of 0xF8 or above, is drawn as '?'.
            putCodePoint('?'.code)
        }
    }

    private fun esc(b: Int) {
        when (b.toChar()) {
            '[' -> {
                // Resetting params and both flags here keeps the previous CSI's leftovers out of
                // the new one.
                state = State.CSI; params.setLength(0); csiPrivate = false; csiPrefixed = false
            }
            ']' -> state = State.OSC
            '(', ')', '*', '+' -> state = State.CHARSET
            '7' -> { savedRow = cursorRow; savedCol = cursorCol; state = State.GROUND }
            '8' -> { cursorRow = savedRow.coerceIn(0, rows - 1); cursorCol = savedCol.coerceIn(0, cols - 1); state = State.GROUND }
            'D' -> { lineFeed(); state = State.GROUND }
            'E' -> { cursorCol = 0; lineFeed(); state = State.GROUND }
            'M' -> { reverseIndex(); state = State.GROUND }
            'c' -> { fullReset(); state = State.GROUND }
            else -> state = State.GROUND
        }
    }

    private fun osc(b: Int) {
        // OSC termina en BEL o ESC-\. Se descarta su contenido.
        if (b == 0x07) {
            // From ESC state, the '\' of ESC \ falls to esc()'s else branch and returns to ground;
            // any other byte after that ESC starts a normal escape.
            state = State.GROUND
        } else if (b == 0x1B) {
            state = State.ESC
        }
    }

    private fun csi(b: Int) {
        val ch = b.toChar()
        when {
            // Only '?' marks the sequence as private, and only private modes reach setMode. '>'
            // and '!' start other commands (such as CSI > 4;1 m), which are consumed, not run.
            ch == '?' || ch == '>' || ch == '!' -> {
                // The flags accumulate over the prefix bytes; '?' alone sets only csiPrivate.
                csiPrivate = csiPrivate || ch == '?'
                csiPrefixed = csiPrefixed || ch != '?'
            }
            // A ':' (0x3A) matches no branch except else, so colon sub-parameters abandon the
            // sequence and the following bytes are read as ground text.
            ch in '0'..'9' || ch == ';' -> params.append(ch)
            b in 0x20..0x2F -> { /* intermedios: ignorados */ }
            b in 0x40..0x7E -> {
                // Sequences with '>' or '!' are consumed up to their final byte but never
                // dispatched.
                if (!csiPrefixed) dispatchCsi(ch)
                state = State.GROUND
            }
            else -> state = State.GROUND
        }
    }

    private fun csiParams(): IntArray {
        if (params.isEmpty()) return IntArray(0)
        // Empty or unparsable fields become 0: "5;;7" gives [5, 0, 7], and a number too big for
        // Int also gives 0.
        return params.split(';').map { it.toIntOrNull() ?: 0 }.toIntArray()
    }

    private fun p(args: IntArray, idx: Int, default: Int): Int =
        if (idx < args.size && args[idx] != 0) args[idx] else default

    private fun dispatchCsi(final: Char) {
        // Parameters are parsed once per sequence; the '?' flag matters only inside setMode, so
        // for example CSI ?25h reaches 'h' like any other sequence.
        val args = csiParams()
        when (final) {
            'A' -> cursorRow = (cursorRow - p(args, 0, 1)).coerceAtLeast(0)
            'B' -> cursorRow = (cursorRow + p(args, 0, 1)).coerceAtMost(rows - 1)
            'C' -> { cursorCol = (cursorCol + p(args, 0, 1)).coerceAtMost(cols - 1); wrapPending = false }
            'D' -> { cursorCol = (cursorCol - p(args, 0, 1)).coerceAtLeast(0); wrapPending = false }
            'E' -> { cursorRow = (cursorRow + p(args, 0, 1)).coerceAtMost(rows - 1); cursorCol = 0 }
            'F' -> { cursorRow = (cursorRow - p(args, 0, 1)).coerceAtLeast(0); cursorCol = 0 }
            'G', '`' -> { cursorCol = (p(args, 0, 1) - 1).coerceIn(0, cols - 1); wrapPending = false }
            'd' -> cursorRow = (p(args, 0, 1) - 1).coerceIn(0, rows - 1)
            'H', 'f' -> {
                // Parameters are 1-based: ESC[5;10H puts the cursor at row 4, column 9 (0-based),
                // clamped to the screen.
                cursorRow = (p(args, 0, 1) - 1).coerceIn(0, rows - 1)
                cursorCol = (p(args, 1, 1) - 1).coerceIn(0, cols - 1)
                // Clearing the flag lets the next character print at the new position instead of
                // wrapping first.
                wrapPending = false
            }
            'J' -> eraseDisplay(args.getOrElse(0) { 0 })
            'K' -> eraseLine(args.getOrElse(0) { 0 })
            'L' -> insertLines(p(args, 0, 1))
            'M' -> deleteLines(p(args, 0, 1))
            '@' -> insertChars(p(args, 0, 1))
            'P' -> deleteChars(p(args, 0, 1))
            'X' -> eraseChars(p(args, 0, 1))
            'S' -> scrollUp(p(args, 0, 1))
            'T' -> scrollDown(p(args, 0, 1))
            'r' -> {
                // ESC[2;20r on 24 rows gives scrollTop 1 and scrollBottom 19; the bottom is held
                // at or below scrollTop, so the region is always at least one row.
                scrollTop = (p(args, 0, 1) - 1).coerceIn(0, rows - 1)
                scrollBottom = (p(args, 1, rows) - 1).coerceIn(scrollTop, rows - 1)
                // The cursor goes home to the absolute top-left, not to the region's top.
                cursorRow = 0; cursorCol = 0
            }
            'm' -> applySgr(args)
            'h' -> setMode(args, true)
            'l' -> setMode(args, false)
            's' -> { savedRow = cursorRow; savedCol = cursorCol }
            'u' -> { cursorRow = savedRow.coerceIn(0, rows - 1); cursorCol = savedCol.coerceIn(0, cols - 1) }
            else -> { /* CSI no soportada: se ignora de forma segura */ }
        }
    }

    private fun setMode(args: IntArray, enable: Boolean) {
        // Modes without '?', such as CSI 4 h, are ignored.
        if (!csiPrivate) return
        for (a in args) {
            when (a) {
                25 -> cursorVisible = enable
                // Modes 47, 1047 and 1049 all take the same path: swap grids and save or restore
                // the cursor.
                47, 1047, 1049 -> if (enable) enterAltScreen() else leaveAltScreen()
                else -> { /* 1000/1006 ratón, 1034, etc.: ignorados */ }
            }
        }
    }

    private fun enterAltScreen() {
        // A second enter returns here, so the stored primary screen cannot be overwritten by the
        // alternate one.
        if (altGrid != null) return
        altGrid = grid
        altSavedRow = cursorRow; altSavedCol = cursorCol
        grid = blankGrid(rows, cols)
        cursorRow = 0; cursorCol = 0; wrapPending = false
    }

    private fun leaveAltScreen() {
        val alt = altGrid ?: return
        // resize already brings the stored grid to the current size, so it is normally reused as
        // is; otherwise it is copied into the current size.
        grid = if (alt.size == rows && alt[0].size == cols) alt else copyResized(alt, alt.size, alt[0].size, rows, cols)
        altGrid = null
        // The cursor saved on entry is clamped in case the screen has since shrunk.
        cursorRow = altSavedRow.coerceIn(0, rows - 1); cursorCol = altSavedCol.coerceIn(0, cols - 1)
        wrapPending = false
    }

    // --- Edición de celdas ---

    private fun putCodePoint(cp: Int) {
        // Deferred wrap: on 80 columns the 80th character stays at column 79 and sets the flag,
        // and only the 81st moves to column 0 of the next line.
        if (wrapPending) {
            wrapPending = false
            cursorCol = 0
            lineFeed()
        }
        // Only BMP code points fit in one Char; a 4-byte UTF-8 character such as an emoji is
        // stored as '?', and every character takes one cell.
        val out = if (cp in 0..0xFFFF) cp.toChar() else '?'
        grid[cursorRow][cursorCol].apply {
            // The existing Cell is changed in place with the current pen.
            this.ch = out; this.fg = curFg; this.bg = curBg; this.bold = curBold; this.inverse = curInverse
        }
        if (cursorCol == cols - 1) {
            wrapPending = true
        } else {
            cursorCol++
        }
    }

    private fun lineFeed() {
        wrapPending = false
        when {
            // At the region's bottom the region scrolls; below the region the cursor only moves
            // down, and on the last screen row outside the region it stays put.
            cursorRow == scrollBottom -> scrollUp(1)
            cursorRow < rows - 1 -> cursorRow++
        }
    }

    private fun reverseIndex() {
        when {
            // Mirrors lineFeed: at the region's top the region scrolls down, otherwise the cursor
            // moves up if it can.
            cursorRow == scrollTop -> scrollDown(1)
            cursorRow > 0 -> cursorRow--
        }
    }

    private fun scrollUp(n: Int) {
        // The count is clamped to the region's height; on a 24-row region, n = 100 becomes 24 and
        // blanks the whole region.
        val lines = n.coerceIn(1, scrollBottom - scrollTop + 1)
        for (r in scrollTop..scrollBottom - lines) {
            // Rows move by reference, so no cells are copied.
            grid[r] = grid[r + lines]
        }
        for (r in scrollBottom - lines + 1..scrollBottom) {
            // New rows come from Cell() and not blankCell, so they do not take curBg.
            grid[r] = blankRow(cols)
        }
    }

    private fun scrollDown(n: Int) {
        val lines = n.coerceIn(1, scrollBottom - scrollTop + 1)
        // Goes from the bottom up so that each row is moved before it is overwritten.
        for (r in scrollBottom downTo scrollTop + lines) {
            grid[r] = grid[r - lines]
        }
        for (r in scrollTop until scrollTop + lines) {
            grid[r] = blankRow(cols)
        }
    }

    private fun insertLines(n: Int) {
        // Line insertion and deletion act only inside the scroll region, and only rows from the
        // cursor down to scrollBottom move.
        if (cursorRow !in scrollTop..scrollBottom) return
        // With the cursor on row 20, scrollBottom 23 and n = 10, only 4 lines are inserted.
        val lines = n.coerceIn(1, scrollBottom - cursorRow + 1)
        for (r in scrollBottom downTo cursorRow + lines) grid[r] = grid[r - lines]
        for (r in cursorRow until cursorRow + lines) grid[r] = blankRow(cols)
    }

    private fun deleteLines(n: Int) {
        if (cursorRow !in scrollTop..scrollBottom) return
        val lines = n.coerceIn(1, scrollBottom - cursorRow + 1)
        for (r in cursorRow..scrollBottom - lines) grid[r] = grid[r + lines]
        for (r in scrollBottom - lines + 1..scrollBottom) grid[r] = blankRow(cols)
    }

    private fun insertChars(n: Int) {
        // With 80 columns, the cursor at 78 and n = 5, count is 2; cells pushed past the end are
        // lost.
        val count = n.coerceIn(1, cols - cursorCol)
        val row = grid[cursorRow]
        // Goes right to left so that no cell is overwritten before it moves.
        for (c in cols - 1 downTo cursorCol + count) row[c] = row[c - count]
        for (c in cursorCol until cursorCol + count) row[c] = blankCell()
    }

    private fun deleteChars(n: Int) {
        val count = n.coerceIn(1, cols - cursorCol)
        val row = grid[cursorRow]
        // Goes left to right, the reverse of insertChars, for the same reason.
        for (c in cursorCol until cols - count) row[c] = row[c + count]
        for (c in cols - count until cols) row[c] = blankCell()
    }

    private fun eraseChars(n: Int) {
        val count = n.coerceIn(1, cols - cursorCol)
        // Clears in place without shifting the rest of the line.
        for (c in cursorCol until cursorCol + count) clearCell(grid[cursorRow][c])
    }

    private fun eraseDisplay(mode: Int) {
        when (mode) {
            // Mode 0 clears from the cursor to the end of the screen, mode 1 from the start
            // through the cursor, and any other value (2, 3, ...) clears everything; the cursor
            // does not move.
            0 -> { for (c in cursorCol until cols) clearCell(grid[cursorRow][c]); for (r in cursorRow + 1 until rows) for (c in 0 until cols) clearCell(grid[r][c]) }
            1 -> { for (r in 0 until cursorRow) for (c in 0 until cols) clearCell(grid[r][c]); for (c in 0..cursorCol.coerceAtMost(cols - 1)) clearCell(grid[cursorRow][c]) }
            else -> for (r in 0 until rows) for (c in 0 until cols) clearCell(grid[r][c])
        }
    }

    private fun eraseLine(mode: Int) {
        val row = grid[cursorRow]
        when (mode) {
            // Same modes as eraseDisplay, limited to the cursor's line.
            0 -> for (c in cursorCol until cols) clearCell(row[c])
            1 -> for (c in 0..cursorCol.coerceAtMost(cols - 1)) clearCell(row[c])
            else -> for (c in 0 until cols) clearCell(row[c])
        }
    }

    // --- Color / SGR ---

    private fun applySgr(args: IntArray) {
        // ESC[m is treated like ESC[0m.
        if (args.isEmpty()) {
            sgrReset(); return
        }
        var i = 0
        while (i < args.size) {
            // 90 - 82 = 8, so bright codes 90..97 map to ANSI16 8..15 and 100..107 do the same
            // through -92; unlisted codes such as 4 (underline) are skipped.
            when (val code = args[i]) {
                0 -> sgrReset()
                1 -> curBold = true
                22 -> curBold = false
                7 -> curInverse = true
                27 -> curInverse = false
                in 30..37 -> curFg = ANSI16[code - 30]
                in 90..97 -> curFg = ANSI16[code - 82]
                39 -> curFg = DEFAULT
                in 40..47 -> curBg = ANSI16[code - 40]
                in 100..107 -> curBg = ANSI16[code - 92]
                49 -> curBg = DEFAULT
                38, 48 -> {
                    // For ESC[38;5;196m the args are [38, 5, 196] with i = 0, and readExtColor
                    // returns the color and 3.
                    val pair = readExtColor(args, i)
                    if (code == 38) curFg = pair.first else curBg = pair.first
                    // readExtColor ya devuelve el índice del siguiente parámetro
                    i = pair.second
                    // continue skips the i++ because i already points past the color parameters.
                    continue
                }
            }
            i++
        }
    }

    private fun readExtColor(args: IntArray, start: Int): Pair<Int, Int> {
        // start apunta a 38/48; siguiente 5;N o 2;R;G;B
        if (start + 1 >= args.size) return DEFAULT to start + 1
        return when (args[start + 1]) {
            5 -> xterm256(if (start + 2 < args.size) args[start + 2] else 0) to start + 3
            2 -> {
                val r = if (start + 2 < args.size) args[start + 2] else 0
                val g = if (start + 3 < args.size) args[start + 3] else 0
                val b = if (start + 4 < args.size) args[start + 4] else 0
                // argb masks each channel to 8 bits, so a value of 300 becomes 300 and 0xFF = 44.
                argb(r, g, b) to start + 5
            }
            else -> DEFAULT to start + 2
        }
    }

    private fun sgrReset() {
        curFg = DEFAULT; curBg = DEFAULT; curBold = false; curInverse = false
    }

    private fun fullReset() {
        // RIS also drops the stored primary screen; the saved cursor positions are kept.
        grid = blankGrid(rows, cols); altGrid = null
        cursorRow = 0; cursorCol = 0; wrapPending = false
        scrollTop = 0; scrollBottom = rows - 1; cursorVisible = true
        sgrReset()
    }

    private fun clearCell(cell: Cell) {
        // An erased cell takes the current background but the default foreground and no
        // attributes.
        cell.ch = ' '; cell.fg = DEFAULT; cell.bg = curBg; cell.bold = false; cell.inverse = false
    }

    private fun blankCell(): Cell = Cell(' ', DEFAULT, curBg, false, false)

    private fun blankRow(c: Int): Array<Cell> = Array(c) { Cell() }

    private fun blankGrid(r: Int, c: Int): Array<Array<Cell>> = Array(r) { blankRow(c) }

    private fun copyResized(
        src: Array<Array<Cell>>,
        sr: Int, sc: Int, nr: Int, nc: Int
    ): Array<Array<Cell>> {
        // New space beyond the old size stays blank; the overlap holds the same Cell objects as
        // the source.
        val dst = blankGrid(nr, nc)
        val rh = minOf(sr, nr)
        val cw = minOf(sc, nc)
        for (r in 0 until rh) {
            for (c in 0 until cw) {
                dst[r][c] = src[r][c]
            }
        }
        return dst
    }

    /**
     * DEFAULT is Int.MIN_VALUE (0x80000000); argb always sets alpha to 0xFF, so no real color can
     * equal it.
     */
    companion object {
        /** Color por defecto del terminal (sin color explícito). */
        const val DEFAULT = Int.MIN_VALUE

        /** 0xAARRGGBB opaco. */
        private fun argb(r: Int, g: Int, b: Int): Int =
            (0xFF shl 24) or ((r and 0xFF) shl 16) or ((g and 0xFF) shl 8) or (b and 0xFF)

        /**
         * Indices 0..7 are the normal colors and 8..15 the bright ones.
         */
        private val ANSI16 = intArrayOf(
            argb(0, 0, 0), argb(205, 0, 0), argb(0, 205, 0), argb(205, 205, 0),
            argb(0, 0, 238), argb(205, 0, 205), argb(0, 205, 205), argb(229, 229, 229),
            argb(127, 127, 127), argb(255, 0, 0), argb(0, 255, 0), argb(255, 255, 0),
            argb(92, 92, 255), argb(255, 0, 255), argb(0, 255, 255), argb(255, 255, 255)
        )

        /**
         * Values outside 0..255 give light gray (229, 229, 229), the same as ANSI16[7].
         */
        private fun xterm256(n: Int): Int = when {
            n in 0..15 -> ANSI16[n]
            n in 16..231 -> {
                val i = n - 16
                // Cube example: 196 - 16 = 180 gives r = 5, g = 0, b = 0, which is (255, 0, 0).
                val r = i / 36; val g = (i / 6) % 6; val b = i % 6
                argb(cubeLevel(r), cubeLevel(g), cubeLevel(b))
            }
            n in 232..255 -> {
                // The grays run from 8 at index 232 to 238 at index 255, in steps of 10.
                val gray = (n - 232) * 10 + 8
                argb(gray, gray, gray)
            }
            else -> argb(229, 229, 229)
        }

        /**
         * The six levels are 0, 95, 135, 175, 215 and 255.
         */
        private fun cubeLevel(i: Int) = if (i == 0) 0 else i * 40 + 55
    }
}
