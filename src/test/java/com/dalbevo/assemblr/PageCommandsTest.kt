/*
 * Passes page links to the WebView client through openPageLink and checks what each command does:
 * which script ran, which URL the WebView loaded, and which activity started, a custom tab or
 * Unity. startedActivities().single() checks that exactly one start happened and also empties the
 * queue for the next step.
 */
package com.dalbevo.assemblr

import android.content.Intent
import android.net.ConnectivityManager
import androidx.browser.customtabs.CustomTabsIntent
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PageCommandsTest {
    private fun assertCustomTab(url: String, intent: Intent) {
        assertEquals(url, intent.dataString)
        // CustomTabsIntent's built intent carries EXTRA_SESSION, which tells a custom tab apart
        // from a plain browser intent.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    private fun assertUnity(action: String, intent: Intent): JSONObject {
        assertEquals(UnityPlayerActivity::class.java.name, intent.component?.className)
        assertEquals(action, intent.getStringExtra("action"))
        return JSONObject(intent.getStringExtra("message")!!)
    }

    @Test
    fun scanSendsTheStoredUuidToUnity() {
        val activity = launch()
        activity.openPageLink("creatorstudio://scan")
        assertEquals("localStorage.getItem('UUID')", activity.web.lastEvaluatedJavascript)
        // The test answers the localStorage read as the WebView would, with a JSON-quoted string,
        // and Unity gets uuid-1 without the quotes.
        activity.web.lastEvaluatedJavascriptCallback.onReceiveValue("\"uuid-1\"")
        val message = assertUnity("scan", activity.startedActivities().single())
        assertEquals("""{"action":"scan","uuid":"uuid-1"}""", message.toString())
    }

    @Test
    fun viewOpensTheViewerOrUnity() {
        installArCoreAndCustomTabs()
        val activity = launch()
        activity.openPageLink("creatorstudio://view?projectId=P1&openwithweb=true&uid=u7")
        // openwithweb keeps the viewer in the WebView, and the uid u7 appears twice, as uid and as
        // distinctId.
        assertEquals("https://viewer.creator.example/Viewer/P1?sourceDomain=back&app=studio&uid=u7&distinctId=u7", activity.web.lastLoadedUrl)

        activity.openPageLink("creatorstudio://view?projectId=P1&openwithweb=true&mode=AR")
        assertCustomTab("https://viewer.creator.example/Viewer/P1?sourceDomain=assemblrappviewer://close&app=studio&playAR=true&safebrowsingmode=true",
            activity.startedActivities().single())

        activity.openPageLink("creatorstudio://view?projectId=P2&customfont=Sans")
        // Without openwithweb, the page logs an event first and then Unity starts; the font Sans
        // is sent as Sans_SDF.
        assertTrue(activity.web.lastEvaluatedJavascript.startsWith("window._logEvent('view_creation', {"))
        assertTrue(activity.web.lastEvaluatedJavascript.contains("\"action\":\"P2\""))
        val message = assertUnity("view", activity.startedActivities().single())
        assertEquals("P2", message.getString("projectId"))
        assertEquals("Sans_SDF", message.getString("customfont"))
    }

    @Test
    fun arviewUsesACustomTabOnlyWithArCoreAndCustomTabs() {
        val plain = launch()
        plain.openPageLink("creatorstudio://arview?projectId=P1")
        // Without ARCore and custom tabs, the preview loads in the WebView with
        // sourceDomain=close.
        assertEquals("https://viewer.creator.example/Preview/P1?playAR=true&sourceDomain=close", plain.web.lastLoadedUrl)

        installArCoreAndCustomTabs()
        val arDevice = launch()
        arDevice.openPageLink("creatorstudio://arview?projectId=P1")
        assertCustomTab("https://viewer.creator.example/Preview/P1?safebrowsingmode=true&playAR=true&sourceDomain=assemblrappviewer://close&app=studio",
            arDevice.startedActivities().single())
    }

    @Test
    fun openurlChoosesWebViewCustomTabOrBrowser() {
        val activity = launch()
        activity.openPageLink("creatorstudio://openurl?url=https://studio.creator.example/Marker/9")
        // A link on the app's own host stays in the WebView, with sourceDomain=back added.
        assertEquals("https://studio.creator.example/Marker/9?sourceDomain=back", activity.web.lastLoadedUrl)

        activity.openPageLink("creatorstudio://openurl?url=https://other.example/Marker/9")
        // On another host a Marker path still gets sourceDomain=back, while other paths open
        // unchanged.
        assertCustomTab("https://other.example/Marker/9?sourceDomain=back", activity.startedActivities().single())

        activity.openPageLink("creatorstudio://openurl?url=https://other.example/help")
        assertCustomTab("https://other.example/help", activity.startedActivities().single())

        // appexternallink=true sends the address to an outside browser and is removed from the
        // address.
        activity.openPageLink("creatorstudio://openurl?url=https://other.example/help?appexternallink=true")
        val browser = activity.startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://other.example/help", browser.dataString)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun checkconnectionReloadsMainUrlOrTheOfflinePage() {
        val activity = launch()
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // The network info is kept so the connection can be restored for the second half of the
        // test.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        activity.openPageLink("creatorstudio://checkconnection")
        assertEquals("file:///android_asset/offline.html", activity.web.lastLoadedUrl)

        connectivity.setActiveNetworkInfo(network)
        activity.openPageLink("creatorstudio://checkconnection")
        assertEquals("https://studio.creator.example", activity.web.lastLoadedUrl)
    }

    @Test
    fun clearcacheClearsAndUnknownHostsAreOnlyLogged() {
        val activity = launch()
        activity.openPageLink("creatorstudio://clearcache")
        assertTrue(activity.web.wasClearCacheCalled() && activity.web.wasClearHistoryCalled())

        activity.openPageLink("creatorstudio://nosuchcommand")
        // An unknown command is only logged under WebView: no page loads and no activity starts.
        assertTrue(ShadowLog.getLogsForTag("WebView").any { it.msg == "Unhandled action: nosuchcommand" })
        assertEquals("https://studio.creator.example", activity.web.lastLoadedUrl)
        assertTrue(activity.startedActivities().isEmpty())
    }

    @Test
    fun httpLinksStayInTheWebView() {
        val activity = launch()
        // Returning false lets the WebView load http and https links itself.
        assertEquals(false, activity.web.webViewClient.shouldOverrideUrlLoading(activity.webViewManager.webView, "https://studio.creator.example/x"))
    }
}
