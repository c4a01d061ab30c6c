// Stand-in for Firebase Cloud Messaging, which Google's servers answer on a phone and which is not
// here. The registration token is made once at random and stays the same afterwards; messages and new
// tokens reach the app's service through the two methods that it overrides.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val instance = FirebaseMessaging()
        private val registrationToken = UUID.randomUUID().toString().replace("-", "")

        fun getInstance() = instance
    }
}

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
