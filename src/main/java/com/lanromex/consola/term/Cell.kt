package com.lanromex.consola.term

/** Celda mutable de la grilla del emulador. */
class Cell(
    var ch: Char = ' ',
    var fg: Int = Int.MIN_VALUE,
    var bg: Int = Int.MIN_VALUE,
    var bold: Boolean = false,
    var inverse: Boolean = false,
)
