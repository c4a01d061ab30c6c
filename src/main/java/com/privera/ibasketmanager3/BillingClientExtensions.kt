/*
 * Connects Google Play Billing to the page shown in myWebView. Product IDs passed to getProducts
 * are queried, the results are kept in productMap, and their prices are pushed to the page as
 * JSON. purchase then starts a purchase from that map, and every purchased item's product ID and
 * token are handed to the page through marco.cargaToken, for both new and recovered purchases.
 * billing() must run first to assign billingClient. Every call into the page goes through
 * runOnUiThread, because billing callbacks may arrive on other threads.
 */
package com.privera.ibasketmanager3

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

private const val BILLING_LOG_TAG = "ibasketmanager3"

/**
 * Returns false instead of throwing while billing() has not yet assigned billingClient, so callers
 * can return quietly.
 */
private fun MainActivity.billingIsReady(): Boolean =
	try {
		billingClient.isReady
	} catch (_: UninitializedPropertyAccessException) {
		false
	}

/**
 * Maps each loaded product ID to the formatted price of its first one-time offer, or to an empty
 * string if it has none, e.g. {"p1":"$0.99"}.
 */
fun MainActivity.actualizarPrecios() {
	val preciosJson = JSONObject()
	productMap.forEach { (productoId, productDetails) ->
		val priceText = productDetails.oneTimePurchaseOfferDetailsList
			?.firstOrNull()
			?.formattedPrice
			.orEmpty()
		preciosJson.put(productoId, priceText)
	}
	val preciosJsonString = preciosJson.toString()
	runOnUiThread {
		// The JSON is passed as a quoted JavaScript string, so the page receives text rather than
		// an object.
		myWebView.evaluateJavascript(
			"marco.actualizarPrecioss(${JSONObject.quote(preciosJsonString)});",
			null
		)
	}
}

fun MainActivity.getProducts(productList: List<String>) {
	// Does nothing if billing is not ready or the list is empty.
	if (!billingIsReady() || productList.isEmpty()) return

	// Each product load also re-delivers owned purchases to the page.
	recoverOutstandingPurchases()

	// distinct keeps the query free of duplicate IDs.
	val products = productList
		.distinct()
		.map { productId ->
			QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(BillingClient.ProductType.INAPP)
				.build()
		}
	val queryParams = QueryProductDetailsParams.newBuilder()
		.setProductList(products)
		.build()

	billingClient.queryProductDetailsAsync(queryParams) { billingResult, queryProductDetailsResult ->
		if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
			// The map is replaced only on an OK response; after a failure the old entries stay.
			productMap.clear()
			queryProductDetailsResult.productDetailsList.forEach { productDetails ->
				productMap[productDetails.productId] = productDetails
			}
			// Unavailable products are left out of the map, so purchase reports them as unknown.
			queryProductDetailsResult.unfetchedProductList.forEach { unfetchedProduct ->
				Log.w(BILLING_LOG_TAG, "Unavailable product: ${unfetchedProduct.productId}")
			}
			actualizarPrecios()
		} else {
			remotelog("Could not load products: ${billingResult.debugMessage}")
		}
	}
}

/**
 * Needs getProducts to have filled productMap first. The outcome arrives through the listener set
 * in billing(), not here.
 */
fun MainActivity.purchase(productId: String) {
	if (!billingIsReady()) {
		remotelog("Billing is not ready")
		return
	}

	val productDetails = productMap[productId]
	if (productDetails == null) {
		remotelog("Unknown product: $productId")
		return
	}

	val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
		.setProductDetails(productDetails)
	val offerToken = productDetails.oneTimePurchaseOfferDetailsList?.firstOrNull()?.offerToken
	// An offer token is set only when the first one-time offer provides a non-blank one.
	if (!offerToken.isNullOrBlank()) {
		productDetailsParamsBuilder.setOfferToken(offerToken)
	}

	val billingFlowParams = BillingFlowParams.newBuilder()
		.setProductDetailsParamsList(listOf(productDetailsParamsBuilder.build()))
		.build()
	val billingResult = billingClient.launchBillingFlow(this, billingFlowParams)
	// Only a failure to open the purchase flow is reported here.
	if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
		remotelog("Could not start purchase: ${billingResult.debugMessage}")
	}
}

/**
 * Consuming the token lets the product be bought again. Blank tokens are ignored.
 */
fun MainActivity.consumeProd(purchaseToken: String) {
	if (!billingIsReady() || purchaseToken.isBlank()) return
	val consumeParams = ConsumeParams.newBuilder()
		.setPurchaseToken(purchaseToken)
		.build()
	billingClient.consumeAsync(consumeParams) { billingResult, _ ->
		if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
			Log.d(BILLING_LOG_TAG, "Purchase consumed after server validation")
		} else {
			remotelog("Could not consume purchase: ${billingResult.debugMessage}")
		}
	}
}

private fun MainActivity.recoverOutstandingPurchases() {
	if (!billingIsReady()) return
	val queryParams = QueryPurchasesParams.newBuilder()
		.setProductType(BillingClient.ProductType.INAPP)
		.build()
	// Every owned in-app purchase goes through processPurchase, just like a new one.
	billingClient.queryPurchasesAsync(queryParams) { billingResult, purchases ->
		if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
			purchases.forEach { processPurchase(it) }
		} else {
			remotelog("Could not recover purchases: ${billingResult.debugMessage}")
		}
	}
}

/**
 * Only PURCHASED items reach the page, and only with their first product ID. Pending purchases are
 * logged and wait for a later update.
 */
private fun MainActivity.processPurchase(purchase: Purchase) {
	when (purchase.purchaseState) {
		Purchase.PurchaseState.PENDING -> Log.d(BILLING_LOG_TAG, "Purchase is pending")
		Purchase.PurchaseState.PURCHASED -> {
			// A purchase with no product ID is skipped.
			val productId = purchase.products.firstOrNull() ?: return
			val purchaseToken = purchase.purchaseToken
			runOnUiThread {
				myWebView.evaluateJavascript(
					"marco.cargaToken(${JSONObject.quote(productId)},${JSONObject.quote(purchaseToken)},'android');",
					null
				)
			}
		}

		else -> Log.w(BILLING_LOG_TAG, "Purchase is in an unspecified state")
	}
}

fun MainActivity.remotelog(message: String) {
	// After URL encoding the text holds no quotes or backslashes, so it fits inside the
	// single-quoted literal. The page receives it still encoded.
	val encodedMessage = URLEncoder.encode(message, StandardCharsets.UTF_8.toString())
	runOnUiThread {
		myWebView.evaluateJavascript(
			"if (typeof remotelog === 'function') remotelog('$encodedMessage');",
			null
		)
	}
}

/**
 * Creates the client and stores it in billingClient, which the other functions here read.
 */
fun MainActivity.billing() {
	val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
		.enableOneTimeProducts()
		.build()
	val billingClient = BillingClient.newBuilder(this)
		.setListener { billingResult, purchases ->
			when (billingResult.responseCode) {
				BillingClient.BillingResponseCode.OK ->
					purchases.orEmpty().forEach { processPurchase(it) }
				BillingClient.BillingResponseCode.USER_CANCELED ->
					Log.d(BILLING_LOG_TAG, "Purchase cancelled")
				BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
					recoverOutstandingPurchases()
				else ->
					remotelog("Purchase update failed: ${billingResult.debugMessage}")
			}
		}
		.enablePendingPurchases(pendingPurchasesParams)
		.enableAutoServiceReconnection()
		.build()
	this.billingClient = billingClient
}
