/*
 * Defines a neon palette on a near-black base, maps it onto a Material 3 dark color scheme, and
 * wraps content in MaterialTheme so descendant composables read these colors from
 * MaterialTheme.colorScheme.
 */
package com.lanromex.consola.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta neón sobre un fondo profundo.
val Vacio = Color(0xFF050507)
val Superficie = Color(0xFF0C0C12)
val SuperficieAlta = Color(0xFF14141C)
val NeonVerde = Color(0xFF7CFF4F)   // acción principal
val NeonRosa = Color(0xFFFF2E88)    // acento secundario
val NeonCian = Color(0xFF00E5FF)
/**
 * Alpha byte 0xB3 gives white at about 70% opacity; MuyTenue's 0x66 gives about 40%.
 */
val Tenue = Color(0xB3FFFFFF)
val MuyTenue = Color(0x66FFFFFF)

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val EsquemaConsola: ColorScheme = darkColorScheme(
    primary = NeonVerde,
    onPrimary = Vacio,
    secondary = NeonRosa,
    onSecondary = Vacio,
    tertiary = NeonCian,
    onTertiary = Vacio,
    background = Vacio,
    onBackground = Color.White,
    surface = Superficie,
    onSurface = Color.White,
    surfaceVariant = SuperficieAlta,
    onSurfaceVariant = Tenue,
)

@Composable
fun ConsolaTheme(content: @Composable () -> Unit) {
    // No typography or shapes are passed, so Material defaults apply.
    MaterialTheme(
        colorScheme = EsquemaConsola,
        content = content,
    )
}
