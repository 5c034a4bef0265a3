// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth is not served here): the
// members that GoogleSigninHelper and MainActivity call. The sign-in intent is answered by whoever
// plays Google (a test): an answer that names an account (EXTRA_ACCOUNT, with EXTRA_ID_TOKEN when a
// token was issued) signs that account in; no answer fails the task with an ApiException.
// Task, Tasks and ApiException are the real ones from play-services-tasks and -basement.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount(val email: String, val idToken: String?)

class GoogleSignInOptions private constructor(val serverClientId: String?, val requestsEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var requestsEmail = options.requestsEmail
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestEmail() = apply { requestsEmail = true }
        fun build() = GoogleSignInOptions(serverClientId, requestsEmail)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
            .putExtra(GoogleSignIn.EXTRA_REQUESTS_EMAIL, options.requestsEmail)

    fun signOut(): Task<Void?> {
        GoogleSignIn.lastSignedInAccount = null
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN"
    const val EXTRA_SERVER_CLIENT_ID = "serverClientId"
    const val EXTRA_REQUESTS_EMAIL = "requestsEmail"
    const val EXTRA_ACCOUNT = "account"
    const val EXTRA_ID_TOKEN = "idToken"

    @Volatile
    internal var lastSignedInAccount: GoogleSignInAccount? = null

    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_ACCOUNT)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        val account = GoogleSignInAccount(email, data.getStringExtra(EXTRA_ID_TOKEN))
        lastSignedInAccount = account
        return Tasks.forResult(account)
    }

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastSignedInAccount
}
