/*
 * Runs in-app purchases and subscriptions through the Play Billing client for a web page hosted in
 * MainActivity, then reports each purchase to the backend. Product ids from the page are rewritten
 * before Play is queried (".subscription." becomes ".sub.", and 002month plans map to fixed ids),
 * and subscription ids are mapped back when prices are returned. Purchases arrive through
 * onPurchasesUpdated or checkPendingPurchases and are routed by id substring to one of three
 * receipt checks. Each check gets a token from the page, posts the receipt, and only when the
 * reply contains "invoice exists" acknowledges or consumes the purchase and posts a payment-status
 * message to the page. redirectUrl is the one piece of shared state: purchase sets it, and a
 * successful receipt uses it once and clears it.
 */
package com.dalbevo.assemblr

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * activity supplies script evaluation, the backend address and the redirect target; context is
 * only used to build the client. The class registers itself as the purchase listener in init, so
 * every billing flow result arrives in onPurchasesUpdated.
 */
class BillingHelper(private val activity: MainActivity, context: Context) : PurchasesUpdatedListener {
    /**
     * Assigned once in init and reused for every query, launch, acknowledge and consume; queries
     * only work after startConnection has connected it.
     */
    private var billingClient: BillingClient
    /**
     * Receipt checks run here on the IO dispatcher. SupervisorJob keeps one failing coroutine from
     * cancelling the other receipt checks in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set in purchase just before a billing flow launches and read by the onSuccess lambdas in
     * handlePurchase; both "" and the text "null" count as no redirect. There is only one field,
     * so a second purchase launched before the first finishes overwrites the first URL.
     */
    private var redirectUrl: String = ""

    // ==========================================
    // Konfigurasi Filtering ProductID Khusus
    // ==========================================
    private val excludeTrimProductID = setOf(
        "com.assemblr.subscription.basic002month",
        "com.assemblrworld.subscription.basic001month",
        "com.assemblrworld.subscription.basic01month",
        "com.assemblrworld.subscription.medium001month",
        "com.assemblrworld.subscription.premium001month",
    )

    /**
     * Ids in excludeTrimProductID keep ".subscription." in the forward rewrite, and
     * fetchProductDetails skips the reverse rewrite for them, so these ids reach Play and return
     * to the caller unchanged.
     */
    private fun isExcludeTrimProductID(productId: String): Boolean {
        return excludeTrimProductID.contains(productId)
    }

    /**
     * The builder registers this object as the listener, and enablePendingPurchases lets PENDING
     * purchases reach handlePurchase instead of being refused.
     */
    init {
        // Inisialisasi BillingClient
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Both callbacks are empty, so neither the setup result nor a disconnection is reported or
     * acted on here.
     */
    fun startConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
            }
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Rewrites the id, queries Play for its details, and launches the billing flow from the query
     * callback; the result comes back later through onPurchasesUpdated. redirectUrlData is stored
     * only when the flow actually launches.
     */
    fun purchase(activity: Activity, productId: String, redirectUrlData: String) {
        // Example: "a.subscription.b" becomes "a.sub.b" unless it is in the exclude set, in which
        // case it is sent unchanged.
        var fixedProductId = productId

        // 1. Trimming Logic
        if (!isExcludeTrimProductID(productId)) {
            // Trim: ganti ".subscription." menjadi ".sub."
            fixedProductId = productId.replace(".subscription.", ".sub.")
        }

        // 2. Paket 002month selalu memakai product ID tetap
        if (productId.contains(".basic002month")) {
            fixedProductId = "com.assemblr.sub.basic002month"
        } else if (productId.contains(".medium002month")) {
            fixedProductId = "com.assemblr.sub.medium002month"
        } else if (productId.contains(".premium002month")) {
            fixedProductId = "com.assemblr.sub.premium002month"
        }

        // The type is taken from the original id, not the rewritten one, so an excluded id that
        // still contains ".subscription." is queried as SUBS.
        val productType = if (productId.contains(".sub.") || productId.contains(".subscription.")) {
            BillingClient.ProductType.SUBS
        } else {
            BillingClient.ProductType.INAPP
        }

        // Logs the id and type actually sent to Play, which can differ from what the page passed
        // in.
        Log.d("IAP", "purchase $fixedProductId == $productType")

        // The try only covers building the params and enqueuing the query. The callbacks run
        // later, outside this try block.
        try {
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        listOf(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(fixedProductId)
                                .setProductType(productType)
                                .build()))
                    .build()
            // Subscriptions need an offer token in the flow params, so the two branches differ
            // only in that step.
            if (productType == BillingClient.ProductType.SUBS) {
                billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    // check billingResult
                    // process returned productDetailsList
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {

                        // Only one product was requested, so the first entry is the one that
                        // matters.
                        val productDetails = productDetailsList[0]

                        // Get the offerToken for subscriptions
                        val offerToken =
                            productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken

                        val productDetailsParamsList = listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(
                                    offerToken.toString()
                                ) // Offer token is required for subscriptions
                                .build()
                        )

                        // redirectUrl is updated only on this success path, so a failed query
                        // leaves the previous value in place.
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()

                        //set redirect url
                        redirectUrl = redirectUrlData

                        // Launch the billing flow
                        billingClient.launchBillingFlow(activity, billingFlowParams)
                    } else {
                        // A failed query or an unknown id ends here: the user sees no flow and
                        // redirectUrl is not changed.
                        Log.d("IAP", "Purchase Error: $billingResult.responseCode")
                    }
                }
            }
            else {
                // One-time products take no offer token; the rest matches the subscription branch.
                billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    // check billingResult
                    // process returned productDetailsList
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {

                        val productDetails = productDetailsList[0]

                        val productDetailsParamsList = listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                        )

                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()

                        //set redirect url
                        redirectUrl = redirectUrlData

                        // Launch the billing flow
                        billingClient.launchBillingFlow(activity, billingFlowParams)
                    } else {
                        Log.d("IAP", "Purchase Error: $billingResult.responseCode")
                    }
                }
            }
        } catch (e: Exception) {
            // Only errors thrown while building or enqueuing the query are caught here.
            Log.e("IAP", "Exception: ${e.localizedMessage}")
        }
    }

    /**
     * Calls onResult only on success, with the id the page should see, the currency code and the
     * price as text. On any failure it only logs and never calls onResult, so callers must not
     * wait on it.
     */
    fun fetchProductDetails(productId: String, onResult: (String, String, String) -> Unit) {
        // As in purchase, the type comes from the id the caller passed in, before any rewriting.
        val productType = if (productId.contains(".sub.") || productId.contains(".subscription.")) {
            BillingClient.ProductType.SUBS
        } else {
            BillingClient.ProductType.INAPP
        }

        // Same forward mapping as purchase, but the 002month checks test the trimmed id; the
        // suffix survives trimming, so both methods pick the same fixed id.
        var fixedProductId = productId
        if (!isExcludeTrimProductID(fixedProductId)) {
            fixedProductId = fixedProductId.replace(".subscription.", ".sub.")
        }
        if (fixedProductId.contains(".basic002month")) {
            fixedProductId = "com.assemblr.sub.basic002month"
        } else if (fixedProductId.contains(".medium002month")) {
            fixedProductId = "com.assemblr.sub.medium002month"
        } else if (fixedProductId.contains(".premium002month")) {
            fixedProductId = "com.assemblr.sub.premium002month"
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(fixedProductId)
                        .setProductType(productType)
                        .build()
                )
            )
            .build()

        // The callback may run on a background thread, so onResult should not assume it is on the
        // main thread.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                val productDetails = productDetailsList[0]
                // The branch is chosen from the id Play returns, which is the rewritten form.
                if (!productDetails.productId.contains(".subscription.") && !productDetails.productId.contains(".sub.")) {
                    // Penanganan untuk produk in-app
                    val oneTimePurchaseOfferDetails = productDetails.oneTimePurchaseOfferDetails
                    if (oneTimePurchaseOfferDetails != null) {
                        val currencyCode = oneTimePurchaseOfferDetails.priceCurrencyCode
                        // Play reports prices in micros, so 4990000 becomes 4.99 and is passed on
                        // as "4.99".
                        val price = oneTimePurchaseOfferDetails.priceAmountMicros / 1_000_000.0
                        onResult(productDetails.productId, currencyCode, price.toString())
                    } else {
                        Log.e("Billing", "No offer details found for one-time purchase product.")
                    }
                } else {
                    // Penanganan untuk langganan
                    val subscriptionOfferDetails = productDetails.subscriptionOfferDetails?.firstOrNull()
                    // Reports the first pricing phase of the first offer, which may not be the
                    // recurring price when an offer has more than one phase.
                    val pricingInfo = subscriptionOfferDetails?.pricingPhases?.pricingPhaseList?.firstOrNull()
                    if (pricingInfo != null) {
                        val currencyCode = pricingInfo.priceCurrencyCode
                        val price = pricingInfo.priceAmountMicros / 1_000_000.0
                        // Maps the Play id back to the form the page uses, so the caller can match
                        // the result to its request.
                        var productId2 = productDetails.productId

                        // Exclusion is checked on the caller's original id. Example: a caller
                        // passed "a.subscription.b", Play returned "a.sub.b", and the caller gets
                        // "a.subscription.b" back.
                        if (!isExcludeTrimProductID(productId)) {
                            productId2 = productId2.replace(".sub.", ".subscription.")
                        }

                        // The 002month ids are restored to fixed ".subscription." forms, whatever
                        // prefix the caller used.
                        if (productId2.contains(".basic002month")) {
                            productId2 = "com.assemblrworld.subscription.basic002month"
                        } else if (productId2.contains(".medium002month")) {
                            productId2 = "com.assemblrworld.subscription.medium002month"
                        } else if (productId2.contains(".premium002month")) {
                            productId2 = "com.assemblrworld.subscription.premium002month"
                        }

                        onResult(productId2, currencyCode, price.toString())
                    } else {
                        Log.e("Billing", "No pricing phase found for subscription product.")
                    }
                }
            } else {
                Log.e("Billing", "Failed to fetch product details: ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * On OK, every purchase in the batch is handled. User cancellations and errors, including OK
     * with a null list, are only logged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else {
            Log.d("IAP", "Purchase Error: $billingResult.responseCode")
        }
    }

    /**
     * Only PURCHASED purchases that are not yet acknowledged are sent to the backend.
     * products.toString() is the text of the whole product list, so a match in any product counts.
     * The checks run in order: subscription ids win over ".marker", which wins over ".coin". Other
     * products are only logged.
     */
    private fun handlePurchase(purchase: Purchase) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                if (!purchase.isAcknowledged) {
                    if (purchase.products.toString().contains(".subscription.")
                        || purchase.products.toString().contains(".sub.")
                                                                ) {
                        //masukan ke db
                        Log.d("IAP", "write ke db subscription")
                        // Each purchase gets its own coroutine, so several receipts can be checked
                        // at the same time.
                        scope.launch(Dispatchers.IO) {
                            // Called from the IO coroutine once the backend reports the invoice;
                            // it does nothing unless a redirect is pending.
                            val onSuccess: () -> Unit = {
                                if (redirectUrl != "" && redirectUrl != "null") {
                                    // Pindah ke main thread untuk update UI
                                    val mainHandler = Handler(Looper.getMainLooper())
                                    // Navigation runs on the main looper, and redirectUrl is
                                    // cleared in the same task so the redirect happens at most
                                    // once.
                                    mainHandler.post {
                                        activity.addUrlFromMainUrl(redirectUrl)

                                        //setelah di klik hilangkan
                                        redirectUrl = ""
                                    }
                                }
                            }
                            // Failures are only logged; the purchase stays unacknowledged, so
                            // checkSubscriptionPurchases can send it again later.
                            val onError: (String) -> Unit = { errorMsg ->
                                Log.d("IAP", "Error: $errorMsg")
                            }
                            // The callbacks are passed only on this path; the retry paths in
                            // checkPendingPurchases send none, so they never redirect.
                            checkSubscriptionReceipt(purchase, onSuccess, onError)
                        }
                    } else if (purchase.products.toString().contains(".marker")) {
                        //masukan ke db
                        scope.launch(Dispatchers.IO) {
                            // Same redirect handling as the subscription branch.
                            val onSuccess: () -> Unit = {
                                if (redirectUrl != "" && redirectUrl != "null") {
                                    // Pindah ke main thread untuk update UI
                                    val mainHandler = Handler(Looper.getMainLooper())
                                    mainHandler.post {
                                        activity.addUrlFromMainUrl(redirectUrl)

                                        //setelah di klik hilangkan
                                        redirectUrl = ""
                                    }
                                }
                            }
                            val onError: (String) -> Unit = { errorMsg ->
                                Log.d("IAP", "Error: $errorMsg")
                            }
                            // On success, marker purchases are consumed rather than acknowledged.
                            checkCustomMarkerReceipt(purchase, onSuccess, onError)
                        }
                    } else if (purchase.products.toString().contains(".coin")) {
                        //masukan ke db
                        scope.launch(Dispatchers.IO) {
                            // Same redirect handling as the subscription branch.
                            val onSuccess: () -> Unit = {
                                if (redirectUrl != "" && redirectUrl != "null") {
                                    // Pindah ke main thread untuk update UI
                                    val mainHandler = Handler(Looper.getMainLooper())
                                    mainHandler.post {
                                        activity.addUrlFromMainUrl(redirectUrl)

                                        //setelah di klik hilangkan
                                        redirectUrl = ""
                                    }
                                }
                            }
                            val onError: (String) -> Unit = { errorMsg ->
                                Log.d("IAP", "Error: $errorMsg")
                            }
                            // Coin purchases are consumed on success, like markers.
                            checkCoinReceipt(purchase, onSuccess, onError)
                        }
                    } else {
                        //masukan ke db
                        Log.d("IAP", "write ke db else ${purchase.orderId ?: "null"}")
                    }
                }
                // Logged for every PURCHASED purchase, including ones that were already
                // acknowledged and skipped above.
                Log.d("IAP", "Purchase Success: ${purchase.orderId} == ${purchase.orderId}")
            }
            // Pending purchases are only logged; nothing is sent to the backend.
            Purchase.PurchaseState.PENDING -> {
                Log.d("IAP", "Purchase pending: ${purchase.orderId} == ${purchase.orderId}")
            }
            else -> {
                Log.d("IAP", "Unhandled purchase state: ${purchase.purchaseState}")
            }
        }
    }

    /**
     * Used only for subscriptions, after the backend has confirmed the invoice. Until this
     * succeeds, isAcknowledged stays false and checkSubscriptionPurchases keeps resending the
     * receipt.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient.acknowledgePurchase(acknowledgeParams) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d("IAP", "Purchase acknowledged successfully")
            } else {
                Log.d("IAP", "Failed to acknowledge purchase: ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Used for marker and coin purchases after backend confirmation. Consuming lets the same
     * product be bought again, and it also removes the purchase from the INAPP query results.
     */
    private fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient.consumeAsync(consumeParams) { billingResult, outToken ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d("IAP", "Purchase consumed successfully")
            } else {
                Log.d("IAP", "Failed to consume purchase: ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Starts two independent async queries, so their callbacks can arrive in either order.
     */
    fun checkPendingPurchases() {
        checkUnconsumedPurchases()
        checkSubscriptionPurchases()
    }

    /**
     * Resends every INAPP purchase Play still returns, meaning ones that are not yet consumed,
     * with no check of state or acknowledgment. Only ".marker" and ".coin" ids are handled; others
     * are ignored.
     */
    private fun checkUnconsumedPurchases() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchasesList ->
            Log.d("Billing", "checkUnconsumedPurchases called: ${billingResult.responseCode}, ${purchasesList.size} items")
            // An empty list and a failed query both lead to the same log message.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchasesList.isNotEmpty()) {
                for (purchase in purchasesList) {
                    Log.d(
                        "Billing",
                        "Unconsumed purchase found: ${purchase.products}, acknowledged=${purchase.isAcknowledged} + ${purchase.purchaseToken} + ${purchase.packageName}"
                    )
                    if (purchase.products.toString().contains(".marker")) {
                        //masukan ke db
                        scope.launch(Dispatchers.IO) {
                            // Sent without callbacks, so a successful retry consumes the purchase
                            // and notifies the page but never redirects.
                            checkCustomMarkerReceipt(purchase)
                        }
                    } else if (purchase.products.toString().contains(".coin")) {
                        //masukan ke db
                        scope.launch(Dispatchers.IO) {
                            checkCoinReceipt(purchase)
                        }
                    }
                }
            } else {
                Log.d("Billing", "No unconsumed purchases found")
            }
        }
    }

    /**
     * Subscription purchases stay listed while active, so the isAcknowledged check is what stops a
     * receipt from being sent again once the backend has confirmed it.
     */
    private fun checkSubscriptionPurchases() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchasesList ->
            Log.d("Billing", "checkSubscriptionPurchases called: ${billingResult.responseCode}, ${purchasesList.size} items")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchasesList.isNotEmpty()) {
                for (purchase in purchasesList) {
                    Log.d(
                        "Billing",
                        "Unconsumed purchase found: ${purchase.products}, acknowledged=${purchase.isAcknowledged} + ${purchase.purchaseToken} + ${purchase.packageName}"
                    )
                    // Unlike handlePurchase, this does not check purchaseState, so an
                    // unacknowledged pending subscription is also sent.
                    if ((purchase.products.toString().contains(".subscription.")
                        || purchase.products.toString().contains(".sub."))
                        && !purchase.isAcknowledged
                        ) {
                        //masukan ke db
                        Log.d("IAP", "write ke db subscription")
                        scope.launch(Dispatchers.IO) {
                            checkSubscriptionReceipt(purchase)
                        }
                    } else {
                        Log.d("IAP", "purchase.isAcknowledged = ${purchase.isAcknowledged}")
                    }
                }
            } else {
                Log.d("Billing", "No unconsumed purchases found")
            }
        }
    }

    // Kirim receipt subscription ke backend, lalu acknowledge jika invoice tercatat
    private suspend fun checkSubscriptionReceipt(
        purchase: Purchase,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Every receipt check follows the same steps: wait, ask the page for a token, post the
        // receipt, then settle the purchase and notify the page only if the reply contains
        // "invoice exists".
        Log.d("IAP", "transaction id = ${purchase.orderId}")
        // Waits one second before asking the page for a token.
        delay(1000)

        // Clicks the page's get-token element; waitForToken then polls that element's value.
        activity.evaluateJavascript("document.getElementById('get-token').click()")
        // After a timeout the token is "" and the request is still sent with it.
        val token = waitForToken()

        val url = activity.djangoAPIAddress + "/api/plans/request/android"
        // Sends the fixed package name, the first product id ("" if the list is empty) and the
        // purchase token.
        val body = PurchaseSubscriptionBody(
            "com.dalbevo.assemblr",
            purchase.products.firstOrNull() ?: "",
            purchase.purchaseToken
        )

        Log.d("IAP", "CheckCustomSubscriptionReceipt ${Gson().toJson(body)}")

        // A lenient Gson and a new Retrofit client are built on every call.
        val gson = com.google.gson.GsonBuilder()
            .setLenient() .create()
        val apiService = Retrofit.Builder()
            .baseUrl(activity.djangoAPIAddress + "/")
            .addConverterFactory(GsonConverterFactory.create(gson)).build().create(ApiService::class.java)

        try {
            //process backend
            val responsePost = apiService.sendPurchaseSubscriptionData(url, body, "$token")
            // Both a success body and an error body count as confirmed when they contain "invoice
            // exists", in any letter case. A success reply without that text calls neither
            // callback.
            if (responsePost.isSuccessful) {
                val jsonResponse = responsePost.body()?.string() ?: ""
                if (jsonResponse.lowercase().contains("invoice exists")) {
                    Log.d("IAP", "Success input subscription data22")

                    // Acknowledged only after backend confirmation, so an unconfirmed subscription
                    // is resent on the next checkPendingPurchases.
                    acknowledgePurchase(purchase)

                    // onSuccess runs before the status message, so any redirect is queued about
                    // three seconds ahead of it.
                    onSuccess?.invoke()

                    //kirim javascript flag
                    val returnURL = "window.postMessage({id: \"show-payment-status\",\n" + "invoice: \"${getOrderIdFromJson(jsonResponse)}\",\n" + "token: \"$token\"\n}, '*')"
                    // Waits three seconds, then posts the show-payment-status message. Its invoice
                    // comes from getOrderIdFromJson, and a null result is written as the text
                    // null.
                    delay(3000)

                    activity.evaluateJavascriptNoReturn(returnURL)

                }
            } else {
                // An error reply can still confirm the invoice; only a reply without "invoice
                // exists" counts as a failure.
                val errorBody = responsePost.errorBody()?.string() ?: ""
                if (errorBody.lowercase().contains("invoice exists")) {
                    Log.d("IAP", "Success input subscription data")

                    acknowledgePurchase(purchase)

                    onSuccess?.invoke()

                    //kirim javascript flag
                    val returnURL = "window.postMessage({id: \"show-payment-status\",\n" + "invoice: \"${getOrderIdFromJson(errorBody)}\",\n" + "token: \"$token\"\n}, '*')"
                    delay(3000)

                    activity.evaluateJavascriptNoReturn(returnURL)
                } else {
                    Log.d("IAP", "input subscription data error")

                    // Reached only for error replies that lack the confirmation text.
                    onError?.invoke("Failed to write purchase subscription to the database!")
                }
            }
        } catch (e: Exception) {
            Log.e("IAP", "Exception: ${e.localizedMessage}")
            // Network or parsing failures report a failure in the same way as a rejected reply.
            onError?.invoke("Failed to write purchase subscription to the database!33")
        }
    }

    /**
     * Same steps as checkSubscriptionReceipt, but posts to the marker endpoint and consumes the
     * purchase instead of acknowledging it.
     */
    private suspend fun checkCustomMarkerReceipt(
        purchase: Purchase,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {

        // Waits one second before asking the page for a token.
        delay(1000)

        activity.evaluateJavascript("document.getElementById('get-token').click()")
        val token = waitForToken()

        // The endpoint is the only difference in the request from the subscription check.
        val url = activity.djangoAPIAddress + "/api/plans/request/android/marker"
        // Uses the same three-field body as the subscription check.
        val body = PurchaseMarkerBody(
            "com.dalbevo.assemblr",
            purchase.products.firstOrNull() ?: "",
            purchase.purchaseToken
        )

        val gson = com.google.gson.GsonBuilder().setLenient().create()
        val apiService = Retrofit.Builder().baseUrl(activity.djangoAPIAddress + "/")
            .addConverterFactory(GsonConverterFactory.create(gson)).build().create(ApiService::class.java)

        try {
            //process backend
            val responsePost = apiService.sendPurchaseMarkerData(url, body, "$token")
            // As with subscriptions, a success reply without "invoice exists" calls neither
            // callback.
            if (responsePost.isSuccessful) {
                val jsonResponse = responsePost.body()?.string() ?: ""
                if (jsonResponse.lowercase().contains("invoice exists")) {
                    // Consuming only after confirmation keeps an unconfirmed marker in the INAPP
                    // query results, so checkUnconsumedPurchases can resend it.
                    consumePurchase(purchase)

                    onSuccess?.invoke()

                    //kirim javascript flag
                    val returnURL = "window.postMessage({id: \"show-payment-status\",\n" + "invoice: \"${getOrderIdFromJson(jsonResponse)}\",\n" + "token: \"$token\"\n}, '*')"
                    delay(3000)

                    activity.evaluateJavascriptNoReturn(returnURL)

                }
            } else {
                val errorBody = responsePost.errorBody()?.string() ?: ""
                if (errorBody.lowercase().contains("invoice exists")) {
                    consumePurchase(purchase)

                    onSuccess?.invoke()

                    //kirim javascript flag
                    val returnURL = "window.postMessage({id: \"show-payment-status\",\n" + "invoice: \"${getOrderIdFromJson(errorBody)}\",\n" + "token: \"$token\"\n}, '*')"
                    delay(3000)

                    activity.evaluateJavascriptNoReturn(returnURL)

                } else {
                    // Only error replies without the confirmation text reach onError.
                    onError?.invoke("Failed to write purchase marker to the database!")
                }
            }
        } catch (e: Exception) {
            Log.e("IAP", "Exception: ${e.localizedMessage}")
            onError?.invoke("Failed to write purchase marker to the database!33")
        }
    }

    /**
     * Same steps as checkCustomMarkerReceipt, but posts to the coin endpoint, and a success reply
     * also counts as confirmed when it contains "ok":"ok".
     */
    private suspend fun checkCoinReceipt(
        purchase: Purchase,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Waits one second before asking the page for a token.
        delay(1000)

        activity.evaluateJavascript("document.getElementById('get-token').click()")
        val token = waitForToken()

        // Coins use their own endpoint but the marker body type.
        val url = activity.djangoAPIAddress + "/api/plans/coin/android"
        val body = PurchaseMarkerBody(
            "com.dalbevo.assemblr",
            purchase.products.firstOrNull() ?: "",
            purchase.purchaseToken
        )

        val gson = com.google.gson.GsonBuilder().setLenient().create()
        val apiService = Retrofit.Builder().baseUrl(activity.djangoAPIAddress + "/")
            .addConverterFactory(GsonConverterFactory.create(gson)).build().create(ApiService::class.java)

        try {
            //process backend
            val responsePost = apiService.sendPurchaseCoinData(url, body, "$token")
            if (responsePost.isSuccessful) {
                // The whole body is lowercased before matching, so the invoice passed to the page
                // is also read from the lowercased text.
                val jsonResponse = responsePost.body()?.string()?.lowercase()
                // Example: a success body of {"ok":"OK"} becomes {"ok":"ok"} and matches the
                // second test; getOrderIdFromJson then gets an object, not an array, and returns
                // null.
                if (jsonResponse?.contains("invoice exists") == true || jsonResponse?.contains(
                        "\"ok\":\"ok\""
                    ) == true
                ) {
                    Log.d("IAP", "Success input coin data")

                    // Consumed only after confirmation, as with markers.
                    consumePurchase(purchase)

                    onSuccess?.invoke()

                    //kirim javascript flag
                    val returnURL = "window.postMessage({id: \"show-payment-status\",\n" + "invoice: \"${getOrderIdFromJson(jsonResponse)}\",\n" + "token: \"$token\"\n}, '*')"

                    delay(3000)

                    activity.evaluateJavascriptNoReturn(returnURL)
                }
            } else {
                // The error-body path accepts only "invoice exists", not the "ok" form.
                val errorBody = responsePost.errorBody()?.string() ?: ""
                if (errorBody.lowercase().contains("invoice exists")) {
                    Log.d("IAP", "Success input coin data")

                    consumePurchase(purchase)

                    onSuccess?.invoke()

                    //kirim javascript flag
                    val returnURL = "window.postMessage({id: \"show-payment-status\",\n" + "invoice: \"${getOrderIdFromJson(errorBody)}\",\n" + "token: \"$token\"\n}, '*')"

                    delay(3000)

                    activity.evaluateJavascriptNoReturn(returnURL)
                } else {

                    Log.d("IAP", "input coin data error22")
                    onError?.invoke("Failed to write purchase marker to the database!")
                }
            }
        } catch (e: Exception) {
            Log.e("IAP", "Exception: ${e.localizedMessage}")
            onError?.invoke("Failed to write purchase marker to the database!33")
        }
    }

    // Fungsi untuk parsing JSON dan mendapatkan invoice (orderId)
    private fun getOrderIdFromJson(jsonString: String): String? {
        return try {
            // Expects a top-level JSON array whose first element has an order_id string. Example:
            // [{"order_id":"A1"}] gives "A1"; an object, an empty array or a missing key throws.
            val jsonArray = JSONArray(jsonString)
            val firstObject = jsonArray.getJSONObject(0)
            firstObject.getString("order_id")
        } catch (e: Exception) {
            e.printStackTrace()
            // Any parse failure becomes null, so the status message is still posted with a null
            // invoice.
            null // Jika terjadi kesalahan, return null
        }
    }

    /**
     * Polls every 200 ms until the value is not blank, for at most 25 reads over 5000 ms (elapsed
     * 0 through 4800). A blank value counts as not ready, and a timeout returns "" rather than
     * failing.
     */
    private suspend fun waitForToken(timeoutMillis: Long = 5000): String {
        val interval = 200L
        var elapsed = 0L
        while (elapsed < timeoutMillis) {
            val token = activity.evaluateJsOnMainThread("document.getElementById('get-token').value")
            if (!token.isNullOrBlank()) return token
            delay(interval)
            elapsed += interval
        }
        return ""
    }

}
