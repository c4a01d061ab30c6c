/*
 * Hosts the game in a full-screen, landscape-only WebView and connects it to Google Play services,
 * billing, install-referrer data and the Chartboost SDK. onCreate runs a one-time setup chain:
 * sign-in, views, WebView, billing, then the billing connection. Later results reach the page by
 * evaluating JavaScript on the UI thread. These include the install referrer and the notification
 * permission outcome. A weak static reference lets other components, such as the messaging
 * service, find the live activity without keeping it in memory after it is destroyed.
 */
package com.privera.ibasketmanager3

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.events.StartError
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.games.PlayGamesSdk
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

class MainActivity : ComponentActivity() {

    // URL
    var url_inicial: String = ""
    lateinit var myWebView: WebView

    var SERVER: String = ""

    /**
     * onCreate returns early once this is true, so the SDK, billing and WebView setup below it
     * runs at most once for this object.
     */
    private var solouna: Boolean = false
    lateinit var googleSignInClient: GoogleSignInClient
    lateinit var oneTapClient: SignInClient

    lateinit var billingClient: BillingClient
    var productMap: MutableMap<String, ProductDetails> = LinkedHashMap()

    lateinit var signInLauncher: ActivityResultLauncher<Intent>

    lateinit var blackOverlay: ImageView
    lateinit var loadingImage: ImageView
    var shouldShowLoading = false

    /**
     * Becomes true only when the billing setup callback reports OK.
     */
    private var gplay: Boolean = false

    lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    var filecallback: ValueCallback<Array<Uri>>? = null

    /**
     * Filled by obtenRefer from the Play install referrer before it is forwarded to the page.
     */
    var sourceReferer: String = ""

    companion object {
        var domainStart: String = "eu.ibasketmanager.com"

        /**
         * Weak, so this static holder does not keep a destroyed activity alive; it is set in init
         * and cleared in onDestroy.
         */
        private var instance: WeakReference<MainActivity>? = null

        fun getInstance(): MainActivity? {
            return instance?.get()
        }
    }

    init {
        // Each new instance overwrites the reference, so getInstance returns the most recently
        // constructed activity, or null once it is collected or cleared.
        instance = WeakReference(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars can come back after a swipe or a dialog, so they are hidden again whenever the
        // window regains focus.
        if (hasFocus) {
            quitarStatusBar()
        }
    }

    override fun onResume() {
        super.onResume()
        quitarStatusBar()
    }

    private lateinit var mainContainer: View
    /**
     * Called from onCreate, onResume and on focus gain, so the layout draws behind the system bars
     * and they stay hidden.
     */
    fun quitarStatusBar() {
        // Ocultar las barras del sistema (se muestran temporalmente al deslizar)
        mainContainer = findViewById(R.id.mainContainer)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, mainContainer)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isInitialized check avoids an UninitializedPropertyAccessException if the activity
        // is destroyed before billing() assigned the client.
        if (::billingClient.isInitialized && billingClient.isReady) {
            billingClient.endConnection()
        }
        instance?.clear()
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d("strikermanager32", "giro")
    }

    /**
     * Logs the launch intent and keeps only its "url" extra. The deep-link referrer query
     * parameter is logged but not stored.
     */
    fun intentInicial(intent: Intent) {
        Log.d("strikermanager32", "intentInicial ********************")

        val action: String? = intent.action
        val data: Uri? = intent.data
        if (data != null) {
            Log.d("strikermanager32", action ?: "")
            Log.d("strikermanager32", data.toString())
        }

        val extras = intent.extras
        if (extras != null) {
            for (key in extras.keySet()) {
                val value = extras.get(key)
                Log.d("strikermanager32", "Key: $key, Value: $value")
            }
            // Any extras bundle without a "url" string resets url_inicial to an empty string.
            url_inicial = extras.getString("url") ?: ""
        }

        // Buscar si viene de un intent
        if (Intent.ACTION_VIEW == action && data != null) {
            Log.d("strikermanager32", "REFERER " + data.getQueryParameter("referrer"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("strikermanager32", "onCreate called " + domainStart)
        setContentView(R.layout.activity_main)
        Log.d("strikermanager32", "Domain start " + domainStart)

        // Back steps through the WebView history first and closes the activity only when there is
        // no page to return to.
        onBackPressedDispatcher.addCallback(this, true) {
            if (myWebView.canGoBack()) {
                myWebView.goBack()
            } else {
                finish();
            }
        }

        quitarStatusBar()

        // Locks the activity to landscape whatever the device rotation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        intentInicial(intent)

        if (solouna) {
            return
        }
        solouna = true

        PlayGamesSdk.initialize(this)
        initSignIn()
        blackOverlay = findViewById(R.id.blackOverlay)
        loadingImage = findViewById(R.id.loadingImage)
        configurarWebView()

        billing()
        // Must follow billing(). connectToGooglePlayService reads billingClient, which throws
        // if it is still unset.
        connectToGooglePlayService()

        // chartboost init
        Chartboost.startWithAppId(
            applicationContext,
            "YOUR_CHARTBOOST_APP_ID",
            "YOUR_CHARTBOOST_APP_SIGNATURE"
        ) { startError: StartError? ->
            if (startError == null) {
                // SDK initialized successfully
                Log.d("strikermanager32", "charboost init")
            } else {
                // SDK encountered an initialization error
                Log.d("strikermanager32", "charboost fail")
            }
        }
    }

    /**
     * Reads the install referrer once. Only on OK does it store the value and pass it to the page.
     * Any other response code, or a RemoteException while reading, just ends the connection and
     * calls no JavaScript.
     */
    fun obtenRefer() {
        val referrerClient = InstallReferrerClient.newBuilder(this).build()
        Log.d("strikermanager32", "obtenRefer")

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val response = try {
                            referrerClient.installReferrer
                        } catch (e: RemoteException) {
                            referrerClient.endConnection()
                            return
                        }
                        sourceReferer = response.installReferrer
                        Log.d("strikermanager32", "obtenRefer " + sourceReferer)
                        referrerClient.endConnection()
                        // WebView calls must be made on the UI thread, so the JavaScript call is
                        // posted there rather than run inside the listener.
                        runOnUiThread {
                            // Llama a la función JavaScript setInstalledRef pasando sourceReferer
                            Log.d("strikermanager32", "Sending install referrer to WebView")
                            // JSONObject.quote turns the referrer into a valid quoted JS string
                            // literal, so utm_source=x becomes setInstalledRef("utm_source=x").
                            myWebView.evaluateJavascript("setInstalledRef(${JSONObject.quote(sourceReferer)});",null
                            )
                        }
                    }
                    else -> referrerClient.endConnection()
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }


    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. A grant requests and sends the token; a denial is only logged.
     */
    val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                // Permiso aceptado
                Log.d("strikermanager32", "Me acaban de dar permiso de notificaciones, pido y mando el token")
                obtenerTokenNotificaciones("a")
            } else {
                // Permiso denegado
                Log.d("strikermanager32", "NO nos dan permiso de notificaciones, pues nada")
            }
        }

    private fun connectToGooglePlayService() {
        // No retry is made here: a disconnect leaves gplay as it was and starts no new connection.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("strikermanager32", "onBillingSetupFinished")
                    gplay = true
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }
}
