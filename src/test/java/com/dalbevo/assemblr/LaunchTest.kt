/*
 * Covers launch and what happens just around it: choosing the main or offline page, applying
 * settings saved by earlier launches, device detection, the custom-tab return activity and the
 * phone/tablet split.
 */
package com.dalbevo.assemblr

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchLoadsMainUrlOrTheOfflinePage() {
        val activity = launch()
        assertEquals("https://studio.creator.example", activity.web.lastLoadedUrl)
        // A plain test device has no ARCore package, so "0" is saved.
        assertEquals("0", activity.webViewManager.getFromPrefs("isSupportARCore"))

        // With no active network, isNetworkAvailable is false, so the next launch loads the
        // offline asset.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("file:///android_asset/offline.html", launch().web.lastLoadedUrl)
    }

    @Test
    fun launchAppliesSavedSettingsAndDetectsTheDevice() {
        // These launches only save the settings; the third launch shows that onCreate reads them
        // back.
        launch("creatorstudio://open?action=custommainapi&data=http://api.test").finishPage()
        launch("creatorstudio://open?action=custommainviewerurl&data=https://viewer.beta.creator.example/").finishPage()
        installArCoreAndCustomTabs()

        val activity = launch()
        assertEquals("http://api.test", activity.djangoAPIAddress)
        assertEquals("https://viewer.beta.creator.example/", activity.webViewManager.mainViewerUrl)
        assertTrue(activity.webViewManager.isSupportARCore && activity.webViewManager.isSupportCustomTab)
        assertEquals("1", activity.webViewManager.getFromPrefs("isSupportARCore"))
    }

    @Test
    fun customTabRedirectBringsMainActivityBack() {
        val close = Intent(Intent.ACTION_VIEW, Uri.parse("assemblrappviewer://close"))
        val redirect = Robolectric.buildActivity(CustomTabRedirectActivity::class.java, close).setup().get()
        val next = shadowOf(redirect).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward through onNewIntent
        // instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, next.flags)
        assertTrue(redirect.isFinishing)
    }

    @Test
    fun deviceTypeFollowsTheSmallestWidth() {
        assertEquals("Phone", DeviceUtility.getDeviceType(app))
        // A smallest width of 600dp makes the device a tablet; the default qualifiers report a
        // phone.
        RuntimeEnvironment.setQualifiers("sw600dp-w600dp-h960dp")
        assertEquals("Tablet", DeviceUtility.getDeviceType(app))
    }
}
