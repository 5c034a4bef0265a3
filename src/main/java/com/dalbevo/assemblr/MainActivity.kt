/*
 * Hosts the web studio in one WebView and connects it to native features. onCreate builds the
 * WebView, gives it to WebViewManager, creates the scheme and deep-link handlers and the billing
 * and sign-in helpers, and restores saved settings. It then loads either the main URL or the
 * bundled offline page. A deep link from the launch intent or from onNewIntent waits in
 * pendingDeeplink until WebViewManager reports the first finished page through onFirstPageLoaded.
 * The other public methods are what the handlers call back into: scripts, paths under mainUrl,
 * sign-in, purchases and Unity.
 */
package com.dalbevo.assemblr

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The app's start: a WebView around the web studio, joined to the page commands, the deep links,
 * Play Billing and the Google and Facebook sign-ins.
 */
class MainActivity : AppCompatActivity() {
    /**
     * These are public because WebViewManager's client reads customSchemeHandler on every non-http
     * link, and the tests use webViewManager directly.
     */
    lateinit var webViewManager: WebViewManager
    lateinit var customSchemeHandler: CustomSchemeHandler
    private lateinit var deeplinkHandler: DeeplinkHandler
    private lateinit var billingHelper: BillingHelper
    private lateinit var googleSigninHelper: GoogleSigninHelper
    private lateinit var facebookLoginHelper: FacebookLoginHelper

    /** A deep link that arrived before the first page had finished loading. */
    private var pendingDeeplink: Intent? = null

    /**
     * The backend base address; onCreate replaces it with a saved custommainapi value, so a
     * setting saved in one launch applies from the next launch on.
     */
    var djangoAPIAddress = "https://api.creator.example"

    /** WebView debugging is turned on in debuggable builds only. */
    val isDebuggable get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        setContentView(webView)

        webViewManager = WebViewManager(this, webView)
        // This is created before any page loads, because WebViewManager's client reads this
        // lateinit field for the first non-http link.
        customSchemeHandler = CustomSchemeHandler(this, webViewManager)
        deeplinkHandler = DeeplinkHandler(this, webViewManager)

        billingHelper = BillingHelper(this, this)
        billingHelper.startConnection()
        billingHelper.checkPendingPurchases()

        // The launcher is registered inside onCreate, before the activity starts, as the result
        // API requires. The callback reads googleSigninHelper only when a result arrives, and by
        // then the next lines have set it.
        val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            googleSigninHelper.handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(result.data))
        }
        googleSigninHelper = GoogleSigninHelper(this, launcher)
        googleSigninHelper.initGoogleSignIn()
        facebookLoginHelper = FacebookLoginHelper(this)

        webViewManager.getFromPrefs("custommainapi")?.let { djangoAPIAddress = it }
        webViewManager.getFromPrefs("custommainviewerurl")?.let { webViewManager.mainViewerUrl = it }
        // Debugging turns on only when the saved value parses as true and the build is debuggable;
        // with no saved value the call is skipped.
        webViewManager.getFromPrefs("activatedebuglog")?.let { WebView.setWebContentsDebuggingEnabled(it.toBoolean() && isDebuggable) }

        webViewManager.isSupportARCore = ARCoreSupportChecker().isArCoreSupported(this)
        // The value is stored as "1" or "0"; a device without the ARCore package saves "0".
        webViewManager.saveToPrefs("isSupportARCore", if (webViewManager.isSupportARCore) "1" else "0")
        webViewManager.isSupportCustomTab = DeviceUtility.getCustomTabsPackage(this) != null

        if (webViewManager.isNetworkAvailable(this)) {
            webViewManager.loadUrl(webViewManager.mainUrl)
        } else {
            webViewManager.loadUrl("file:///android_asset/offline.html")
        }
        // At launch the first page has normally not finished yet, so a link in the starting intent
        // goes into pendingDeeplink.
        handleDeeplink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeeplink(intent)
    }

    // DeeplinkHandler waits for the first page, so it runs only once that page has finished.
    private fun handleDeeplink(intent: Intent) {
        if (webViewManager.isFirstPageLoaded) {
            deeplinkHandler.handle(intent)
        } else {
            // Only one link is kept: a second intent that arrives before the first page finishes
            // replaces the first.
            pendingDeeplink = intent
        }
    }

    fun onFirstPageLoaded() {
        pendingDeeplink?.let { deeplinkHandler.handle(it) }
        pendingDeeplink = null
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Facebook helper gets its login result through this legacy callback, not through the
        // registered launcher.
        facebookLoginHelper.onActivityResult(requestCode, resultCode, data)
    }

    fun addUrlFromMainUrl(url: String) {
        webViewManager.loadUrl(webViewManager.mainUrl + url)
    }

    fun evaluateJavascript(script: String, callback: ValueCallback<String>? = null) {
        // The call is posted with runOnUiThread, so any thread may use it; the callback, if given,
        // gets the raw JSON-encoded result.
        runOnUiThread { webViewManager.webView.evaluateJavascript(script, callback) }
    }

    fun evaluateJavascriptNoReturn(script: String) {
        evaluateJavascript(script, null)
    }

    /** The script's value with its JSON quotes taken off, or null for JavaScript's null. */
    suspend fun evaluateJsOnMainThread(script: String): String? = withContext(Dispatchers.Main) {
        // Suspends until the WebView's callback resumes it. A page string arrives JSON-quoted,
        // like "abc" with its quotes, and comes back as abc; a number 5 becomes "5"; a null
        // callback value is read as "null" and returns null.
        suspendCoroutine { continuation ->
            webViewManager.webView.evaluateJavascript(script) { value ->
                val result = JSONTokener(value ?: "null").nextValue()
                continuation.resume(if (result == JSONObject.NULL) null else result.toString())
            }
        }
    }

    fun signinWithGoogle() {
        googleSigninHelper.googleSignin()
    }

    fun signinWithFacebook() {
        // The Facebook token is passed to the site's login path under mainUrl, and the WebView
        // finishes the sign-in there.
        facebookLoginHelper.login(
            onSuccess = { token -> addUrlFromMainUrl("/Auth/Login/?token=$token&provider=facebook") },
            onError = { error -> Log.d("Facebook", "login error: $error") },
            onCancel = { Log.d("Facebook", "login cancelled") }
        )
    }

    fun logout() {
        // Both providers are signed out, whichever one was used.
        googleSigninHelper.signOut()
        LoginManager.getInstance().logOut()
    }

    fun purchaseIAP(activity: Activity, productId: String, redirectUri: String) {
        billingHelper.purchase(activity, productId, redirectUri)
    }

    fun fetchProductDetails(productId: String, onResult: (String, String, String) -> Unit) {
        billingHelper.fetchProductDetails(productId, onResult)
    }

    fun loadUnityProject(message: String, action: String?) {
        webViewManager.loadUnityProject(message, action)
    }
}
