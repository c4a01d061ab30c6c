/*
 * Helpers shared by the Robolectric tests: a WebView shadow that records every evaluated script
 * and every POST, a MainActivity launcher, accessors for the recorded WebView and its "Android"
 * bridge, and a main-looper drain. For the accessors to work, a test class must list
 * RecordingWebView in its @Config shadows.
 */
package com.privera.ibasketmanager3

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView shadow keeps only the last script and drops POSTs: this one records both. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()
    val posts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling through keeps lastEvaluatedJavascript set, which tests also read.
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        // Records the URL and the body as one string joined by a space, and loads nothing.
        posts += url + " " + String(postData)
    }
}

fun launchMain(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

val MainActivity.web: RecordingWebView get() = Shadow.extract(myWebView)
val MainActivity.bridge: WebAppInterface get() = web.getJavascriptInterface("Android") as WebAppInterface

fun idle() = shadowOf(Looper.getMainLooper()).idle()
