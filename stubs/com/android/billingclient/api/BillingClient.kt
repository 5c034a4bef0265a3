// Stand-in for Play Billing (com.android.billingclient:billing), whose Play Store billing service is
// on no machine here: the members that BillingHelper calls, over a small store held in memory
// (PlayStoreStandIn). Products exist only when a test registers them, and a launched flow buys
// nothing until a test's own call completes it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

/** A price, as a subscription's pricing phase and as a one-time product's offer. */
class Price(val priceAmountMicros: Long, val priceCurrencyCode: String)

class ProductDetails(val productId: String, val productType: String, price: Price, offerToken: String?) {
    class PricingPhases(val pricingPhaseList: List<Price>)
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        if (productType == BillingClient.ProductType.SUBS) {
            listOf(SubscriptionOfferDetails(offerToken ?: "", PricingPhases(listOf(price))))
        } else null
    val oneTimePurchaseOfferDetails: Price? = if (productType == BillingClient.ProductType.INAPP) price else null
}

class Purchase(val orderId: String?, val purchaseToken: String, val products: List<String>, val packageName: String) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    /**
     * Every purchase here is PURCHASED. PENDING is never produced, although the real library
     * reports pending purchases.
     */
    val purchaseState = PurchaseState.PURCHASED

    @Volatile
    var isAcknowledged = false
        internal set
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails!!, offerToken)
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

/** Names a purchase by its token: AcknowledgePurchaseParams and ConsumeParams. */
open class TokenParams(val purchaseToken: String) {
    class Builder<T>(private val make: (String) -> T) {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = make(purchaseToken)
    }
}

class AcknowledgePurchaseParams(purchaseToken: String) : TokenParams(purchaseToken) {
    companion object {
        fun newBuilder() = Builder(::AcknowledgePurchaseParams)
    }
}

class ConsumeParams(purchaseToken: String) : TokenParams(purchaseToken) {
    companion object {
        fun newBuilder() = Builder(::ConsumeParams)
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(val packageName: String, val listener: PurchasesUpdatedListener) {
    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val ITEM_NOT_OWNED = 8
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(context.packageName, listener!!)
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }

    fun startConnection(listener: BillingClientStateListener) {
        // This answers OK at once, on the calling thread. The real client binds to the Play Store
        // service and reports setup later, and can also call onBillingServiceDisconnected, which
        // this stub never does.
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = params.productList.mapNotNull { product ->
            PlayStoreStandIn.products[product.productId]?.takeIf { it.productType == product.productType }
        }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found)
    }

    /** Shows the store's purchase screen: the flow waits there, unpaid, for PlayStoreStandIn.completeFlow. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen is shown, and only the first product in the params is kept. A later
        // launch replaces an earlier one that was never completed, and nothing reaches the
        // listener until PlayStoreStandIn.completeFlow runs. The real client shows the Play
        // purchase UI.
        PlayStoreStandIn.launchedFlow = this to params.productDetailsParamsList.first().productDetails
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = PlayStoreStandIn.owned.filter { purchase ->
            PlayStoreStandIn.products[purchase.products.first()]?.productType == params.productType
        }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = PlayStoreStandIn.owned.find { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(ownedResult(purchase != null))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = PlayStoreStandIn.owned.removeIf { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(ownedResult(consumed), params.purchaseToken)
    }

    private fun ownedResult(owned: Boolean) =
        if (owned) BillingResult(BillingResponseCode.OK)
        else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned")
}

/** The store: what it sells and what the user owns. Tests play the user and the store through it. */
object PlayStoreStandIn {
    internal val products = ConcurrentHashMap<String, ProductDetails>()
    internal val owned = CopyOnWriteArrayList<Purchase>()
    internal var launchedFlow: Pair<BillingClient, ProductDetails>? = null
    private var orders = 0

    fun registerProduct(productId: String, productType: String, priceAmountMicros: Long, currency: String, offerToken: String? = null) {
        products[productId] = ProductDetails(productId, productType, Price(priceAmountMicros, currency), offerToken)
    }

    /** The user owns productId, bought earlier; the purchase is returned. */
    fun own(productId: String, packageName: String): Purchase {
        orders++
        return Purchase("GPA.0000-$orders", "token-$orders", listOf(productId), packageName).also { owned.add(it) }
    }

    /** The user pays for the flow launched last: the purchase goes to the app's listener. */
    fun completeFlow() {
        val (client, productDetails) = launchedFlow ?: error("no billing flow was launched")
        launchedFlow = null
        val purchase = own(productDetails.productId, client.packageName)
        client.listener.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), listOf(purchase))
    }

    fun reset() {
        products.clear()
        owned.clear()
        launchedFlow = null
    }
}
