/*
 * Enumerates five terminal states; ordinals run from Connecting 0 to Closed 4.
 */
package com.lanromex.consola

enum class TermStatus { Connecting, Live, Exited, Error, Closed }
