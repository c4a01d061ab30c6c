/*
 * Tests the JavaScript bridge's calls to outside services against the stub libraries. It covers
 * Google sign-in posting the id token, in-app review, sending the push token after the permission
 * request, the install referrer, opening external links, and the push messaging service. setUp
 * gives each test a fresh activity, and the tests read results from the RecordingWebView's scripts
 * and posts.
 */
package com.privera.ibasketmanager3

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.android.installreferrer.api.InstallReferrerClient
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ServicesTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = launchMain()
    }

    /**
     * The exact script the app is expected to evaluate to hand a push token to the page.
     */
    private fun sentToken(token: String) = "subirNotifToken(\"$token\", 'and');"

    @Test
    fun signInPostsTheIdTokenThenSignsInSilently() {
        val shadow = shadowOf(activity)
        activity.bridge.signIn("")
        val picker = shadow.nextStartedActivityForResult.intent
        // A cancelled picker must post nothing. So must an OK result that lacks the "email" extra
        // the sign-in stub needs.
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null)
        activity.bridge.signIn("")
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals(listOf<String>(), activity.web.posts)

        activity.bridge.signIn("")
        // The id token holds +, / and =, so the expected body shows form encoding: id%2B%2F%3D.
        val account = Intent().putExtra("email", "a@b.example").putExtra("idToken", "id+/=")
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, account)
        // The first post went to domainStart. Once a page on s2 has finished, SERVER holds
        // s2.game.example and the next login posts there.
        activity.myWebView.webViewClient.onPageFinished(activity.myWebView, "https://s2.game.example/x.php")
        // The stub remembered the account, so this sign-in must start no picker. idle lets the
        // Task listeners on the main thread deliver the silent result.
        activity.bridge.signIn("")
        idle()
        assertNull(shadow.nextStartedActivityForResult)
        assertEquals(listOf(
            "https://${MainActivity.domainStart}/android/login.php t2=id%2B%2F%3D",
            "https://s2.game.example/android/login.php t2=id%2B%2F%3D"), activity.web.posts)
    }

    @Test
    fun reviewLaunchesTheFlow() {
        activity.bridge.review("")
        idle()
        assertTrue(ShadowLog.getLogsForTag("strikermanager32").any { it.msg == "appreview complete" })
    }

    @Test
    fun notificationTokenAfterPermissionAndHash() {
        // Android takes one permission request at a time per activity: the denial goes to a second one.
        val denied = launchMain()
        // One activity denies the permission and the other grants it. Each must ask for
        // POST_NOTIFICATIONS alone, and only the granted one sends its token.
        for ((page, grant) in listOf(denied to PackageManager.PERMISSION_DENIED, activity to PackageManager.PERMISSION_GRANTED)) {
            page.bridge.notifica("")
            val request = shadowOf(page).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grant))
            idle()
        }
        assertEquals(listOf<String>(), denied.web.scripts)
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, TokenManager.getToken(activity))
        assertEquals(listOf(sentToken(token)), activity.web.scripts)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.web.scripts.clear()
        // With the permission held, a hash equal to md5 of the current token sends nothing, while
        // a different hash or an empty one resends the token. That gives two scripts from three
        // calls.
        activity.bridge.notifica(md5(token))
        activity.bridge.notifica("0123")
        activity.bridge.notifica("")
        idle()
        assertEquals(listOf(sentToken(token), sentToken(token)), activity.web.scripts)
    }

    @Test
    fun installReferrerIsQuoted() {
        InstallReferrerClient.storeReferrer = "utm_source=a\"b"
        activity.bridge.getInstalledRef("")
        // The quote inside the referrer must come out escaped as \" inside the JavaScript string.
        assertEquals("setInstalledRef(\"utm_source=a\\\"b\");", activity.web.lastEvaluatedJavascript)
    }

    @Test
    fun openNavStartsBrowsableViewOnlyWithScheme() {
        activity.bridge.openNav("page.php")
        activity.bridge.openNav("https://example.org/a")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/a", started.dataString)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        // A bare page name starts nothing, so the only started activity is the absolute URL's
        // ACTION_VIEW intent.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pushMessageLoadsItsUrlAndNewTokenIsSent() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("title" to "hola")))
        // A message without "url" loads index_mobile.php, and one with "url" loads that page on
        // domainStart. A new token is stored and then sent with a "javascript: " prefix.
        assertEquals("https://${MainActivity.domainStart}/index_mobile.php", activity.web.lastLoadedUrl)
        service.onMessageReceived(RemoteMessage(mapOf("url" to "mensajes.php")))
        assertEquals("https://${MainActivity.domainStart}/mensajes.php", activity.web.lastLoadedUrl)

        service.onNewToken("tok1")
        assertEquals("tok1", TokenManager.getToken(activity))
        assertEquals("javascript: " + sentToken("tok1"), activity.web.lastEvaluatedJavascript)
    }
}
