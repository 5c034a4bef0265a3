/*
 * Runs Play Billing flows with MockWebServer as the backend and PlayStoreStandIn as the store. A
 * page iap link launches the store flow and completeFlow pays for it. The app then reads the
 * page's token through the poll that waitFor answers, posts the receipt with that token as
 * Authorization, acknowledges or consumes the purchase and runs the payment-status script. The
 * backend address reaches the app only through the custommainapi deep link. Responses must be
 * enqueued in the order the requests are expected.
 */
package com.dalbevo.assemblr

import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.PlayStoreStandIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val server = MockWebServer()
    /**
     * A backend reply whose order_id, ORD-1, is expected back in the status script as the invoice.
     */
    private val invoice = """[{"order_id":"ORD-1","detail":"Invoice exists"}]"""

    @Before
    fun startBackend() {
        server.start()
    }

    /** The store outlives the test's app: what a test leaves in it would be resent at other tests' launches. */
    @After
    fun stopBackendAndEmptyTheStore() {
        server.shutdown()
        PlayStoreStandIn.reset()
    }

    /** Launches with the backend set through the app's own custommainapi deep link. */
    private fun launchWithBackend(): MainActivity {
        // server.url("") ends in a slash; trimming it lets paths such as
        // /api/plans/request/android join without a double slash.
        val address = server.url("").toString().trimEnd('/')
        return launch("creatorstudio://open?action=custommainapi&data=$address").apply { finishPage() }
    }

    /**
     * The wait ends once the last script shows payment status for this token; scripts for another
     * token don't count.
     */
    private fun MainActivity.waitForPaymentStatus(token: String = "tok-1") = waitFor("the payment status message", token) {
        web.lastEvaluatedJavascript.orEmpty().let { it.contains("show-payment-status") && it.contains("token: \"$token\"") }
    }

    @Test
    fun boughtSubscriptionIsSentAcknowledgedAndShown() {
        // The page asks for com.studio.subscription.pro but the store knows com.studio.sub.pro,
        // and the receipt carries the store's id.
        PlayStoreStandIn.registerProduct("com.studio.sub.pro", SUBS, 4_990_000, "USD", "offer-1")
        server.enqueue(MockResponse().setBody(invoice))
        val activity = launchWithBackend()
        activity.openPageLink("creatorstudio://iap?productid=com.studio.subscription.pro&redirect_uri=/plans/done")
        PlayStoreStandIn.completeFlow()
        activity.waitForPaymentStatus()

        val request = server.takeRequest()
        val purchase = PlayStoreStandIn.owned.single()
        assertEquals("/api/plans/request/android", request.path)
        assertEquals("tok-1", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("com.dalbevo.assemblr", body.getString("package_name"))
        assertEquals("com.studio.sub.pro", body.getString("subscription_id"))
        assertEquals(purchase.purchaseToken, body.getString("purchase_token"))
        assertTrue(purchase.isAcknowledged)
        // redirect_uri /plans/done is joined to the main URL after the backend accepts the
        // receipt.
        assertEquals("https://studio.creator.example/plans/done", activity.web.lastLoadedUrl)
        assertTrue(activity.web.lastEvaluatedJavascript.contains("invoice: \"ORD-1\""))
    }

    @Test
    fun markerAndCoinAreConsumed() {
        PlayStoreStandIn.registerProduct("com.studio.marker.10", INAPP, 1_000_000, "USD")
        PlayStoreStandIn.registerProduct("com.studio.coin.100", INAPP, 2_000_000, "USD")
        server.enqueue(MockResponse().setBody(invoice))
        server.enqueue(MockResponse().setBody("""{"ok":"ok"}"""))
        val activity = launchWithBackend()

        activity.openPageLink("creatorstudio://iap?productid=com.studio.marker.10")
        PlayStoreStandIn.completeFlow()
        activity.waitForPaymentStatus()
        assertEquals("/api/plans/request/android/marker", server.takeRequest().path)
        // One-time products are consumed, so nothing stays owned; the coin goes to its own path.
        assertTrue(PlayStoreStandIn.owned.isEmpty())

        activity.openPageLink("creatorstudio://iap?productid=com.studio.coin.100")
        PlayStoreStandIn.completeFlow()
        // The second purchase uses a different token, tok-2, so the first status script can't
        // satisfy this wait.
        activity.waitForPaymentStatus("tok-2")
        assertEquals("/api/plans/coin/android", server.takeRequest().path)
        assertTrue(PlayStoreStandIn.owned.isEmpty())
    }

    @Test
    fun unpaidFlowSendsNothingAndABackendErrorLeavesThePurchase() {
        PlayStoreStandIn.registerProduct("com.studio.sub.pro", SUBS, 4_990_000, "USD", "offer-1")
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"detail":"error"}"""))
        val activity = launchWithBackend()
        activity.openPageLink("creatorstudio://iap?productid=com.studio.sub.pro&redirect_uri=/plans/done")
        assertNotNull(PlayStoreStandIn.launchedFlow)
        assertTrue(PlayStoreStandIn.owned.isEmpty())
        // Launching the flow alone sends nothing: there is no purchase and no request.
        assertEquals(0, server.requestCount)

        PlayStoreStandIn.completeFlow()
        activity.waitFor("the backend's error", "tok-1") {
            ShadowLog.getLogsForTag("IAP").any { it.msg == "Error: Failed to write purchase subscription to the database!" }
        }
        // After a 500 the purchase stays unacknowledged and the page is not redirected.
        assertFalse(PlayStoreStandIn.owned.single().isAcknowledged)
        assertEquals("https://studio.creator.example", activity.web.lastLoadedUrl)
    }

    @Test
    fun pendingPurchasesAreResentAtLaunch() {
        // This first launch only saves the mock server's address, so the plain launch below
        // reaches it.
        launchWithBackend()
        PlayStoreStandIn.registerProduct("com.studio.marker.10", INAPP, 1_000_000, "USD")
        PlayStoreStandIn.registerProduct("com.studio.sub.pro", SUBS, 4_990_000, "USD", "offer-1")
        PlayStoreStandIn.registerProduct("com.studio.sub.old", SUBS, 4_990_000, "USD", "offer-1")
        val marker = PlayStoreStandIn.own("com.studio.marker.10", "com.dalbevo.assemblr")
        val subscription = PlayStoreStandIn.own("com.studio.sub.pro", "com.dalbevo.assemblr")
        // This subscription is already acknowledged and is expected to be skipped; the request
        // count of 2 checks that.
        PlayStoreStandIn.own("com.studio.sub.old", "com.dalbevo.assemblr").isAcknowledged = true
        // One reply each for the marker and for the unacknowledged subscription.
        repeat(2) { server.enqueue(MockResponse().setBody(invoice)) }

        val activity = launch()
        activity.waitFor("the resent receipts", "tok-1") { marker !in PlayStoreStandIn.owned && subscription.isAcknowledged }
        val paths = setOf(server.takeRequest().path, server.takeRequest().path)
        assertEquals(setOf("/api/plans/request/android/marker", "/api/plans/request/android"), paths)
        assertEquals(2, server.requestCount)
    }

    private fun MainActivity.postedPrice(productId: String): JSONObject {
        openPageLink("creatorstudio://requestpriceiap?productid=$productId")
        val script = web.lastEvaluatedJavascript
        val prefix = "window.UNIWEBVIEW.postEvent('requestpriceiap', '"
        assertTrue(script, script.startsWith(prefix))
        // The price arrives as Base64-encoded JSON inside a postEvent call; the prefix and the
        // closing quote and bracket are removed before decoding.
        return JSONObject(String(Base64.getDecoder().decode(script.removePrefix(prefix).removeSuffix("')"))))
    }

    @Test
    fun requestpriceiapPostsThePriceInTheCallersForm() {
        PlayStoreStandIn.registerProduct("com.studio.sub.pro", SUBS, 4_990_000, "USD", "offer-1")
        val price = launch().postedPrice("com.studio.subscription.pro")
        // Prices are registered in micros: 4,990,000 / 1,000,000 gives 4.99.
        assertEquals("4.99", price.getString("price"))
        assertEquals("USD", price.getString("currency"))
        // The price comes back under the page's id, not the store's id.
        assertEquals("com.studio.subscription.pro", price.getString("productid"))
    }

    @Test
    fun purchaseAndPriceShareTheProductIdRules() {
        // the page's id, the store's id and type, the id the price comes back under
        val cases = listOf(
            Triple("com.studio.subscription.pro", "com.studio.sub.pro" to SUBS, "com.studio.subscription.pro"),
            Triple("com.assemblrworld.subscription.medium001month", "com.assemblrworld.subscription.medium001month" to SUBS,
                "com.assemblrworld.subscription.medium001month"),
            Triple("com.other.subscription.premium002month", "com.assemblr.sub.premium002month" to SUBS,
                "com.assemblrworld.subscription.premium002month"),
            Triple("com.studio.marker.10", "com.studio.marker.10" to INAPP, "com.studio.marker.10"),
        )
        // In each case the page id must launch the store product with that id and type, and the
        // price must come back under the third id. For example,
        // com.other.subscription.premium002month buys com.assemblr.sub.premium002month, and its
        // price comes back as com.assemblrworld.subscription.premium002month.
        for ((pageId, store, priceId) in cases) {
            // The store is reset for each case so that one case's registration can't match another
            // case's id.
            PlayStoreStandIn.reset()
            PlayStoreStandIn.registerProduct(store.first, store.second, 1_500_000, "EUR", "offer-1")
            val activity = launch()
            activity.openPageLink("creatorstudio://iap?productid=$pageId")
            // The page id is the failure message, so it names the case that broke.
            assertEquals(pageId, store.first, PlayStoreStandIn.launchedFlow?.second?.productId)
            assertEquals(pageId, priceId, activity.postedPrice(pageId).getString("productid"))
        }
    }
}
