package com.lanromex.consola

import android.Manifest
import android.os.Build
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.lanromex.consola.push.Push
import com.lanromex.consola.ui.ConsolaApp
import com.lanromex.consola.ui.theme.ConsolaTheme

class MainActivity : ComponentActivity() {

    private val vm: ConsolaViewModel by viewModels()

    // Pedir permiso de notificaciones (Android 13+); el resultado se ignora.
    private val pedirNotificaciones: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignorar */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ocupar toda la pantalla, dibujando detrás de las barras del sistema.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The launcher is registered at construction, before onCreate, as the activity result API
        // requires.
        pedirPermisoNotificaciones()
        // Garantizar el registro de push en cada arranque.
        Push.ensureRegistered(this)
        // Si se abrió tocando una notificación, abrir esa sesión.
        abrirSesionDeNotificacion(intent)
        // The view model is read through viewModels(), so a rotation reuses the same instance.
        setContent {
            ConsolaTheme {
                ConsolaApp(vm)
            }
        }
    }

    // App ya abierta y se toca otra notificación: onCreate no se dispara.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent() in step with the latest notification
        // rather than the launch intent.
        setIntent(intent)
        abrirSesionDeNotificacion(intent)
    }

    /** Si el Intent lleva el extra de sesión, abrir esa sesión. */
    private fun abrirSesionDeNotificacion(intent: Intent?) {
        // A missing, empty or blank session extra is ignored, so a normal launch never opens a
        // session.
        val id = intent?.getStringExtra(EXTRA_SESSION)?.takeIf { it.isNotBlank() } ?: return
        vm.openFromNotification(id)
    }

    private fun pedirPermisoNotificaciones() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions grant it at
        // install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val ya = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        // The request runs only when not yet granted, so repeated starts do not prompt again.
        if (!ya) pedirNotificaciones.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    companion object {
        /** Extra del Intent con el sessionId cuando se abre desde una notificación. */
        const val EXTRA_SESSION = "session_id"
    }
}
