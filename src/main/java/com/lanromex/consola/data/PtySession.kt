/*
 * An immutable session record; data-class equality compares the eleven constructor properties but
 * not commandLine.
 */
package com.lanromex.consola.data

data class PtySession(
    val id: String,
    val label: String,
    val program: String,
    val args: List<String>,
    val cwd: String,
    val rows: Int,
    val cols: Int,
    val alive: Boolean,
    val exitCode: Int?,
    val createdUnixMs: Long,
    val attached: Int,
) {
    /**
     * Program first, then the args, joined by single spaces: program "ls" with args ["-l"] gives
     * "ls -l".
     */
    val commandLine: String get() = (listOf(program) + args).joinToString(" ")
}
