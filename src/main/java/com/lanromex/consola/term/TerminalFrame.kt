package com.lanromex.consola.term

/**
 * Instantánea renderizable de la grilla del emulador. Arreglos JAGGED (uno por
 * fila).
 */
class TerminalFrame(
    val rows: Int,
    val cols: Int,
    val chars: Array<CharArray>,
    val fg: Array<IntArray>,
    val bg: Array<IntArray>,
    val style: Array<IntArray>,
    val cursorRow: Int,
    val cursorCol: Int,
    val cursorVisible: Boolean,
)
