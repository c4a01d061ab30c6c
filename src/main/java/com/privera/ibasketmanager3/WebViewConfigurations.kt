/*
 * Sets up the app's WebView: it turns on JavaScript, adds the file chooser and the "Android"
 * bridge, sets a cookie and loads the start page built from MainActivity.domainStart.
 * configurarWebView has to run before javascript or loadURL, because those use myWebView. The file
 * chooser works in two steps. The WebChromeClient stores the page's callback in filecallback and
 * launches the picker, then the launcher registered in registrarFileChooser answers that callback
 * and clears it.
 */
package com.privera.ibasketmanager3

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

// Cargo pagina web en WebView

fun MainActivity.configurarWebView() {
        myWebView = findViewById(R.id.webview)
        myWebView.settings.javaScriptEnabled = true
        // registerForActivityResult must be called before the activity reaches STARTED, so this
        // setup has to run early in the lifecycle.
        configurarFileChooser()
        myWebView.addJavascriptInterface(WebAppInterface(this), "Android")
        // The cookie is set before the first load, and flush persists it.
        CookieManager.getInstance().setCookie(".ibasketmanager.com", "androidAPP=1")
        CookieManager.getInstance().flush()
        myWebView.webViewClient = CustomWebViewClient(this)
        if(MainActivity.getInstance()?.url_inicial == ""){
            Log.d("strikermanager32", "load urlhttps://${MainActivity.domainStart}/index_mobile.php")
            myWebView.loadUrl("https://${MainActivity.domainStart}/index_mobile.php")
        }else {
            Log.d("strikermanager32", "load urlhttps://${MainActivity.domainStart}/" + MainActivity.getInstance()?.url_inicial)
            myWebView.loadUrl("https://${MainActivity.domainStart}/" + MainActivity.getInstance()?.url_inicial)
        }

}
//ejecuta script de javascript
fun MainActivity.javascript(cad: String){
        runOnUiThread {
            // The callback receives the script's result serialized as JSON and logs it.
            myWebView.evaluateJavascript("javascript: " + cad) { result ->
                if (result != null) {
                    Log.d("strikermanager32", "Resultado: $result")
                } else {
                    Log.e("strikermanager32",
                        "Error al ejecutar el script JavaScript o resultado nulo")
                }
            }
        }
}

//carga dirección requerida
fun MainActivity.loadURL(url: String){
        Log.d("strikermanager32", "load urlhttps://${MainActivity.domainStart}/$url")
        myWebView.loadUrl("https://${MainActivity.domainStart}/$url")
}

//cargar archivo seleccionado desde Android

fun MainActivity.configurarFileChooser() {
        Log.d("strikermanager32", "configurarFileChooser")
        registrarFileChooser()
        myWebView.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                        Log.d("strikermanager32", "callback onShowFileChooser")
                        // Asks for a single openable image.
                        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                        contentSelectionIntent.type = "image/*"
                        // A callback still pending from an earlier request is answered with null
                        // so it is not left waiting.
                        if (filecallback != null) {
                                filecallback?.onReceiveValue(null)
                        }
                        filecallback = filePathCallback
                        fileChooserLauncher.launch(contentSelectionIntent)
                        // Returning true tells WebView that this client handles the request and
                        // will answer filePathCallback.
                        return true
                }
        }
}

fun MainActivity.registrarFileChooser() {
        Log.d("strikermanager32", "registrarFileChooser")
        fileChooserLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()) {result: ActivityResult ->
                Log.d("strikermanager32", "callback registerForActivityResult")
                Log.d("strikermanager32", result.resultCode.toString())
                // Every outcome answers the callback: the picked image as a one-element array, or
                // null when nothing was picked or the user cancelled.
                if (result.resultCode == Activity.RESULT_OK) {
                        Log.d("strikermanager32", "registerForActivityResult OK")
                        val imagenSeleccionada: Uri? = result.data?.data
                        if (imagenSeleccionada != null) {
                                val uriArray = arrayOf(imagenSeleccionada)
                                filecallback?.onReceiveValue(uriArray)
                        } else {
                                filecallback?.onReceiveValue(null)
                        }
                }  else {
                        Log.d("strikermanager32", "registerForActivityResult RESULT_CANCELED")
                        filecallback?.onReceiveValue(null)
                }
                // Clearing it stops a later result from answering a callback that was already
                // used.
                filecallback = null
        }
}
