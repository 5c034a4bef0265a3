package com.dalbevo.assemblr

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import com.unity3d.player.UnityPlayerActivity

/**
 * Owns the WebView that shows the web studio, the app's saved settings and the ways out of the
 * WebView (custom tabs, the Unity viewer). Links the page opens with a scheme other than http or
 * https are page commands and go to CustomSchemeHandler.
 */
class WebViewManager(private val activity: MainActivity, val webView: WebView) {
    val defaultUrl = "https://studio.creator.example"
    var mainUrl = defaultUrl
    var mainViewerUrl = "https://viewer.creator.example/"
    var isSupportARCore = false
    var isSupportCustomTab = false

    /** Read by DeeplinkHandler's wait loop, on whichever thread that runs. */
    @Volatile
    var isFirstPageLoaded = false

    private val prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)

    init {
        webView.webViewClient = object : WebViewClient() {
            // The WebResourceRequest form hands its URL on to this one.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val scheme = Uri.parse(url).scheme
                if (scheme == "http" || scheme == "https") return false
                activity.customSchemeHandler.handle(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!isFirstPageLoaded) {
                    isFirstPageLoaded = true
                    activity.onFirstPageLoaded()
                }
            }
        }
    }

    fun saveToPrefs(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getFromPrefs(key: String): String? {
        return prefs.getString(key, null)
    }

    fun deleteFromPrefs(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun loadUrl(url: String) {
        Log.d("WebView", "loadUrl $url")
        webView.loadUrl(url)
    }

    fun openCustomTab(url: String) {
        CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun loadUnityProject(message: String, action: String?) {
        Log.d("Unity", "loadUnityProject $action $message")
        val intent = Intent(activity, UnityPlayerActivity::class.java)
            .putExtra("message", message)
            .putExtra("action", action)
        activity.startActivity(intent)
    }
}
