/*
 * Decides on launch whether to skip sign-in, send the user to set a server URL, or show the login
 * form. A saved URL and a saved session lead straight to MainActivity, and this activity finishes.
 * Login reads the saved URL and the typed credentials, and calls ApiClient.login inside a
 * lifecycle-bound coroutine. On success it stores the token, name and id through Prefs before
 * opening MainActivity. Any failure shows the exception's message under the form.
 */
package net.ixnotix.ledger

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/**
 * The launcher. With a saved session it goes straight on to [MainActivity]; with no server URL yet
 * it opens [ServerSettingsActivity] first. Otherwise it logs in against the saved server URL.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Assigned only when the login layout is inflated, so it stays uninitialised when onCreate
     * takes the early return.
     */
    private lateinit var serverUrlText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Prefs.hasServerUrl(this) && Prefs.isLoggedIn(this)) {
            openMain()
            return
        }
        setContentView(R.layout.activity_login)
        serverUrlText = findViewById(R.id.serverUrlText)
        serverUrlText.setOnClickListener { openServerSettings() }
        findViewById<View>(R.id.loginButton).setOnClickListener { login() }
        // Only on first creation, so recreating the activity, for example after a rotation, does
        // not push Server Settings a second time.
        if (savedInstanceState == null && !Prefs.hasServerUrl(this)) openServerSettings()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed here so a URL saved in Server Settings shows on return.
        if (::serverUrlText.isInitialized) {
            serverUrlText.text = Prefs.getServerUrl(this) ?: "Tap to set the server URL"
        }
    }

    private fun openServerSettings() {
        startActivity(Intent(this, ServerSettingsActivity::class.java))
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun login() {
        // With no saved URL, login sends the user to Server Settings instead of calling the
        // server.
        val serverUrl = Prefs.getServerUrl(this) ?: return openServerSettings()
        // The username is trimmed but the password is kept exactly as typed.
        val username = findViewById<TextInputEditText>(R.id.usernameInput).text?.toString()?.trim().orEmpty()
        val password = findViewById<TextInputEditText>(R.id.passwordInput).text?.toString().orEmpty()
        val progress = findViewById<View>(R.id.loginProgress)
        val button = findViewById<View>(R.id.loginButton)
        val errorText = findViewById<TextView>(R.id.errorText)

        errorText.visibility = View.GONE
        progress.visibility = View.VISIBLE
        button.isEnabled = false
        lifecycleScope.launch {
            try {
                val result = ApiClient(serverUrl, null).login(serverUrl, username, password)
                Prefs.saveSession(this@LoginActivity, result.token, result.userName, result.userId)
                openMain()
            } catch (e: Exception) {
                errorText.text = e.message ?: "Login failed."
                errorText.visibility = View.VISIBLE
            } finally {
                progress.visibility = View.GONE
                button.isEnabled = true
            }
        }
    }
}
