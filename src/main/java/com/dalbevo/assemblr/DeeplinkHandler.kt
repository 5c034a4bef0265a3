/*
 * Routes the data URI of an incoming intent to one of several actions. When there is no "action"
 * query parameter, it matches on the URI text or host to open default-app settings, clear stored
 * overrides, or load a page into the WebViewManager's web view. When an action is given, it
 * switches on that value to load URLs, save values to preferences, start a Unity scan, toggle
 * WebView debugging or change the API address. The "privateurl" action runs checkPrivateUrl in a
 * coroutine, and its callbacks either load the returned URL or show a toast. isOwnAddress decides
 * which addresses may become the main or viewer URL.
 */
package com.dalbevo.assemblr

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

/**
 * Holds no state of its own; every effect goes through the activity's fields or the
 * WebViewManager's fields and preferences.
 */
class DeeplinkHandler(private val activity: MainActivity, private val webViewManager: WebViewManager) {

    /**
     * An intent without data does nothing. In each when block the branches are tested top to
     * bottom and only the first match runs, so a URI containing "openchromesetting" never reaches
     * the host checks below it.
     */
    fun handle(intent: Intent) {
        val deeplink = intent.data
        Log.d("ASSEMBLR","deeplink == " + deeplink.toString())

        Log.d("Deeplink", "Data: " + intent.data)
        Log.d("Deeplink", "All extras: " + intent.extras)

        if (deeplink != null) {
            Log.d("ASSEMBLR","deeplink uri: " + deeplink.toString())
            Log.d("ASSEMBLR","deeplink action param: " + deeplink.getQueryParameter("action").toString())
            Log.d("ASSEMBLR","deeplink data param: " + deeplink.getQueryParameter("data").toString())

            // A missing "action" and an empty "action=" both count as no action, so both take the
            // text-matching branch.
            val action = deeplink.getQueryParameter("action")
            if (action.isNullOrEmpty()) {
                Log.d("ASSEMBLR","openchromesetting")
                when {
                    // The match runs on the whole URI string, so the keyword counts wherever it
                    // appears: host, path or a query value.
                    deeplink.toString().contains("openchromesetting") -> {
                        // Open the system settings for default apps
                        val intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                        activity.startActivity(intent)
                    }
                    deeplink.toString().contains("resetmainapi") -> {
                        webViewManager.deleteFromPrefs("custommainapi")
                    }
                    deeplink.toString().contains("resetcustommainviewerurl") -> {
                        webViewManager.deleteFromPrefs("custommainviewerurl")
                    }
                    // The leading dot is required, so "a.deeplink.example" matches but a bare
                    // "deeplink.example" host does not.
                    deeplink.host.orEmpty().endsWith(".deeplink.example") -> {
                        if (deeplink.queryParameterNames.contains("url")) {
                            var tokenurl = deeplink.getQueryParameter("url").toString()
                            if (!tokenurl.startsWith("https://") && !tokenurl.startsWith("http://")){
                                tokenurl = "https://$tokenurl"
                            }

                            val isWithParam = tokenurl.contains("?")
                            var paramFlag = "?"
                            if (isWithParam) {
                                paramFlag = "&"
                            }
                            tokenurl += "${paramFlag}sourceDomain=back&playAR=true"

                            // The AR flag is added only when the stored preference is exactly "1"
                            // and isSupportCustomTab is true; a missing preference gives false.
                            val isSupportARCore =
                                if (webViewManager.getFromPrefs("isSupportARCore") != null && webViewManager.isSupportCustomTab) {
                                    webViewManager.getFromPrefs("isSupportARCore") == "1"
                                } else {
                                    false
                                }
                            if (isSupportARCore){
                                tokenurl += "&arcoresupport=true"
                            }

                            // Checks once a second until the web view reports its first page
                            // loaded; the loader call and the new URL are issued only after that.
                            while (!webViewManager.isFirstPageLoaded) {
                                Thread.sleep(1000)
                            }

                            // Starts the page's loader before navigating away to the token URL.
                            webViewManager.webView.evaluateJavascript("window.startMainLoader()", null)
                            webViewManager.webView.loadUrl(tokenurl)
                        }
                    }
                    // This branch matches only creation links that also have no "data" parameter.
                    // Such a link is loaded unchanged.
                    deeplink.toString().startsWith("https://studio.creator.example/creation/") && deeplink.getQueryParameter("action") == null && deeplink.getQueryParameter("data") == null -> {
                        webViewManager.webView.loadUrl(deeplink.toString())
                    }
                }
            } else {
                Log.d("ASSEMBLR","action is not null or empty")
                // Action values not listed here are ignored.
                when(action){
                    "customurl" -> {
                        if (deeplink.queryParameterNames.contains("data")) {
                            var tokenurl = deeplink.getQueryParameter("data").toString()
                            if (deeplink.queryParameterNames.contains("requestid")) {
                                webViewManager.saveToPrefs("request_id_bca",deeplink.getQueryParameter("requestid").toString())
                            }

                            if (!tokenurl.contains("://short.example/")) {
                                tokenurl = "https://short.example/$tokenurl"
                            }
                            webViewManager.webView.loadUrl(tokenurl)
                        }
                    }
                    "switchmainurl" -> {
                        webViewManager.mainUrl = deeplink.getQueryParameter("data")?.takeIf { it != "null" && isOwnAddress(it) } ?: webViewManager.defaultUrl
                    }
                    "privateurl" -> {
                        // customuser and requestid are saved whether or not a token is present.
                        if (deeplink.queryParameterNames.contains("customuser")) {
                            webViewManager.saveToPrefs("customUser",deeplink.getQueryParameter("customuser").toString())
                        }

                        if (deeplink.queryParameterNames.contains("requestid")) {
                            webViewManager.saveToPrefs("request_id_bca",deeplink.getQueryParameter("requestid").toString())
                        }

                        if (deeplink.queryParameterNames.contains("data")) {
                            val token = deeplink.getQueryParameter("data").toString()
                            Log.d("Deeplink", "token bca received")
                            // lifecycleScope runs on the main dispatcher, so the callbacks below
                            // can touch the WebView and show toasts. The coroutine is cancelled
                            // when the activity is destroyed.
                            activity.lifecycleScope.launch {
                                checkPrivateUrl(
                                    token = token,
                                    onFinished = { response ->
                                        Log.d("CHECK_URL", "Status: ${response.status}, URL: ${response.url}")
                                        if (response.url != null) {
                                            // A successful check that returns no url is reported
                                            // as an expired token. Failures passed to onError are
                                            // reported as an invalid token.
                                            webViewManager.webView.loadUrl(response.url.toString())
                                        }
                                        else{
                                            val message: String = "Access token has expired or can no longer be used"
                                            val duration = Toast.LENGTH_SHORT
                                            val toast = Toast.makeText(activity, message, duration)
                                            toast.show()
                                        }
                                    },
                                    onError = { error ->
                                        Log.e("CHECK_URL", "Error: $error")
                                        val message: String = "The access token is invalid"
                                        val duration = Toast.LENGTH_SHORT
                                        val toast = Toast.makeText(activity, message, duration)
                                        toast.show()
                                    }
                                )
                            }
                        } else {
                            // Reached when "data" is missing, so no verification request is made.
                            val message : String = "Invalid access token"
                            val duration = Toast.LENGTH_SHORT

                            val toast = Toast.makeText(activity, message, duration)
                            toast.show()
                        }
                    }
                    "scanaccess" -> {
                        // "data" and "user" are both required, but "type" is not. A missing "type"
                        // is stored as the string "null" because of toString.
                        if (deeplink.queryParameterNames.contains("data") && deeplink.queryParameterNames.contains(
                                "user")) {
                            val user = deeplink.getQueryParameter("user").toString()
                            val name = deeplink.getQueryParameter("data").toString()
                            val type = deeplink.getQueryParameter("type").toString()
                            // Builds the scan configuration, e.g.
                            // {"action":"scanaccess","uid":...,"name":...,"type":...}, and hands
                            // it to loadUnityProject in "scan" mode.
                            val jsonObject = JSONObject()
                            jsonObject.put("action", action)
                            jsonObject.put("uid", user)
                            jsonObject.put("name", name)
                            jsonObject.put("type", type)

                            val configstring: String = jsonObject.toString()

                            Log.d("Deeplink","configstring = " + configstring)
                            activity.loadUnityProject(configstring,"scan")
                        }
                    }
                    "custommainviewerurl" -> {
                        // The preference gets the lowercased address, while mainViewerUrl gets the
                        // address in its original case.
                        if (deeplink.queryParameterNames.contains("data") && isOwnAddress(deeplink.getQueryParameter("data"))) {
                            val customMainViewerUrl = deeplink.getQueryParameter("data")
                            val sdata = customMainViewerUrl.toString().lowercase(Locale.ROOT)
                            webViewManager.saveToPrefs("custommainviewerurl",sdata)
                            webViewManager.mainViewerUrl = customMainViewerUrl.toString()
                        }
                    }
                    "activatedebuglog" -> {
                        if (deeplink.queryParameterNames.contains("data")) {
                            val customUseDebugLog = deeplink.getQueryParameter("data")
                            val sdata = customUseDebugLog.toString().lowercase(Locale.ROOT)
                            webViewManager.saveToPrefs("activatedebuglog",sdata)
                            // toBoolean is true only for "true" in any case; every other value
                            // turns debugging off. Debugging is on only when the activity is also
                            // debuggable.
                            val customUseDebugLogForLog = customUseDebugLog.toString().lowercase(Locale.ROOT).toBoolean()
                            Log.d("ASSEMBLR","set debug log " + customUseDebugLogForLog)
                            WebView.setWebContentsDebuggingEnabled(customUseDebugLogForLog && activity.isDebuggable)
                        }
                    }
                    "custommainapi" -> {
                        if (deeplink.queryParameterNames.contains("data")) {
                            val customMainApiAddress = deeplink.getQueryParameter("data")
                            val sdata = customMainApiAddress.toString().lowercase(Locale.ROOT)
                            // As with the viewer URL, the preference holds a lowercased copy while
                            // djangoAPIAddress gets the raw value.
                            webViewManager.saveToPrefs("custommainapi",sdata)
                            activity.djangoAPIAddress = customMainApiAddress.toString()
                        }
                    }
                }
            }
        }
    }

    // The main and viewer addresses may only point at the app's own https hosts.
    private fun isOwnAddress(address: String?): Boolean {
        val uri = Uri.parse(address ?: return false)
        return uri.scheme == "https" && uri.host.orEmpty().endsWith(".creator.example")
    }

    // Verifies the private-URL token against the auth service
    suspend fun checkPrivateUrl(
        token: String,
        onFinished: (VerifyPrivateUrlResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // A new Retrofit client is built on every call.
        val apiService = Retrofit.Builder()
            .baseUrl("https://auth.dev.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)

        try {
            // Sends the token as a Bearer authorization value along with the checking URL.
            val response = apiService.verifyPrivateUrl("https://auth.dev.service.example/api/checking", "Bearer $token")
            // Only a success status with a non-null body reaches onFinished. An empty body, an
            // error status or any thrown exception goes to onError with a descriptive message.
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    onFinished(body)
                } else {
                    onError("Data not exist or empty response body.")
                }
            } else {
                onError("Server error22: ${response.code()} - ${response.message()}")
            }
        } catch (e: Exception) {
            onError("Exception: ${e.localizedMessage}")
        }
    }
}
