package com.lanromex.consola.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Delegado de propiedad que crea un único DataStore por proceso; se obtiene
// siempre desde el contexto de aplicación.
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "consola_prefs")

/**
 * Preferencias persistentes de la app con DataStore Preferences.
 *
 * Guarda la configuración de conexión al gateway: la URL base y el token
 * de autenticación. La URL por defecto apunta a `10.0.2.2`, que desde el
 * emulador de Android equivale a `localhost` de la máquina anfitriona
 * donde corre el gateway de la consola.
 *
 * DataStore Preferences es asíncrono y seguro para usar desde varias
 * coroutinas, a diferencia de SharedPreferences.
 */
class Settings(context: Context) {

    companion object {
        // Claves tipadas para cada preferencia.
        private val KEY_URL = stringPreferencesKey("base_url")
        /**
         * Key names are the on-disk identity of stored values; renaming one orphans what users
         * already saved.
         */
        private val KEY_TOKEN = stringPreferencesKey("token")
    }

    // Mantenemos solo el contexto de aplicación: el DataStore se aloja en él.
    private val store = context.applicationContext.dataStore

    /**
     * Flujo con la configuración actual. Se emite cada vez que cambia
     * gracias a que DataStore es reactivo. Aplica valores por defecto
     * cuando aún no hay nada guardado.
     */
    val config: Flow<GatewayConfig> = store.data.map { prefs ->
        GatewayConfig(
            baseUrl = prefs[KEY_URL].orEmpty().ifBlank { GatewayConfig.DEFAULT_URL },
            token = prefs[KEY_TOKEN].orEmpty()
        )
    }

    /**
     * Guarda la URL base y el token de forma atómica. Si la URL llega en
     * blanco, cae al valor por defecto para no dejar el campo vacío.
     */
    suspend fun setConfig(baseUrl: String, token: String) {
        // edit writes both keys in one transaction, so config never emits a new URL with an old
        // token.
        store.edit { prefs ->
            prefs[KEY_URL] = baseUrl.trim().ifBlank { GatewayConfig.DEFAULT_URL }
            prefs[KEY_TOKEN] = token.trim()
        }
    }
}
