/*
 * Renders a terminal session screen in Compose: a header with the title, the status and a toggle
 * for a diagnostic log, a canvas that paints a TerminalFrame cell grid, a hidden text field that
 * captures keyboard input, and a scrollable row of special keys. Output flows one way: the caller
 * passes a frame, and the canvas reports the grid size it can fit through onSized whenever the row
 * or column count changes. Input flows back through onText for plain typed text and through
 * onBytes for raw control sequences. Sticky ctrl and alt flags live in TerminalScreen; the key row
 * sets them and the next text the hidden field delivers consumes them.
 */
package com.lanromex.consola.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.consola.DebugLog
import com.lanromex.consola.TermStatus
import com.lanromex.consola.term.TerminalEmulator
import com.lanromex.consola.term.TerminalFrame
import com.lanromex.consola.ui.theme.MuyTenue
import com.lanromex.consola.ui.theme.NeonCian
import com.lanromex.consola.ui.theme.NeonRosa
import com.lanromex.consola.ui.theme.NeonVerde
import com.lanromex.consola.ui.theme.Superficie
import com.lanromex.consola.ui.theme.SuperficieAlta
import com.lanromex.consola.ui.theme.Tenue
import com.lanromex.consola.ui.theme.Vacio

/**
 * These are packed ARGB ints because the canvas draws with android.graphics.Paint, which takes
 * colors as Int rather than as a Compose Color.
 */
private val FG_DEFAULT = Color(0xFFE6ECE6).toArgb()
private val BG_DEFAULT = Vacio.toArgb()
private val CURSOR = NeonVerde.toArgb()

@Composable
fun TerminalScreen(
    title: String,
    status: TermStatus,
    message: String?,
    frame: TerminalFrame?,
    debug: List<String>,
    onClearDebug: () -> Unit,
    onSized: (rows: Int, cols: Int) -> Unit,
    onText: (String) -> Unit,
    onBytes: (ByteArray) -> Unit,
    onBack: () -> Unit,
) {
    // The tappable terminal area, the hidden field and the keyboard key all share this requester,
    // so any of them can pull focus back to the hidden field.
    val requester = remember { FocusRequester() }
    var showDebug by remember { mutableStateOf(false) }
    // Each modifier stays armed until a piece of typed text uses it. The special keys in the
    // bottom row send their bytes directly and leave the modifiers armed.
    var ctrl by remember { mutableStateOf(false) }
    var alt by remember { mutableStateOf(false) }

    // Si algo falla, el panel de diagnóstico se abre solo.
    LaunchedEffect(status) { if (status == TermStatus.Error) showDebug = true }

    Column(Modifier.fillMaxSize().background(Vacio)) {
        Row(
            Modifier.fillMaxWidth().background(Superficie).statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("‹", Modifier.clickable(onClick = onBack).padding(end = 12.dp), color = NeonVerde)
            Column(Modifier.weight(1f)) {
                Text(title.ifBlank { "terminal" }, color = Tenue, maxLines = 1)
                Text(statusLine(status, message), color = statusColor(status), maxLines = 1)
            }
            Text(
                if (showDebug) "log ▴" else "log ▾",
                Modifier.clickable { showDebug = !showDebug }.padding(start = 12.dp),
                color = if (status == TermStatus.Error) NeonRosa else NeonCian,
            )
        }

        // Opening the panel takes height from the terminal Box below it, so the canvas shrinks and
        // reports a smaller row count through onSized.
        if (showDebug) DebugPanel(debug, onClearDebug)

        // Tapping anywhere on the grid refocuses the hidden field, which brings typing back after
        // focus has moved elsewhere.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Vacio)
                .clickable { requester.requestFocus() }
                .padding(start = 6.dp, top = 4.dp),
        ) {
            TerminalCanvas(frame, onSized)
            // The hidden field sits on top of the canvas in the same Box, but it is 1 dp and fully
            // transparent, so it takes input without covering any cells.
            HiddenInput(requester, onText = { typed ->
                if (ctrl || alt) {
                    // With a modifier armed, the text bypasses onText and goes out as raw bytes,
                    // and both flags are cleared so the modifier applies to one input only.
                    // Example: with ctrl armed, typing "c" makes applyMods return 0x03.
                    onBytes(applyMods(typed, ctrl, alt))
                    ctrl = false
                    alt = false
                } else {
                    // Enter from the soft keyboard arrives as a newline inside the text. It is
                    // rewritten to carriage return to match the byte the hardware Enter key sends.
                    onText(typed.replace('\n', '\r'))
                }
            }, onBytes = onBytes)
        }

        // Each toggle clears the other modifier, so this row never leaves ctrl and alt armed
        // together.
        FunctionKeyRow(
            onBytes = onBytes,
            onFocus = { requester.requestFocus() },
            ctrlOn = ctrl,
            altOn = alt,
            onCtrlToggle = { ctrl = !ctrl; alt = false },
            onAltToggle = { alt = !alt; ctrl = false },
        )
    }
}

/**
 * Bitácora de diagnóstico en vivo, copiable al portapapeles.
 */
@Composable
private fun DebugPanel(lines: List<String>, onClear: () -> Unit) {
    // Height is capped at 220 dp and the list scrolls inside that space, so a long log cannot push
    // the terminal off screen.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 220.dp).background(SuperficieAlta)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "diagnóstico (${lines.size})",
                Modifier.weight(1f),
                color = NeonCian,
                fontSize = 11.sp,
            )
            // Copy takes DebugLog.dump() rather than the lines passed in, so the clipboard gets
            // whatever that log holds at the moment of the tap.
            val clipboard = LocalClipboardManager.current
            Text(
                "copiar",
                Modifier.clickable { clipboard.setText(AnnotatedString(DebugLog.dump())) }
                    .padding(end = 12.dp),
                color = NeonVerde,
                fontSize = 11.sp,
            )
            Text("limpiar", Modifier.clickable(onClick = onClear), color = Tenue, fontSize = 11.sp)
        }
        val scroll = rememberScrollState()
        Column(Modifier.fillMaxWidth().verticalScroll(scroll)) {
            if (lines.isEmpty()) {
                Text("(sin eventos todavía)", color = MuyTenue, fontSize = 11.sp)
            } else {
                // Más nuevo arriba.
                for (line in lines.asReversed()) {
                    Text(
                        line,
                        color = lineColor(line),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(vertical = 1.dp),
                    )
                }
            }
        }
    }
}

/**
 * The checks run top to bottom, so a line that contains both a failure marker and an arrow is
 * colored as a failure.
 */
private fun lineColor(line: String) = when {
    line.contains("FALLO") || line.contains("pista:") -> NeonRosa
    line.contains("handshake OK") || line.contains("← texto") || line.contains("← ") -> NeonVerde
    else -> Tenue
}

/** Dibuja la rejilla de celdas y convierte píxeles ⇄ filas/columnas. */
@Composable
private fun TerminalCanvas(frame: TerminalFrame?, onSized: (Int, Int) -> Unit) {
    val density = LocalDensity.current
    // Cell size is derived from a 13 sp font converted to pixels, so the grid follows the device
    // density and font scale.
    val textSizePx = with(density) { 13.sp.toPx() }
    // One remembered Paint is reused across frames. The draw code mutates its color, bold flag and
    // alpha, so every use sets what it needs first.
    val paint = remember {
        Paint().apply {
            typeface = Typeface.MONOSPACE
            isAntiAlias = true
        }
    }
    // El tamaño de celda se mide con el tamaño de texto ya en píxeles.
    paint.textSize = textSizePx
    val metrics = paint.fontMetrics
    // With a monospace typeface, one measured width serves for every cell. coerceAtLeast(1f) keeps
    // the divisions in onSizeChanged away from zero.
    val cellW = paint.measureText("M").coerceAtLeast(1f)
    // ascent is negative, so descent minus ascent is the full line height, and -ascent places the
    // baseline that far below the cell top. Example: ascent -12 and descent 3 give a cellH of 15
    // and a baseline of 12.
    val cellH = (metrics.descent - metrics.ascent).coerceAtLeast(1f)
    val baseline = -metrics.ascent

    // This starts at 0 to 0, while the computed size is at least 1 by 1, so the first layout
    // always reports a size.
    val lastSize = remember { mutableStateOf(0 to 0) }

    Canvas(
        Modifier.fillMaxSize().onSizeChanged { sz ->
            val cols = (sz.width / cellW).toInt().coerceAtLeast(1)
            val rows = (sz.height / cellH).toInt().coerceAtLeast(1)
            // onSized fires only when the grid dimensions change, not on every pixel change of the
            // canvas.
            if ((rows to cols) != lastSize.value) {
                lastSize.value = rows to cols
                onSized(rows, cols)
            }
        },
    ) {
        val canvas = drawContext.canvas.nativeCanvas

        // A null frame draws nothing, which leaves the background showing.
        frame?.let { f ->
            for (row in 0 until f.rows) {
                val y = row * cellH
                var col = 0
                while (col < f.cols) {
                    // Funde celdas contiguas con el mismo estilo para dibujar
                    // fondos y texto por tramos en vez de por celda.
                    val st = f.style[row][col]
                    val fg = f.fg[row][col]
                    val bg = f.bg[row][col]
                    var end = col + 1
                    // Example: a row whose first five cells share style, fg and bg becomes one
                    // rectangle and one drawText call instead of five.
                    while (end < f.cols && f.style[row][end] == st && f.fg[row][end] == fg && f.bg[row][end] == bg) end++

                    val bold = st and 1 != 0
                    val inverse = st and 2 != 0
                    val cellFg = resolve(fg, FG_DEFAULT)
                    val cellBg = resolve(bg, BG_DEFAULT)
                    // Inverse swaps the colors after they are resolved, so a cell with default
                    // colors draws FG_DEFAULT as its background and BG_DEFAULT as its text.
                    val drawFg = if (inverse) cellBg else cellFg
                    val drawBg = if (inverse) cellFg else cellBg

                    val x = col * cellW
                    // The Box behind the canvas is already painted Vacio, so default-background
                    // runs skip the rect. Inverse runs with default colors still get one, because
                    // their drawBg is FG_DEFAULT.
                    if (drawBg != BG_DEFAULT) {
                        paint.color = drawBg
                        canvas.drawRect(x, y, end * cellW, y + cellH, paint)
                    }
                    paint.color = drawFg
                    // Bold uses Paint's synthetic bolding. The flag is set on every run, so bold
                    // does not leak into the next run.
                    paint.isFakeBoldText = bold
                    val text = StringBuilder(end - col).apply {
                        for (c in col until end) append(f.chars[row][c])
                    }.toString()
                    // Text is drawn at the baseline, which sits baseline pixels below the top of
                    // the cell at y.
                    canvas.drawText(text, x, y + baseline, paint)
                    col = end
                }
            }

            // Bounds are checked against the frame, so a cursor past the last row or column is
            // skipped instead of indexing out of range.
            if (f.cursorVisible && f.cursorRow < f.rows && f.cursorCol < f.cols) {
                val cx = f.cursorCol * cellW
                val cy = f.cursorRow * cellH
                paint.color = CURSOR
                // An alpha of 170 out of 255 keeps the cursor block translucent, so the cell
                // background shows through. Alpha is set back to 255 before the glyph is drawn on
                // top.
                paint.alpha = 170
                canvas.drawRect(cx, cy, cx + cellW, cy + cellH, paint)
                paint.alpha = 255
                // El carácter bajo el cursor, en el color de fondo, para que se lea.
                paint.color = BG_DEFAULT
                paint.isFakeBoldText = false
                canvas.drawText(f.chars[f.cursorRow][f.cursorCol].toString(), cx, cy + baseline, paint)
            }
        }
    }
}

/** BasicTextField oculto que recibe el teclado del celular. El texto sale por
 *  [onText]; las teclas especiales por [onBytes]. */
@Composable
private fun HiddenInput(
    requester: FocusRequester,
    onText: (String) -> Unit,
    onBytes: (ByteArray) -> Unit,
) {
    // The field is kept empty, so every change carries only the newly entered text.
    var value by remember { mutableStateOf(TextFieldValue("")) }
    BasicTextField(
        value = value,
        onValueChange = { tv ->
            // Se manda el texto completo y el campo se vacía enseguida.
            if (tv.text.isNotEmpty()) onText(tv.text)
            value = TextFieldValue("")
        },
        modifier = Modifier.size(1.dp).alpha(0f).focusRequester(requester)
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down events are handled. Keys mapped here are consumed by returning
                // true, so the text field never sees them, and all other keys fall through to
                // normal text input.
                val bytes = when (ev.key) {
                    // Backspace sends DEL (0x7f) and Enter sends CR, the same bytes that the
                    // on-screen ⌫ and ↩ keys send.
                    Key.Backspace -> byteArrayOf(0x7f)
                    Key.Enter, Key.NumPadEnter -> byteArrayOf(0x0d)
                    Key.Tab -> byteArrayOf(0x09)
                    Key.Escape -> byteArrayOf(0x1b)
                    // The arrows send ESC [ A through ESC [ D, built by esc().
                    Key.DirectionUp -> esc('A')
                    Key.DirectionDown -> esc('B')
                    Key.DirectionRight -> esc('C')
                    Key.DirectionLeft -> esc('D')
                    else -> null
                }
                if (bytes != null) {
                    onBytes(bytes)
                    true
                } else false
            },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
        ),
    )
}

/** Fila de teclas especiales + flechas, con modificadores ctrl/alt pegajosos. */
@Composable
private fun FunctionKeyRow(
    onBytes: (ByteArray) -> Unit,
    onFocus: () -> Unit,
    ctrlOn: Boolean,
    altOn: Boolean,
    onCtrlToggle: () -> Unit,
    onAltToggle: () -> Unit,
) {
    val scroll = rememberScrollState()
    // The row is padded by the union of the IME and navigation bar insets, so it stays above
    // whichever is taller. It scrolls horizontally so keys beyond the screen width stay reachable.
    Row(
        Modifier.fillMaxWidth().background(SuperficieAlta)
            // bajo el IME y sobre la barra de navegación
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
            .horizontalScroll(scroll)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An armed modifier is shown with its colors swapped.
        KeyCap("ctrl", c = if (ctrlOn) Vacio else NeonRosa, bg = if (ctrlOn) NeonRosa else Superficie, onClick = onCtrlToggle)
        KeyCap("alt", c = if (altOn) Vacio else NeonRosa, bg = if (altOn) NeonRosa else Superficie, onClick = onAltToggle)
        KeyCap("esc") { onBytes(byteArrayOf(0x1b)) }
        KeyCap("tab") { onBytes(byteArrayOf(0x09)) }
        KeyCap("^C") { onBytes(byteArrayOf(0x03)) }
        KeyCap("^D") { onBytes(byteArrayOf(0x04)) }
        KeyCap("^L") { onBytes(byteArrayOf(0x0c)) }
        KeyCap("←") { onBytes(esc('D')) }
        KeyCap("↑") { onBytes(esc('A')) }
        KeyCap("↓") { onBytes(esc('B')) }
        KeyCap("→") { onBytes(esc('C')) }
        // PgUp and PgDn send ESC [ 5 ~ and ESC [ 6 ~. Home and End send ESC [ H and ESC [ F.
        KeyCap("PgUp") { onBytes(csi("5~")) }
        KeyCap("PgDn") { onBytes(csi("6~")) }
        KeyCap("Home") { onBytes(csi("H")) }
        KeyCap("End") { onBytes(csi("F")) }
        KeyCap("⌫") { onBytes(byteArrayOf(0x7f)) }
        KeyCap("↩") { onBytes(byteArrayOf(0x0d)) }
        KeyCap("⌨", c = NeonCian, onClick = onFocus) // re-despliega el teclado
    }
}

/**
 * A plain clickable text label. The default colors apply to every key except the two modifiers and
 * the keyboard key.
 */
@Composable
private fun KeyCap(label: String, c: Color = NeonVerde, bg: Color = Superficie, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier.background(bg).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        color = c,
    )
}

/**
 * ESC [ followed by one final character. Example: esc('A') gives 1B 5B 41.
 */
private fun esc(c: Char) = byteArrayOf(0x1b, '['.code.toByte(), c.code.toByte())
/**
 * The same prefix with a longer ASCII tail, used for sequences that carry parameters.
 */
private fun csi(tail: String): ByteArray =
    byteArrayOf(0x1b, '['.code.toByte()) + tail.toByteArray(Charsets.US_ASCII)

/** Aplica ctrl/alt al primer carácter. ctrl = mayúscula & 0x1f; alt antepone ESC. */
private fun applyMods(text: String, ctrl: Boolean, alt: Boolean): ByteArray {
    // Empty input yields an empty array, and the caller still clears the modifiers.
    if (text.isEmpty()) return ByteArray(0)
    val out = mutableListOf<Byte>()
    // Alt goes first, so if both flags are set, the ESC comes before the control byte.
    if (alt) out.add(0x1b)
    val first = text[0]
    // Lowercase letters map to the same control code as uppercase ones. For example, 'c' becomes
    // 'C' (0x43), and 0x43 & 0x1f = 0x03, which is ^C.
    // Without ctrl the whole text is sent as UTF-8, so alt+'é' is 1B C3 A9.
    if (ctrl) out.add((first.uppercaseChar().code and 0x1f).toByte())
    // With ctrl, only the first character is converted and the rest follows unchanged as UTF-8.
    // Example: ctrl with "cd" gives 03 64.
    out.addAll((if (ctrl) text.substring(1) else text).toByteArray(Charsets.UTF_8).toList())
    return out.toByteArray()
}

/**
 * Connecting and Live always show fixed text. The other states show the caller's message when
 * there is one.
 */
private fun statusLine(status: TermStatus, message: String?) = when (status) {
    TermStatus.Connecting -> "conectando…"
    TermStatus.Live -> "en vivo"
    TermStatus.Exited -> message ?: "terminó"
    TermStatus.Error -> message ?: "error"
    TermStatus.Closed -> message ?: "desconectado"
}

/**
 * Exited, Closed and any other status fall through to the dim color.
 */
private fun statusColor(status: TermStatus) = when (status) {
    TermStatus.Live -> NeonVerde
    TermStatus.Connecting -> MuyTenue
    TermStatus.Error -> NeonRosa
    else -> Tenue
}

/** Int.MIN_VALUE marca el "color por defecto". */
private fun resolve(argb: Int, default: Int) = if (argb == TerminalEmulator.DEFAULT) default else argb
