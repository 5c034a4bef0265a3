/*
 * Wraps Google Sign-In for the activity: it builds a client that asks for an ID token and email,
 * and starts that client's sign-in intent through the given result launcher. handleSignInResult
 * reads the finished account and has the activity load a login URL built from its token.
 * initGoogleSignIn must run before googleSignin or signOut, which both use the client it sets.
 */
package com.dalbevo.assemblr

import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSigninHelper(
    private val activity: MainActivity,
    private val launcher: ActivityResultLauncher<Intent>
) {

    /**
     * Being lateinit, reading this before initGoogleSignIn throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    fun initGoogleSignIn() {
        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(activity, googleSignInOptions)
    }

    fun googleSignin() {
        val signInIntent = mGoogleSignInClient.signInIntent
        launcher.launch(signInIntent)
    }

    fun signOut() {
        mGoogleSignInClient.signOut()
    }

    fun handleSignInResult(task: Task<GoogleSignInAccount>) {
        // Attempt to get the account from the completed task
        try {
            val account = task.getResult(ApiException::class.java)
            Log.d("Google SignIn", "Success")
            // A null ID token becomes an empty string, which applyGoogleToken maps to "/login"
            // rather than the token URL.
            applyGoogleToken(account.idToken ?: "")
        } catch (e: ApiException) {
            // On failure only the error is logged and no URL is loaded.
            Log.e("Google SignIn", "Failed: $e")
        }
    }

    private fun applyGoogleToken(token: String) {
        val url = "/Auth/Login/?token=$token&provider=google"
        val urlClear = "/login"
        val finalUrl = if (token.isEmpty()) urlClear else url
        Log.d("Google Signin", "Applying Google token")
        activity.addUrlFromMainUrl(finalUrl)
    }
}
