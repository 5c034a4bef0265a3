/*
 * Routes custom-scheme deep links by URI host to sign-in, in-app purchase and price lookup, Unity
 * project loading, viewer and external URLs, logout, a connectivity check and cache clearing.
 * handle parses the link once and hands the work to MainActivity or WebViewManager. Several
 * branches read WebView localStorage or shared preferences and send data back as JSON, either
 * through loadUnityProject or through evaluated JavaScript. The view branch deletes the same
 * preference keys that its non-web path later reads.
 */
package com.dalbevo.assemblr

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Holds the activity and the WebViewManager that the branches of handle delegate to; it keeps no
 * state of its own.
 */
class CustomSchemeHandler(
    private val activity: MainActivity,
    private val webViewManager: WebViewManager
) {

    /**
     * Dispatches on the URI host alone, so the scheme and path are ignored; a link with no host
     * matches no case and is only logged.
     */
    fun handle(url: String) {
        val uri = Uri.parse(url)
        val host = uri.host
        // Shared by the branches that send JSON onward; in scan it is set inside the
        // evaluateJavascript callback, which runs after handle returns.
        var myMessage = ""

        Log.d("Deeplink", "deeplink " + uri.toString())

        when (host) {
            "googlelogin" -> {
                activity.signinWithGoogle()
            }

            "fblogin" -> {
                activity.signinWithFacebook()
            }

            "iap" -> {
                val productId = uri.getQueryParameter("productid")
                val redirectUri = uri.getQueryParameter("redirect_uri")
                // toString on a missing parameter passes the text null rather than failing.
                activity.purchaseIAP(activity, productId.toString(), redirectUri.toString())
            }

            "scan" -> {

                try {
                    // evaluateJavascript hands back the result JSON-encoded, so a stored string
                    // arrives wrapped in double quotes, hence the trim; a missing UUID arrives as
                    // null and is sent as that text.
                    webViewManager.webView.evaluateJavascript("localStorage.getItem('UUID')") { s ->
                        val uuid = s.trim('"')
                        val dataObj = JSONObject()
                        dataObj.put("action", host)
                        dataObj.put("uuid", uuid)
                        myMessage = dataObj.toString()
                        webViewManager.loadUnityProject(myMessage, host)
                    }
                } catch (ex: Exception) {
                    myMessage = ""
                    webViewManager.loadUnityProject(myMessage, host)
                }

            }

            "view" -> {

                var pathProject = ""

                val projectId = uri.getQueryParameter("projectId")
                val openwithRaw = uri.getQueryParameter("openwithweb")
                // Only the exact lowercase text true selects the web viewer; anything else, or no
                // value, takes the Unity path below.
                val openwithweb = openwithRaw == "true"
                val modeRaw = uri.getQueryParameter("mode")
                val uid = uri.getQueryParameter("uid")
                if (openwithweb) {

                    // The Unity path below reads these keys again, so after a web view it no
                    // longer sends them.
                    webViewManager.deleteFromPrefs("customUser")
                    webViewManager.deleteFromPrefs("requestid")

                    pathProject =
                        webViewManager.mainViewerUrl + "Viewer/" + projectId + "?sourceDomain=back&app=studio"

                    if (uid != null) {
                        pathProject = "$pathProject&uid=$uid&distinctId=$uid"
                    }

                    if (modeRaw != null) {
                        // Only the mode ar, in any letter case, changes the URL; other modes are
                        // ignored.
                        when (modeRaw.lowercase(Locale.ROOT)) {
                            "ar" -> {
                                if (webViewManager.isSupportARCore && webViewManager.isSupportCustomTab) {
                                    // replace swaps every =back in the string, so the sourceDomain
                                    // value becomes the assemblrappviewer close link.
                                    pathProject = pathProject.replace(
                                        "=back",
                                        "=assemblrappviewer://close"
                                    )
                                    pathProject = "$pathProject&playAR=true"
                                } else {
                                    pathProject = "$pathProject&playAR=true"
                                }
                            }
                        }
                    }
                    // The playAR marker appended by the ar branch decides the route: a custom tab
                    // when both features are supported, otherwise the WebView.
                    if (pathProject.contains("&playAR=true")) {
                        if (webViewManager.isSupportARCore && webViewManager.isSupportCustomTab) {
                            val finalPathProject = "$pathProject&safebrowsingmode=true"
                            webViewManager.openCustomTab(finalPathProject)
                        } else {
                            webViewManager.loadUrl(pathProject)
                        }
                    } else {
                        Log.d("WebView", "pathProject: " + pathProject)
                        webViewManager.loadUrl(pathProject)
                    }
                } else {

                    // The Unity path builds two objects: dataObj, the message for
                    // loadUnityProject, and contextParam, the payload for the page's _logEvent
                    // call.
                    val dataObj = JSONObject()
                    dataObj.put("action", host)

                    if ((webViewManager.getFromPrefs("customUser")) != null) {
                        dataObj.put("customUser", webViewManager.getFromPrefs("customUser"));
                    }

                    if ((webViewManager.getFromPrefs("requestid")) != null) {
                        dataObj.put("requestid", webViewManager.getFromPrefs("requestid"))
                    }

                    // Every query parameter is copied after the stored values, so a link key named
                    // action, customUser or requestid replaces them; for a repeated key only the
                    // first value is used.
                    uri.queryParameterNames.forEach { key ->

                        var myValue = uri.getQueryParameter(key)

                        // For example, customfont=Roboto is sent as Roboto_SDF.
                        if (key == "customfont") {
                            myValue = "${myValue}_SDF"
                        }

                        dataObj.put(key, myValue)

                    }

                    val contextParam = JSONObject()

                    if (webViewManager.getFromPrefs("request_id_bca") != null) {
                        contextParam.put(
                            "request_id_bca",
                            webViewManager.getFromPrefs("request_id_bca")
                        )
                    }
                    contextParam.put("install_source", "com.android.vending")

                    // A null versionName leaves the version key out, since JSONObject.put with
                    // null removes the key.
                    val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)

                    contextParam.put("version", pInfo.versionName)

                    // rawOffset is in milliseconds and ignores daylight saving; UTC+7 gives
                    // 25200000 / 1000 = 25200 seconds.
                    contextParam.put(
                        "time_zone_offset_seconds",
                        (TimeZone.getDefault().rawOffset / 1000)
                    )

                    // Here action carries the project id, while dataObj's action holds the host.
                    contextParam.put("action", projectId)

                    if (uid != null) {
                        contextParam.put("idUser", uid)
                    }

                    contextParam.put("value", 1)

                    val contextParameter = contextParam.toString()

                    val eventName = "view_creation"

                    // The JSON text is spliced in as a JavaScript object literal; the page must
                    // define window._logEvent for it to run, and the result is discarded.
                    val myScript = "window._logEvent('$eventName', $contextParameter)"

                    webViewManager.webView.evaluateJavascript(myScript, null)

                    // The event script is queued before the Unity project is loaded with the
                    // collected link data.
                    myMessage = dataObj.toString()

                    webViewManager.loadUnityProject(myMessage, host)
                }
            }

            "requestpriceiap" -> {

                val productId = uri.getQueryParameter("productid").toString()

                // The callback's productId shadows the outer one, so the JSON reports the id the
                // callback supplies.
                activity.fetchProductDetails(productId) { productId, myCurrencycode, myPriceStr ->

                    myMessage =
                        "{\"price\":\"$myPriceStr\",\"currency\":\"$myCurrencycode\",\"productid\":\"$productId\"}"

                    // Base64 keeps the quotes and other JSON characters out of the single-quoted
                    // JavaScript string below; the page must decode it.
                    val encodedData = Base64.getEncoder()
                        .encodeToString(myMessage.toByteArray(StandardCharsets.UTF_8))

                    Log.d("Deeplink", "fetchiap window.UNIWEBVIEW.postEvent('requestpriceiap', '${encodedData}')")

                    activity.evaluateJavascript(
                        "window.UNIWEBVIEW.postEvent('requestpriceiap', '${encodedData}')",
                        null
                    )

                }
            }

            "openurl" -> {

                // Get the URI parameter from the "openurl" path
                val openUrl = uri.getQueryParameter("url")
                if (openUrl != null) {
                    // Marker pages get sourceDomain=back; for example, a url ending /Marker/7
                    // becomes /Marker/7?sourceDomain=back, and one ending ?a=1 gets
                    // &sourceDomain=back.
                    if (openUrl.contains("/Marker/")) {
                        // Determine the separator to append "back" query parameter
                        val separator = if (openUrl.contains("?")) "&" else "?"
                        // Append the source domain parameter to indicate the back action
                        val finalUrl = "$openUrl${separator}sourceDomain=back"
                        // Links on the app's own hosts stay in the WebView; any other Marker link
                        // opens in a custom tab.
                        if (isAppOrigin(Uri.parse(openUrl))) {
                            webViewManager.webView.loadUrl(finalUrl)
                        } else {
                            webViewManager.openCustomTab(finalUrl)
                        }
                    } else {
                        // Check if the URL contains externallink parameter
                        if (url.contains("appexternallink=true")) {
                            // Debug log for the external URL handling
                            Log.d("Deeplink", "open external = $openUrl")

                            // Clean up the URL by removing the external link parameter
                            val cleanedUrl = openUrl.replace("&appexternallink=true", "")
                                .replace("?appexternallink=true", "")

                            // Create an Intent to open the cleaned URL
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(cleanedUrl))
                            // Set the intent to be browsable
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Start the activity with the intent, if an installed app handles it
                            try {
                                activity.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                Log.d("Deeplink", "no app opens $cleanedUrl")
                            }
                        } else {

                            //open custom tab
                            webViewManager.openCustomTab(openUrl)

                        }
                    }
                }
            }

            // Handle the "logout" deeplink action to log out from the application
            "logout" -> {
                activity.logout()  // Call the logout function to handle the logout process
            }

            "checkconnection" -> {
                Log.d("Deeplink", "check connection")
                // Reloads the main page when online, otherwise the bundled offline page from
                // assets.
                if (webViewManager.isNetworkAvailable(activity)) {
                    webViewManager.webView.loadUrl(webViewManager.mainUrl)
                } else {
                    webViewManager.webView.loadUrl("file:///android_asset/offline.html")
                }
            }

            "arview" -> {
                val projectId = uri.getQueryParameter("projectId")
                // A missing projectId is inserted as the text null in either URL; the custom tab
                // variant uses the assemblrappviewer close link as sourceDomain, while the WebView
                // variant uses close.
                if (webViewManager.isSupportARCore && webViewManager.isSupportCustomTab) {
                    val finalUrl =
                        "${webViewManager.mainViewerUrl}Preview/${projectId}?safebrowsingmode=true&playAR=true&sourceDomain=assemblrappviewer://close&app=studio"

                    webViewManager.openCustomTab(finalUrl)
                } else {
                    webViewManager.webView.loadUrl(
                        "${webViewManager.mainViewerUrl}Preview/${projectId}?playAR=true&sourceDomain=close"
                    )
                }
            }

            "clearcache" -> {
                Log.d("Deeplink", "clearcache")
                // clearCache(true) also removes disk-cached files, and clearHistory empties the
                // WebView's back and forward list.
                webViewManager.webView.clearCache(true)

                webViewManager.webView.clearHistory()
            }

            else -> Log.d("WebView", "Unhandled action: $host")
        }
    }

    /**
     * Matches only http or https links whose host equals, ignoring case, the host of mainUrl or
     * mainViewerUrl; port and path are not compared, so any path on those hosts counts.
     */
    private fun isAppOrigin(target: Uri): Boolean {
        val scheme = target.scheme?.lowercase(Locale.ROOT)
        if (scheme != "https" && scheme != "http") return false
        val targetHost = target.host ?: return false
        return listOf(webViewManager.mainUrl, webViewManager.mainViewerUrl).any { base ->
            targetHost.equals(Uri.parse(base.toString()).host, ignoreCase = true)
        }
    }
}
