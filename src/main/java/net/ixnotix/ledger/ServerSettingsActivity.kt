package net.ixnotix.ledger

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText

/**
 * Screen where the user enters the server URL. Does NOT attempt to
 * validate the URL against a live server here; a bad URL will just fail
 * later when it is used.
 */
class ServerSettingsActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_server_settings)

    val urlInput = findViewById<TextInputEditText>(R.id.serverUrlInput)
    // Null on first run leaves the field empty.
    urlInput.setText(Prefs.getServerUrl(this))

    val cancelButton = findViewById<View>(R.id.cancelButton)
    // Only offer "cancel" if there already is a URL to go back to; first-run
    // (no URL at all yet) has nowhere to cancel TO.
    cancelButton.visibility = if (Prefs.hasServerUrl(this)) View.VISIBLE else View.GONE
    cancelButton.setOnClickListener { finish() }

    findViewById<View>(R.id.saveButton).setOnClickListener {
      // Trimmed first, so whitespace-only input counts as empty.
      val url = urlInput.text?.toString()?.trim().orEmpty()
      if (url.isEmpty()) {
        Toast.makeText(this, "Enter your server's URL.", Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }

      // Accept a bare host ("example.com") as well as a full URL
      // ("https://example.com") -- assume https:// when no scheme is given.
      val withScheme = if (url.startsWith("http://") || url.startsWith("https://")) {
        url
      } else {
        "https://$url"
      }

      // Strip any trailing slashes.
      val normalized = withScheme.trimEnd('/')

      Prefs.setServerUrl(this, normalized)
      // The screen closes only after a non-empty URL is saved.
      finish()
    }
  }
}
