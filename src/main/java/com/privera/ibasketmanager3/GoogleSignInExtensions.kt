/*
 * Extension functions give MainActivity a Google sign-in that hands the account's ID token to the
 * web app in myWebView. initSignIn registers the result callback behind signInLauncher, and signIn
 * builds googleSignInClient, tries a silent sign-in for a returning account, and otherwise
 * launches the interactive flow through that launcher. initSignIn must therefore run before
 * signIn. Both success paths post the same form body to /android/login.php on SERVER, or on
 * MainActivity.domainStart when SERVER is empty.
 */
package com.privera.ibasketmanager3

import android.app.Activity
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import java.net.URLEncoder

fun MainActivity.initSignIn() {
    // AndroidX requires registerForActivityResult before the activity reaches STARTED, so this
    // should run early, such as in onCreate; the lambda runs each time the sign-in activity
    // returns.
    signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        Log.d("strikermanager32", result.toString())
        if (result.resultCode == Activity.RESULT_OK) {

            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // getResult throws ApiException when sign-in failed, and the catch below only logs
                // it, so the WebView is not touched.
                val account = task.getResult(ApiException::class.java)

                val email = account.email
                Log.d("strikermanager32","onCrete")
                Log.d("strikermanager32",email.toString())

                // The token is URL-encoded so the form body stays valid, giving "t2=" followed by
                // the encoded token.
                val postData="t2=" + URLEncoder.encode(account.idToken, "UTF-8")
                Log.d("strikermanager32","myWebView.postUrl(\"https://" + SERVER + "/android/login.php\"")
                // An empty SERVER falls back to MainActivity.domainStart as the login host.
                if (SERVER=="") {
                    Log.d("strikermanager32","SERVER vacio")
                    myWebView.postUrl("https://" + MainActivity.domainStart + "/android/login.php", postData.toByteArray())
                } else {
                    myWebView.postUrl("https://" + SERVER + "/android/login.php", postData.toByteArray())
                }

            } catch (e: ApiException) {
                Log.w("strikermanager32", "Error getting account", e)
            }
        } else {
            // Results other than RESULT_OK only produce logs, and for a cancel any returned extras
            // are dumped key by key.
            if (result.resultCode == Activity.RESULT_CANCELED) {
                Log.d("strikermanager32", "Sign in was canceled by the user or failed.")
                // Imprime el intent para ver qué contiene
                if (result.data != null) {
                    Log.d("strikermanager32", "Intent data: ${result.data}")

                    // Si tienes extras en el Intent, los puedes imprimir así:
                    val extras = result.data?.extras
                    extras?.keySet()?.forEach { key ->
                        val value = extras.get(key)
                        Log.d("strikermanager32", "Extra: $key = $value")
                    }
                } else {
                    Log.d("strikermanager32", "Intent data is null")
                }
            } else {
                Log.d("strikermanager32", "Sign in failed with resultCode: ${result.resultCode}")
            }

        }
    }
}

fun MainActivity.signIn() {
    Log.d("strikermanager32","fun signin" )
    // requestIdToken makes the account carry the ID token posted to the server, and requestEmail
    // adds the email that is logged.
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")           // Incluye el idToken
        .requestEmail()              // Incluye el correo electrónico
        .build()
    Log.d("strikermanager32","fun signin 2" )

    // The client is stored on the activity so the launches below and later calls use the same
    // instance.
    googleSignInClient = GoogleSignIn.getClient(this, gso)
    Log.d("strikermanager32","fun signin 3" )
    // Non-null only for a previously signed-in account, in which case a silent sign-in is tried
    // first without showing UI.
    val account = GoogleSignIn.getLastSignedInAccount(this)
    if (account != null) {
        Log.d("strikermanager32","fun signin 4" )
        googleSignInClient.silentSignIn().addOnCompleteListener { task ->
            Log.d("strikermanager32","fun signin google button result" )
            if (task.isSuccessful) {
                val account = task.result

                val email = account.email
                Log.d("strikermanager32",email.toString())
                val idToken = account.idToken
                val postData="t2=" + URLEncoder.encode(idToken, "UTF-8")
                if (SERVER=="") {
                    myWebView.postUrl("https://" + MainActivity.domainStart + "/android/login.php", postData.toByteArray())
                } else {
                    myWebView.postUrl("https://" + SERVER + "/android/login.php", postData.toByteArray())
                }
            } else {
                Log.d("strikermanager32","fun signin fallo" )
                Log.d("strikermanager32","Silent sign-in failed: ${task.exception?.message}" )
                // A failed silent sign-in falls back to the interactive flow, whose result arrives
                // in the callback registered by initSignIn.
                signInLauncher.launch(googleSignInClient.signInIntent)
            }
        }
    } else {
        Log.d("strikermanager32","fun signin 40" )
        signInLauncher.launch(googleSignInClient.signInIntent)
    }
}
