/*
 * Tests the store bridge calls prods, buy and consume against the billing stub, reading the
 * scripts the page receives. Before each test, setUp refills the stub's static catalogue with gold
 * and gems, empties the owned purchases, makes purchases unpaid and launches a fresh activity.
 * This is needed because the stub never resets that companion state itself.
 */
package com.privera.ibasketmanager3

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StoreTest {
    private lateinit var activity: MainActivity
    private val scripts get() = activity.web.scripts

    @Before
    fun setUp() {
        BillingClient.catalogue.clear()
        BillingClient.catalogue.putAll(mapOf("gold" to "$1.99", "gems" to "$0.99"))
        BillingClient.owned.clear()
        BillingClient.approvePurchases = false
        activity = launchMain()
    }

    private fun cargaToken(token: String) = "marco.cargaToken(\"gold\",\"$token\",'android');"

    @Test
    fun pricesForKnownProductsAfterOwnedPurchases() {
        BillingClient.owned["t1"] = Purchase(listOf("gold"), "t1", Purchase.PurchaseState.PURCHASED)
        // Owned purchases are reported first, as cargaToken calls. The prices for gold and gems
        // follow, each listed once; the duplicate gold and the unknown nope are left out.
        activity.bridge.prods("{\"names\":[\"gold\",\"gems\",\"gold\",\"nope\"]}")
        assertEquals(
            listOf(cargaToken("t1"), "marco.actualizarPrecioss(\"{\\\"gold\\\":\\\"$1.99\\\",\\\"gems\\\":\\\"$0.99\\\"}\");"),
            scripts)

        scripts.clear()
        // Malformed JSON and a closed billing connection must both leave the page untouched.
        activity.bridge.prods("{\"names\":")
        activity.billingClient.endConnection()
        activity.bridge.prods("{\"names\":[\"gold\"]}")
        assertEquals(listOf<String>(), scripts)
    }

    @Test
    fun buyingSendsTokenOnlyWhenPaidAndAgainWhileOwned() {
        activity.bridge.prods("{\"names\":[\"gold\"]}")
        scripts.clear()
        activity.bridge.buy("{\"name\":\"gold\",\"udest\":1}")
        // The stub answers unpaid purchases with USER_CANCELED, which sends nothing to the page.
        assertEquals(listOf<String>(), scripts)

        BillingClient.approvePurchases = true
        activity.bridge.buy("{\"name\":\"gold\",\"udest\":1}")
        val token = BillingClient.owned.keys.single()
        // Trace: the paid buy and the repeat while owned each send the same token, and a blank
        // name sends nothing. nope and a closed connection each log a form-encoded message to
        // remotelog.
        activity.bridge.buy("{\"name\":\"gold\",\"udest\":1}")
        activity.bridge.buy("{\"name\":\" \",\"udest\":1}")
        activity.bridge.buy("{\"name\":\"nope\",\"udest\":1}")
        activity.billingClient.endConnection()
        activity.bridge.buy("{\"name\":\"gold\",\"udest\":1}")
        assertEquals(listOf(cargaToken(token), cargaToken(token),
            "if (typeof remotelog === 'function') remotelog('Unknown+product%3A+nope');",
            "if (typeof remotelog === 'function') remotelog('Billing+is+not+ready');"), scripts)
    }

    @Test
    fun consumingFreesTheProduct() {
        BillingClient.approvePurchases = true
        activity.bridge.prods("{\"names\":[\"gold\"]}")
        activity.bridge.buy("{\"name\":\"gold\",\"udest\":1}")
        val first = BillingClient.owned.keys.single()
        // A blank token changes nothing. Consuming the real token empties owned, so gold can be
        // bought again under a new token.
        activity.bridge.consume(" ")
        activity.bridge.consume(first)
        assertTrue(BillingClient.owned.isEmpty())
        scripts.clear()
        activity.bridge.buy("{\"name\":\"gold\",\"udest\":1}")
        assertEquals(listOf(cargaToken(BillingClient.owned.keys.single())), scripts)

        scripts.clear()
        // A second consume of a used token gets ITEM_NOT_OWNED from the stub, and the app logs it.
        activity.bridge.consume(first)
        assertTrue(scripts.single().startsWith("if (typeof remotelog === 'function') remotelog('Could+not+consume"))
    }

    @Test
    fun destroyEndsBillingAndInstance() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val client = controller.get().billingClient
        // Destroying the activity must end the billing connection and clear the instance that
        // MainActivity.getInstance returns.
        controller.destroy()
        assertFalse(client.isReady)
        assertNull(MainActivity.getInstance())
    }
}
