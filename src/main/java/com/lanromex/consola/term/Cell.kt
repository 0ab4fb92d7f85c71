package com.lanromex.consola.term

/** Celda mutable de la grilla del emulador. */
class Cell(
    var ch: Char = ' ',
    var fg: Int = TerminalEmulator.DEFAULT,
    var bg: Int = TerminalEmulator.DEFAULT,
    var bold: Boolean = false,
    var inverse: Boolean = false,
)
