/*
 * Robolectric tests for start-up and the session: first start redirecting from LoginActivity to
 * ServerSettingsActivity, URL normalisation, login, logout and expiry of the session. Each test
 * first fills the routes table, keyed by method and path, with stubbed server replies, then starts
 * activities that call it. Prefs stored in app is the shared state the tests assert on. Because
 * network calls finish off the main thread, settle is used to wait for a condition before
 * asserting.
 */
package net.ixnotix.ledger

import android.content.Intent
import android.view.View
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1-5: first start, Server Settings, log in, log out, session expiry. */
class StartTest : AppTest() {

    @Test
    fun firstStartGoesThroughServerSettingsAndLoginToMain() {
        routes["POST /api/login"] = ok("""{"api_token":"t9","user_id":3,"user_name":"Ann"}""")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val opened = shadowOf(login.get()).nextStartedActivity
        assertEquals(ServerSettingsActivity::class.java.name, opened.component!!.className)
        val settings = Robolectric.buildActivity(ServerSettingsActivity::class.java, opened).setup().get()
        // With no saved URL there is nothing to cancel back to, so Cancel is hidden.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.cancelButton).visibility)
        settings.type(R.id.serverUrlInput, serverUrl)
        settings.click(R.id.saveButton)
        assertTrue(settings.isFinishing)

        // Pausing and resuming makes the login screen show the URL that was just saved, as it
        // would when returning from settings.
        login.pause().resume()
        assertEquals(serverUrl, login.get().text(R.id.serverUrlText))
        login.get().type(R.id.usernameInput, "ann")
        login.get().type(R.id.passwordInput, "pw")
        login.get().click(R.id.loginButton)
        settle { login.get().isFinishing }

        assertEquals(MainActivity::class.java.name, shadowOf(login.get()).nextStartedActivity.component!!.className)
        val sent = JSONObject(requests().single().body.readUtf8())
        assertEquals("ann" to "pw", sent.getString("username") to sent.getString("password"))
        assertEquals(Triple("t9", "Ann", 3), Triple(Prefs.getApiToken(app), Prefs.getUserName(app), Prefs.getUserId(app)))
    }

    @Test
    fun serverSettingsNormalisesTheUrlAndOffersCancelOnlyOnceSaved() {
        // A saved URL makes Cancel visible and pre-fills the input.
        Prefs.setServerUrl(app, "https://old.example")
        val settings = Robolectric.buildActivity(ServerSettingsActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.cancelButton).visibility)
        assertEquals("https://old.example", settings.text(R.id.serverUrlInput))

        // Input of only spaces counts as empty: a toast is shown, the screen stays open and the
        // stored URL is unchanged.
        settings.type(R.id.serverUrlInput, "   ")
        settings.click(R.id.saveButton)
        assertEquals("Enter your server's URL.", ShadowToast.getTextOfLatestToast())
        assertFalse(settings.isFinishing)
        assertEquals("https://old.example", Prefs.getServerUrl(app))

        settings.type(R.id.serverUrlInput, " ledger.example.com/app// ")
        settings.click(R.id.saveButton)
        assertEquals("https://ledger.example.com/app", Prefs.getServerUrl(app))
        assertTrue(settings.isFinishing)

        val again = Robolectric.buildActivity(ServerSettingsActivity::class.java).setup().get()
        // An explicit http scheme and port are kept, and only the trailing slash is removed.
        again.type(R.id.serverUrlInput, "http://10.0.0.2:8080/")
        again.click(R.id.saveButton)
        assertEquals("http://10.0.0.2:8080", Prefs.getServerUrl(app))
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndSavesNoSession() {
        // The 401 reply carries its own message, which the screen must show word for word.
        routes["POST /api/login"] = ok("""{"error":"Invalid username or password."}""", 401)
        Prefs.setServerUrl(app, serverUrl)
        val login = start<LoginActivity>()
        login.type(R.id.usernameInput, "ann")
        login.type(R.id.passwordInput, "nope")
        login.click(R.id.loginButton)
        settle { login.findViewById<View>(R.id.errorText).visibility == View.VISIBLE }

        assertEquals("Invalid username or password.", login.text(R.id.errorText))
        assertFalse(Prefs.isLoggedIn(app))
        // A failed login must not open any activity.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun logoutTellsTheServerClearsTheSessionAndReturnsToLogin() {
        routes["POST /api/logout"] = ok("""{"success":true}""")
        signIn()
        val main = start<MainActivity>()
        requests()
        shadowOf(main).clickMenuItem(R.id.action_logout)
        settle { main.isFinishing }

        // single with a predicate needs exactly one logout request among those recorded, whatever
        // else MainActivity fetched on start.
        assertEquals("Bearer tok-1", requests().single { it.path == "/api/logout" }.getHeader("Authorization"))
        assertFalse(Prefs.isLoggedIn(app))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The flag is tested with a bitwise and, so other intent flags may be set as well.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun anUnauthorisedLoadClearsTheSessionAndOpensLogin() {
        // The first load MainActivity makes is refused, which simulates an expired token.
        routes["GET /api/motd"] = ok("""{"error":"Unauthenticated."}""", 401)
        signIn()
        val main = start<MainActivity>()
        settle { main.isFinishing }

        assertFalse(Prefs.isLoggedIn(app))
        // Expiry clears only the session, and the server URL survives.
        assertEquals(serverUrl, Prefs.getServerUrl(app))
        assertEquals("Session expired. Please log in again.", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun sessionGuardActsOnlyOn401And403() {
        signIn()
        val activity = Robolectric.buildActivity(ServerSettingsActivity::class.java).setup().get()
        // A 500 error or an IOException returns false, leaving the session and the screen alone.
        // Only 401 and 403 log out and open login.
        assertFalse(SessionGuard.handle(activity, ApiException(500, "Server error")))
        assertFalse(SessionGuard.handle(activity, IOException("offline")))
        assertTrue(Prefs.isLoggedIn(app))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(SessionGuard.handle(activity, ApiException(403, "Forbidden")))
        assertFalse(Prefs.isLoggedIn(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
