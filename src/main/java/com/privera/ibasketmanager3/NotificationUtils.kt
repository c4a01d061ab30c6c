/*
 * Fetches the FCM token once notifications are allowed, stores it, and pushes it into the page
 * only when it changed. askNotificationPermission either fetches right away or asks first, and
 * obtenerTokenNotificaciones saves the token through TokenManager and compares its md5 with the
 * hash the page passed in.
 */
package com.privera.ibasketmanager3

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import org.json.JSONObject

//se fija si tiene permiso para notificaciones

fun MainActivity.askNotificationPermission(previousHash: String) {
    // Below Android 13 there is no runtime notification permission, so the token is fetched at
    // once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        obtenerTokenNotificaciones(previousHash)
        return
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) {
        obtenerTokenNotificaciones(previousHash)
    } else {
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

//obtiene token de notificaciones y lo manda a la app si corresponde

fun MainActivity.obtenerTokenNotificaciones(previousHash: String ) {
    FirebaseMessaging.getInstance().token
        .addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("ibasketmanager3", "Fetching FCM token failed", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result
            TokenManager.saveToken(this, token)
            // An empty hash means the page has no token yet, so the token is always sent.
            if (previousHash.isEmpty() || md5(token) != previousHash) {
                runOnUiThread {
                    // quote escapes the token into a JavaScript string literal, and WebView calls
                    // must run on the UI thread.
                    myWebView.evaluateJavascript("subirNotifToken(" + JSONObject.quote(token) + ", 'and');", null)
                }
            }
        }
}

fun md5(input: String):String {
    val md = MessageDigest.getInstance("MD5")
    // Each byte becomes two lowercase hex digits, so byte 0x0a gives "0a" and the result is 32
    // characters.
    return md.digest(input.toByteArray()).joinToString("") {
        "%02x".format(it)
    }
}
