/*
 * Test helpers that start MainActivity through Robolectric, with an optional VIEW intent carrying
 * a link, and that call the WebView client's callbacks by hand. Tests use finishPage and
 * openPageLink to make the page finish or follow a link. startedActivities empties the
 * started-activity queue, and waitFor runs the main looper while background work completes.
 */
package com.dalbevo.assemblr

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import com.facebook.internal.FacebookInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Plays Android's part for the tests: starts MainActivity as Android does and acts as its WebView.

const val TOKEN_POLL = "document.getElementById('get-token').value"

fun launchController(link: String? = null): ActivityController<MainActivity> {
    // Initialises the Facebook SDK before onCreate builds the Facebook login helper.
    Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    val intent = Intent(Intent.ACTION_MAIN)
    if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
    // setup() runs create, start and resume, so onCreate's page load and deep-link handling are
    // done when this returns.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun launch(link: String? = null): MainActivity = launchController(link).get()

val MainActivity.web get() = shadowOf(webViewManager.webView)

fun MainActivity.finishPage() {
    // Only the first call has an effect; later calls find isFirstPageLoaded already true.
    web.webViewClient.onPageFinished(webViewManager.webView, web.lastLoadedUrl)
}

fun MainActivity.openPageLink(link: String) {
    web.webViewClient.shouldOverrideUrlLoading(webViewManager.webView, link)
    // Idling runs work posted to the main thread, such as coroutines on Dispatchers.Main, before
    // the test asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The sequence stops at the first null and empties the queue, so the next call sees only
 * activities started after this one.
 */
fun MainActivity.startedActivities(): List<Intent> = generateSequence { shadowOf(this).nextStartedActivity }.toList()

/** Runs the main looper until condition holds, answering the page's token polls with token. */
fun MainActivity.waitFor(what: String, token: String? = null, condition: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + 20_000
    var answered: ValueCallback<String>? = null
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // The loop sleeps when the looper is idle so background threads have time to post their
        // results.
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        val callback = web.lastEvaluatedJavascriptCallback
        // Each new callback for the token poll is answered once, JSON-quoted the way the WebView
        // returns a string: the token tok-1 is sent as "tok-1" with its quotes.
        if (token != null && web.lastEvaluatedJavascript == TOKEN_POLL && callback !== answered) {
            answered = callback
            callback.onReceiveValue("\"$token\"")
        }
    }
}

/** A device with ARCore and a browser that serves custom tabs. */
fun installArCoreAndCustomTabs() {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
    val service = ComponentName("org.browser", "org.browser.CustomTabsService")
    packageManager.addServiceIfNotPresent(service)
    packageManager.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))
}
