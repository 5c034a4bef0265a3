/*
 * Checks deep links end to end through MainActivity. Each test launches with a link and fires the
 * first onPageFinished to release the pending link. It then checks the WebView's last loaded URL
 * or script, the saved settings, the started activities and the toasts. Saved settings persist
 * between launches within one test, and the reset case depends on that.
 */
package com.dalbevo.assemblr

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeeplinkTest {
    private fun link(action: String, query: String = "") = "creatorstudio://open?action=$action$query"

    /**
     * finishPage is what releases a launch link; without it the link stays pending.
     */
    private fun launchedPage(link: String) = launch(link).apply { finishPage() }

    @Test
    fun coldStartLinkWaitsForTheFirstPageAndNewIntentsAreHandled() {
        installArCoreAndCustomTabs()
        val controller = launchController("https://go.deeplink.example/?url=site.example/ar")
        val activity = controller.get()
        assertEquals("https://studio.creator.example", activity.web.lastLoadedUrl)
        // No script has run yet because the link is still waiting for the first page.
        assertNull(activity.web.lastEvaluatedJavascript)

        activity.finishPage()
        assertEquals("window.startMainLoader()", activity.web.lastEvaluatedJavascript)
        assertEquals("https://site.example/ar?sourceDomain=back&playAR=true&arcoresupport=true", activity.web.lastLoadedUrl)

        // The first page has already finished, so this link is handled at once, with no second
        // finishPage.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.creator.example/creation/42")))
        assertEquals("https://studio.creator.example/creation/42", activity.web.lastLoadedUrl)
    }

    @Test
    fun openchromesettingOpensDefaultAppsSettings() {
        val started = launchedPage("creatorstudio://openchromesetting").startedActivities().single()
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, started.action)
    }

    @Test
    fun settingsAreSavedAppliedAndReset() {
        val activity = launchedPage(link("custommainapi", "&data=http://api.test"))
        assertEquals("http://api.test", activity.djangoAPIAddress)
        launchedPage(link("custommainviewerurl", "&data=https://viewer.beta.creator.example/")).also {
            assertEquals("https://viewer.beta.creator.example/", it.webViewManager.mainViewerUrl)
        }
        launchedPage(link("activatedebuglog", "&data=true")).also {
            assertEquals("true", it.webViewManager.getFromPrefs("activatedebuglog"))
        }

        // The resets act on saved settings; only a fresh launch, which reads them again in
        // onCreate, shows the defaults.
        launchedPage("creatorstudio://resetmainapi")
        launchedPage("creatorstudio://resetcustommainviewerurl")
        val next = launch()
        assertEquals("https://api.creator.example", next.djangoAPIAddress)
        assertEquals("https://viewer.creator.example/", next.webViewManager.mainViewerUrl)
    }

    @Test
    fun customurlAndSwitchmainurl() {
        val activity = launchedPage(link("customurl", "&data=abc&requestid=r9"))
        assertEquals("https://short.example/abc", activity.web.lastLoadedUrl)
        assertEquals("r9", activity.webViewManager.getFromPrefs("request_id_bca"))

        assertEquals("https://beta.creator.example", launchedPage(link("switchmainurl", "&data=https://beta.creator.example")).webViewManager.mainUrl)
        // data=null sets mainUrl back to its default instead of storing the text.
        assertEquals("https://studio.creator.example", launchedPage(link("switchmainurl", "&data=null")).webViewManager.mainUrl)
    }

    @Test
    fun linksAndAddressesOffTheAppsHostsAreRefused() {
        // A link must not be accepted because the app's host appears only in the query or because
        // go.deeplink.example is named as a parameter; the WebView stays on the main URL.
        for (foreign in listOf("https://other.example/?next=https://studio.creator.example/creation/42",
                "https://other.example/?from=go.deeplink.example&url=site.example")) {
            assertEquals("https://studio.creator.example", launchedPage(foreign).web.lastLoadedUrl)
        }
        assertEquals("https://studio.creator.example", launchedPage(link("switchmainurl", "&data=https://other.example")).webViewManager.mainUrl)
        // A viewer address on a foreign host is neither applied nor saved.
        launchedPage(link("custommainviewerurl", "&data=https://viewer.other.example/")).also {
            assertEquals("https://viewer.creator.example/", it.webViewManager.mainViewerUrl)
            assertNull(it.webViewManager.getFromPrefs("custommainviewerurl"))
        }
    }

    @Test
    fun privateurlToastsWithoutDataOrWithoutTheAuthService() {
        launchedPage(link("privateurl"))
        assertEquals("Invalid access token", ShadowToast.getTextOfLatestToast())

        val activity = launchedPage(link("privateurl", "&data=tok&customuser=cu"))
        assertEquals("cu", activity.webViewManager.getFromPrefs("customUser"))
        // The auth service can't be reached here. The loop runs the main looper until the
        // invalid-token toast appears and fails after 20 seconds.
        activity.waitFor("the auth service's answer") { ShadowToast.getTextOfLatestToast() == "The access token is invalid" }
    }

    @Test
    fun scanaccessStartsUnityThroughMainActivity() {
        val unity = launchedPage(link("scanaccess", "&data=card&user=u1&type=image")).startedActivities().single()
        assertEquals(UnityPlayerActivity::class.java.name, unity.component?.className)
        assertEquals("scan", unity.getStringExtra("action"))
        // The message renames query values: data=card becomes name and user=u1 becomes uid, type
        // is kept, and action stays scanaccess while the Intent extra says scan.
        assertEquals("""{"action":"scanaccess","uid":"u1","name":"card","type":"image"}""", unity.getStringExtra("message"))
    }
}
