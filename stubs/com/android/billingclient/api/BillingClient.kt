// Stand-in for Google Play Billing, which the Play Store answers on a phone and which is not here.
// Only the members that the app calls. The catalogue is empty until a caller adds products, as the
// Play Console would; a purchase answers unpaid (USER_CANCELED) unless a test sets approvePurchases.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object ProductType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        fun build() = BillingClient(listener!!)
    }

    companion object {
        /** Product id to formatted price: what the store sells. */
        val catalogue = LinkedHashMap<String, String>()
        /** Purchase token to purchase: bought and not yet consumed. */
        val owned = LinkedHashMap<String, Purchase>()
        /** Set by a test's own call alone: whether the buyer pays. */
        var approvePurchases = false

        fun newBuilder(context: Context) = Builder()
    }

    var isReady = false
        private set

    /**
     * The stub connects at once and answers OK on the caller's thread, and it never calls
     * onBillingServiceDisconnected. The Play library instead binds to the Play Store service and
     * reports setup later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val (known, unknown) = params.productList.map { it.productId }.partition { it in catalogue }
        val found = known.map { ProductDetails(it, listOf(ProductDetails.OneTimePurchaseOfferDetails(catalogue.getValue(it), "offer-$it"))) }
        val unfetched = unknown.map { UnfetchedProduct(it) }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found, unfetched))
    }

    /**
     * The stub answers through the listener before returning and always returns OK, even when
     * isReady is false. The Play library returns an error code such as SERVICE_DISCONNECTED when
     * not connected and reports the outcome later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList.first().productDetails.productId
        when {
            owned.values.any { productId in it.products } ->
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
            !approvePurchases -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else -> {
                val purchase = Purchase(listOf(productId), UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED)
                owned[purchase.purchaseToken] = purchase
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * The stub returns every owned purchase whatever product type is asked for, while the Play
     * library returns only purchases of that type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned.values.toList())
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = if (owned.remove(params.purchaseToken) != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(BillingResult(code), params.purchaseToken)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(val productId: String, val oneTimePurchaseOfferDetailsList: List<OneTimePurchaseOfferDetails>?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val offerToken: String)
}

class UnfetchedProduct(val productId: String)

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>, val unfetchedProductList: List<UnfetchedProduct>)

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }
    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }
        companion object {
            fun newBuilder() = Builder()
        }
    }
    class Builder {
        private var list = listOf<Product>()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder {
            private var details: ProductDetails? = null
            private var token: String? = null
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            fun setOfferToken(token: String) = apply { this.token = token }
            fun build() = ProductDetailsParams(details!!, token)
        }
        companion object {
            fun newBuilder() = Builder()
        }
    }
    class Builder {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }
    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }
    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams(val productType: String) {
    class Builder {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }
    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
