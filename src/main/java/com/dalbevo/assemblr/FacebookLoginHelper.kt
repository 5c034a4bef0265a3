/*
 * Wraps the Facebook SDK login for one activity. login saves the caller's three callbacks, starts
 * a read-permission login asking for "email", and registers a callback on this helper's
 * CallbackManager. That callback forwards the access token, a cancellation or an error message to
 * the saved callbacks. The host activity must pass its results to onActivityResult, because the
 * CallbackManager delivers the login result only through that call. Each login call replaces the
 * saved callbacks, so only the latest caller is notified.
 */
package com.dalbevo.assemblr

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FacebookLoginHelper(private val activity: Activity) {

    /**
     * One manager serves every login made through this helper.
     */
    private var callbackManager: CallbackManager = CallbackManager.Factory.create()
    /**
     * Stays null until login is first called, which is why each callback is invoked with ?.
     */
    private var onLoginSuccess: ((String) -> Unit)? = null
    private var onLoginError: ((String) -> Unit)? = null
    private var onLoginCancel: (() -> Unit)? = null

    // Method to initiate Facebook login
    fun login(onSuccess: (String) -> Unit, onError: (String) -> Unit, onCancel: () -> Unit) {
        Log.d("Facebook","facebook login")

        onLoginSuccess = onSuccess
        onLoginError = onError
        onLoginCancel = onCancel

        // Start Facebook login flow
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("email"))

        // Register callback for handling login result
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // Only the token string reaches the caller; the rest of the login result is
                // dropped.
                val token = loginResult.accessToken.token
                onLoginSuccess?.invoke(token) // Return token to the caller via callback
            }

            override fun onCancel() {
                // Handle cancellation
                Log.d("FacebookLoginHelper", "Facebook login canceled.")
                onLoginCancel?.invoke()
            }

            override fun onError(error: FacebookException) {
                // Handle error
                Log.d("FacebookLoginHelper", "Facebook login error: ${error.message}")
                // An error with no message is reported as "Unknown error".
                onLoginError?.invoke(error.message ?: "Unknown error")
            }
        })
    }

    // Method to handle activity result (needed for Facebook SDK to process login)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is passed through unfiltered; the CallbackManager picks out its own request
        // codes.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
