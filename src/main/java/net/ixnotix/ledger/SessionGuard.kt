package net.ixnotix.ledger

import android.app.Activity
import android.content.Intent
import android.widget.Toast

/**
 * Shared handler for expired/invalid tokens. When an API call fails with
 * 401/403, the stored session is cleared and the user is sent back to
 * LoginActivity so they can re-authenticate.
 */
object SessionGuard {

    /**
     * @return true if [error] was a session/auth error (and the user was
     *   redirected to login -- the caller should stop further handling);
     *   false if this is some other error the caller should handle normally.
     */
    fun handle(activity: Activity, error: Throwable): Boolean {
        // Non-API failures (network, parsing and so on) return false so the caller shows its own
        // message.
        if (error !is ApiException) return false
        if (error.code != 401 && error.code != 403) return false

        // The session is cleared before LoginActivity is launched.
        Prefs.clearSession(activity)
        Toast.makeText(activity, "Session expired. Please log in again.", Toast.LENGTH_LONG).show()

        val intent = Intent(activity, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK drops every activity in the task, so Back cannot return to
            // signed-in screens.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        activity.startActivity(intent)
        activity.finish()
        return true
    }
}
