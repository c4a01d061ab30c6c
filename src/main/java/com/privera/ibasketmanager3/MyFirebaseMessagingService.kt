/*
 * Receives Firebase Cloud Messaging events and forwards them to whichever MainActivity is
 * currently alive. A data message with a non-empty "url" makes the activity load that URL on its
 * UI thread. A refreshed token is saved through TokenManager and then passed to the page's
 * subirNotifToken function. If no activity instance exists, the URL or the JavaScript call is
 * dropped.
 */
package com.privera.ibasketmanager3

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("ibasketmanager3", "Notification received")

        val data = remoteMessage.data
        // Messages with no data payload, or with an empty or missing "url" key, cause no
        // navigation.
        if (data.isNotEmpty()) {
            val url = remoteMessage.data["url"] ?: ""
            if (url.isNotEmpty()) {
                val activity = MainActivity.getInstance()
                activity?.runOnUiThread {
                    // The instance is looked up again inside the runnable because the activity may
                    // have been destroyed between posting and running.
                    MainActivity.getInstance()?.loadURL(url)
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        // The token is stored before the WebView is involved, so it is kept even when no activity
        // is running.
        TokenManager.saveToken(applicationContext, token)
        Log.d("ibasketmanager3", "FCM token refreshed")

        // Pasar el nuevo token al WebView para que se guarde en el servidor
        val activity = MainActivity.getInstance()
        activity?.let {
            // JSONObject.quote escapes the token into a JS string literal; the second argument is
            // the fixed platform tag 'and'.
            it.javascript("subirNotifToken(" + JSONObject.quote(token) + ", 'and');")
        }
    }
}
