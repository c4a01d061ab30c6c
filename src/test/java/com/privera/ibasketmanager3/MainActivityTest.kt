/*
 * Checks that a plain launch of MainActivity does three things: it loads index_mobile.php on the
 * current MainActivity.domainStart, registers a WebAppInterface as the "Android" JavaScript
 * bridge, and leaves the billing client ready.
 */
package com.privera.ibasketmanager3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    @Test
    fun launchLoadsIndexWithBridgeAndBilling() {
        val activity = launchMain()
        assertEquals("https://${MainActivity.domainStart}/index_mobile.php", activity.web.lastLoadedUrl)
        assertTrue(activity.web.getJavascriptInterface("Android") is WebAppInterface)
        assertTrue(activity.billingClient.isReady)
    }
}
