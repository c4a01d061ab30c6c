// Stand-in for Google sign-in, which Google Play services answer on a phone and which is not here.
// Google's account picker isn't rebuilt: signInIntent is an intent for it, and the picker's result
// intent carries the chosen account as the extras "email" and "idToken".
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount(val email: String?, val idToken: String?)

class GoogleSignInOptions private constructor() {
    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }

    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms")

    fun silentSignIn(): Task<GoogleSignInAccount> =
        GoogleSignIn.lastAccount?.let { Tasks.forResult(it) } ?: signInRequired()
}

object GoogleSignIn {
    internal var lastAccount: GoogleSignInAccount? = null

    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    fun getLastSignedInAccount(context: Context) = lastAccount

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email") ?: return signInRequired()
        return Tasks.forResult(GoogleSignInAccount(email, data.getStringExtra("idToken")).also { lastAccount = it })
    }
}

private fun signInRequired(): Task<GoogleSignInAccount> =
    Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
