/*
 * Drives MainActivity's screen behaviour through Robolectric. It covers the start page taken from
 * the intent, the DebugLaunch server picker, back navigation, the loading overlay and SERVER
 * capture, HTTP auth, the image chooser, and rotation with system-bar hiding. Each test pokes the
 * WebView client or chrome client directly, then asserts on the RecordingWebView shadow or on
 * activity fields.
 */
package com.privera.ibasketmanager3

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.view.WindowInsets
import android.webkit.HttpAuthHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ScreenTest {
    /**
     * Reads MainActivity.domainStart at each call, so expected URLs follow whatever domain the app
     * holds at that moment.
     */
    private fun page(path: String) = "https://${MainActivity.domainStart}/$path"

    @Test
    fun startsWithTheIntentsPage() {
        val app = RuntimeEnvironment.getApplication()
        // An intent extra "url" sets the start page. An intent without it, such as this one
        // carrying only an unrelated "x" extra, falls back to index_mobile.php.
        assertEquals(page("partido.php"), launchMain(Intent(app, MainActivity::class.java).putExtra("url", "partido.php")).web.lastLoadedUrl)
        assertEquals(page("index_mobile.php"), launchMain(Intent(app, MainActivity::class.java).putExtra("x", "1")).web.lastLoadedUrl)
    }

    @Test
    fun debugLaunchChoosesServerOrFinishes() {
        val running = launchMain()
        val debug = Robolectric.buildActivity(DebugLaunch::class.java, Intent().putExtra("url", "liga.php")).setup().get()
        // DebugLaunch started with a url extra is expected to pass that extra to the MainActivity
        // already running, which the test sees through url_inicial.
        assertEquals("liga.php", running.url_inicial)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(7, dialog.listView.adapter.count)
        // Picking the second of the seven entries must switch domainStart to eu.game.example and
        // finish DebugLaunch. It must also start an intent that a fresh MainActivity turns into
        // that server's index page.
        shadowOf(dialog).clickOnItem(1)
        assertEquals("eu.game.example", MainActivity.domainStart)
        assertTrue(debug.isFinishing)
        assertEquals("https://eu.game.example/index_mobile.php", launchMain(shadowOf(debug).nextStartedActivity).web.lastLoadedUrl)

        val dismissed = Robolectric.buildActivity(DebugLaunch::class.java).setup().get()
        // Cancelling the picker must also finish the activity; idle runs any queued work before
        // the check.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertTrue(dismissed.isFinishing)
    }

    @Test
    fun backWalksHistoryThenFinishes() {
        val activity = launchMain()
        // setCanGoBack drives the shadow's history. With history, back goes back once and the
        // activity stays open; without it, back finishes the activity.
        activity.web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadingOverlayAndServer() {
        val activity = launchMain()
        val client = activity.myWebView.webViewClient
        client.onPageStarted(activity.myWebView, "https://s2.game.example/a.php", null)
        assertEquals(View.VISIBLE, activity.blackOverlay.visibility)
        assertEquals(View.VISIBLE, activity.loadingImage.visibility)
        client.onPageFinished(activity.myWebView, "page.php")
        assertEquals(View.GONE, activity.blackOverlay.visibility)
        assertEquals(View.GONE, activity.loadingImage.visibility)
        // A relative URL leaves SERVER empty. The first absolute URL to finish sets SERVER to its
        // host, and a later host (s3) does not replace s2.
        assertEquals("", activity.SERVER)
        client.onPageFinished(activity.myWebView, "https://s2.game.example/a.php")
        client.onPageFinished(activity.myWebView, "https://s3.game.example/b.php")
        assertEquals("s2.game.example", activity.SERVER)
    }

    @Test
    fun httpAuthIsAnswered() {
        val activity = launchMain()
        var answer = ""
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) {
                answer = "$username:$password"
            }
        }
        activity.myWebView.webViewClient.onReceivedHttpAuthRequest(activity.myWebView, handler, "eu.game.example", "realm")
        assertEquals("HTTP_AUTH_USER:HTTP_AUTH_PASSWORD", answer)
    }

    @Test
    fun fileChooserReturnsPickedImage() {
        val activity = launchMain()
        val chrome = shadowOf(activity.myWebView).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        fun choose() = chrome.onShowFileChooser(activity.myWebView, { answers += it?.toList() }, null)
        // Three choose calls give three answers: one null from the overlapping pair of calls, the
        // image for RESULT_OK, and null for RESULT_CANCELED.
        choose()
        choose()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE))
        val image = Uri.parse("content://media/1")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(image))
        choose()
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(image), null), answers)
    }

    @Test
    fun rotationInPlaceAndBarsHiddenAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val url = activity.web.lastLoadedUrl
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            // also returns the old height after setting the height to the old width, so the two
            // values swap: 360 by 640 becomes 640 by 360.
            screenWidthDp = screenHeightDp.also { screenHeightDp = screenWidthDp }
        })
        // Robolectric recreates the activity unless it handles the change itself. The same
        // instance, an unchanged URL and the "giro" log together show that rotation was handled in
        // place.
        assertSame(activity, controller.get())
        assertEquals(url, activity.web.lastLoadedUrl)
        assertTrue(ShadowLog.getLogsForTag("strikermanager32").any { it.msg == "giro" })

        val bars = activity.window.insetsController!!
        // Infix and binds tighter than !=, so the status-bar bit of requestedVisibleTypes is
        // masked before the comparison with zero.
        fun barsShown() = bars.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0
        bars.show(WindowInsets.Type.systemBars())
        assertTrue(barsShown())
        // Resuming and regaining window focus must each hide the bars that the test has just
        // shown.
        controller.pause().resume()
        assertFalse(barsShown())
        bars.show(WindowInsets.Type.systemBars())
        activity.onWindowFocusChanged(true)
        assertFalse(barsShown())
    }
}
