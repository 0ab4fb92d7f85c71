/*
 * Enumerates the three screens; List has ordinal 0, Settings ordinal 2.
 */
package com.lanromex.consola

enum class Screen { List, Terminal, Settings }
