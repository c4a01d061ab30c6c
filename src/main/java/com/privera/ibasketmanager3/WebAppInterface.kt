/*
 * Exposes methods that page JavaScript calls on the object registered as "Android", and hands each
 * request to MainActivity. Bridge calls arrive off the UI thread, which is why every method wraps
 * its MainActivity call in runOnUiThread. JSON arguments are parsed with Gson into Cprod or Cbuy.
 * Input that fails to parse is logged and dropped, and so is a missing URL scheme or a blank
 * product name.
 */
package com.privera.ibasketmanager3

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import com.google.gson.Gson

//interfaz para comunicación JavaScript --> Kotlin para WebView.

class WebAppInterface(private val context: Context) {

    /**
     * The cast fails when called unless the context given to the constructor is a MainActivity.
     */
    private val activity: MainActivity
        get() = context as MainActivity

    @JavascriptInterface
    fun openNav(url: String) {
        val parsedUri = try {
            Uri.parse(url)
        } catch (_: Throwable) {
            null
        }
        // A URL without a scheme, such as "maps/place", is rejected before any intent is built.
        if (parsedUri == null || parsedUri.scheme.isNullOrBlank()) {
            Log.w(TAG, "Ignoring invalid navigation URL")
            return
        }

        activity.runOnUiThread {
            try {
                val mapIntent = Intent(Intent.ACTION_VIEW, parsedUri)
                // With the BROWSABLE category and both component and selector cleared, only apps
                // that accept browsable VIEW links can handle the URI.
                mapIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                mapIntent.component = null
                mapIntent.selector = null
                activity.startActivity(mapIntent)
            } catch (e: Throwable) {
                Log.e(TAG, "No application can open the navigation URL", e)
            }
        }
    }

    @JavascriptInterface
    fun prods(json: String) {
        val productRequest = try {
            Gson().fromJson(json, Cprod::class.java)
        } catch (_: Throwable) {
            null
        }
        if (productRequest == null) {
            Log.w(TAG, "Ignoring malformed product request")
            return
        }
        activity.runOnUiThread {
            activity.getProducts(productRequest.names)
        }
    }

    @JavascriptInterface
    fun buy(json: String) {
        val purchaseRequest = try {
            Gson().fromJson(json, Cbuy::class.java)
        } catch (_: Throwable) {
            null
        }
        // The request is refused for a blank product name as well as for JSON that did not parse.
        if (purchaseRequest == null || purchaseRequest.name.isBlank()) {
            Log.w(TAG, "Ignoring malformed purchase request")
            return
        }

        activity.runOnUiThread {
            activity.purchase(purchaseRequest.name)
        }
    }

    @JavascriptInterface
    fun signIn(unused: String) {
        activity.runOnUiThread {
            activity.signIn()
        }

    }
    @JavascriptInterface
    fun consume(purchaseToken: String) {
        activity.runOnUiThread {
            activity.consumeProd(purchaseToken)
        }
    }
    @JavascriptInterface
    fun review(unused: String) {
        activity.runOnUiThread {
            activity.appReview()
        }
    }
    @JavascriptInterface
    fun notifica(previousTokenHash: String) {
        activity.runOnUiThread {
            activity.askNotificationPermission(previousTokenHash)
        }
    }

    @JavascriptInterface
    fun getInstalledRef(unused: String) {
        activity.runOnUiThread {
            activity.obtenRefer()
        }
    }



    private companion object {
        const val TAG = "ibasketmanager3"
    }
    }
