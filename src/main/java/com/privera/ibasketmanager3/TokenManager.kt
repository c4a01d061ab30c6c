/*
 * Keeps the latest FCM token in private SharedPreferences: saveToken overwrites it and getToken
 * reads it back.
 */
package com.privera.ibasketmanager3

import android.content.Context

// guarda y lee el token FCM en SharedPreferences

object TokenManager {
    private const val PREFS_NAME = "com.privera.ibasketmanager3.prefs"
    private const val TOKEN_KEY = "fcm_token"

    fun saveToken(context: Context, token: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes to disk in the background, but the in-memory value changes at once.
        prefs.edit().putString(TOKEN_KEY, token).apply()
    }

    fun getToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns an empty string when no token has been saved.
        return prefs.getString(TOKEN_KEY, "") ?: ""
    }
}
