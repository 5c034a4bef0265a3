package com.dalbevo.assemblr

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.facebook.internal.FacebookInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app the way Android does and prints what it did; asserts nothing. Run by the README's
 * start command: -Dlink=<deep link> launches with that link, -Dpage=<page link> has the page open it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        val launch = Intent(Intent.ACTION_MAIN)
        System.getProperty("link")?.let { launch.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = activity.webViewManager.webView
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
        client.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        System.getProperty("page")?.let { client.shouldOverrideUrlLoading(webView, it) }
        ShadowLooper.idleMainLooper()

        println("WebView last loaded URL: ${shadowOf(webView).lastLoadedUrl}")
        println("WebView last evaluated JavaScript: ${shadowOf(webView).lastEvaluatedJavascript}")
        generateSequence { shadowOf(activity).nextStartedActivity }
            .forEach { println("Started activity: $it ${it.extras ?: ""}") }
    }
}
