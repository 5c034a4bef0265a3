/*
 * Robolectric tests that drive MainActivity through its page links (googlelogin, fblogin, logout)
 * while the test plays each sign-in provider. Each helper opens the link, checks which activity
 * was started for a result, and hands a result back through Robolectric's receiveResult, so the
 * activity's own result handling runs. The assertions then read the web view's last loaded URL, or
 * the signed-in state that the stubbed Google Sign-In and Facebook's AccessToken keep.
 */
package com.dalbevo.assemblr

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * This is a template only: each answer wraps it in Intent(account), a copy, so putting
     * EXTRA_ID_TOKEN on one answer leaves the next answer without a token.
     */
    private val account = Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "user@example.com")

    /** Plays Google: the page asks for sign-in, and Google answers the sign-in intent. */
    private fun MainActivity.answerGoogle(resultCode: Int, answer: Intent?) {
        openPageLink("creatorstudio://googlelogin")
        // Robolectric removes the intent from its queue when it is read, so each call to this
        // helper sees only the sign-in it just triggered.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.action)
        shadowOf(this).receiveResult(started.intent, resultCode, answer)
    }

    /** Plays Facebook: the page asks for login, and FacebookActivity answers with resultCode. */
    private fun MainActivity.answerFacebook(resultCode: Int, token: String? = null) {
        openPageLink("creatorstudio://fblogin")
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, started.intent.component?.className)
        // With no token the answer stays null, as FacebookActivity gives on cancel.
        val answer = token?.let {
            // The token result must be built for the very request the app sent, with its
            // permissions, so the request is read back out of the intent that started
            // FacebookActivity.
            val request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!
                .getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
            val result = LoginClient.Result.createTokenResult(request, facebookToken(it, request.permissions))
            Intent().putExtra(LoginFragment.RESULT_KEY, result)
        }
        shadowOf(this).receiveResult(started.intent, resultCode, answer)
    }

    private fun facebookToken(token: String, permissions: Set<String>) = AccessToken(token, "000000000000000", "user-1",
        permissions, null, null, AccessTokenSource.WEB_VIEW, null, null, null)

    @Test
    fun googleTokenGoesToThePage() {
        val activity = launch()
        // The three answers step through the branches in turn: a cancel leaves the page where it
        // was, an account without a token loads /login, and a token is passed with
        // provider=google.
        activity.answerGoogle(RESULT_CANCELED, null)
        assertEquals("https://studio.creator.example", activity.web.lastLoadedUrl)

        // With no EXTRA_ID_TOKEN, the stub signs the account in with a null idToken.
        activity.answerGoogle(RESULT_OK, Intent(account))
        assertEquals("https://studio.creator.example/login", activity.web.lastLoadedUrl)

        activity.answerGoogle(RESULT_OK, Intent(account).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token"))
        assertEquals("https://studio.creator.example/Auth/Login/?token=g-token&provider=google", activity.web.lastLoadedUrl)
    }

    @Test
    fun facebookTokenGoesToThePageAndCancelIsLogged() {
        val activity = launch()
        activity.answerFacebook(RESULT_CANCELED)
        // ShadowLog keeps Log calls by tag, so the cancel path is checked through its log line.
        assertTrue(ShadowLog.getLogsForTag("FacebookLoginHelper").any { it.msg == "Facebook login canceled." })
        assertEquals("https://studio.creator.example", activity.web.lastLoadedUrl)

        activity.answerFacebook(RESULT_OK, "fb-token")
        assertEquals("https://studio.creator.example/Auth/Login/?token=fb-token&provider=facebook", activity.web.lastLoadedUrl)
    }

    @Test
    fun logoutSignsOutOfGoogleAndFacebook() {
        val activity = launch()
        activity.answerGoogle(RESULT_OK, Intent(account).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token"))
        // The Facebook token is set directly rather than through a login, so that logout finds
        // both providers signed in.
        AccessToken.setCurrentAccessToken(facebookToken("fb-token", setOf("email")))
        // In the stub this reads the account that getSignedInAccountFromIntent stored while the
        // sign-in result was handled.
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity))

        activity.openPageLink("creatorstudio://logout")
        assertNull(GoogleSignIn.getLastSignedInAccount(activity))
        assertNull(AccessToken.getCurrentAccessToken())
    }
}
