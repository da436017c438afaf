package net.ixnotix.ledger

import android.content.Context
import android.content.SharedPreferences

/**
 * Single place to read/write any app setting that lives on the device:
 *  - the server URL
 *  - the current session's API token, user name, and user ID
 */
object Prefs {

  private const val FILE = "ledger_prefs"

  /**
   * These names are what is stored on disk; renaming one drops the value saved under the old name.
   */
  private const val KEY_SERVER_URL = "server_url"
  private const val KEY_API_TOKEN = "api_token"
  private const val KEY_USER_NAME = "user_name"
  private const val KEY_USER_ID = "user_id"

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  // --- Server URL ---

  fun getServerUrl(context: Context): String? =
    prefs(context).getString(KEY_SERVER_URL, null)?.takeIf { it.isNotBlank() }

  /**
   * getServerUrl already maps blank values to null, so a blank saved URL counts as unset.
   */
  fun hasServerUrl(context: Context): Boolean = !getServerUrl(context).isNullOrBlank()

  /**
   * Returns the server URL, asserting it is set. Only call this after
   * [hasServerUrl] has been checked -- throwing here signals a logic bug,
   * not a normal "no value saved yet" state the way [getServerUrl]
   * returning null does.
   */
  fun requireServerUrl(context: Context): String =
    getServerUrl(context) ?: error("Server URL must be set before this point")

  /**
   * Stored exactly as given; apply() writes to disk asynchronously.
   */
  fun setServerUrl(context: Context, url: String) {
    prefs(context).edit().putString(KEY_SERVER_URL, url).apply()
  }

  // --- Session ---

  fun getApiToken(context: Context): String? =
    prefs(context).getString(KEY_API_TOKEN, null)

  fun getUserName(context: Context): String? =
    prefs(context).getString(KEY_USER_NAME, null)

  /**
   * -1 means no ID is saved, including after clearSession.
   */
  fun getUserId(context: Context): Int =
    prefs(context).getInt(KEY_USER_ID, -1)

  /**
   * One editor, so the token, name and ID are applied together.
   */
  fun saveSession(context: Context, token: String, userName: String, userId: Int) {
    prefs(context).edit()
      .putString(KEY_API_TOKEN, token)
      .putString(KEY_USER_NAME, userName)
      .putInt(KEY_USER_ID, userId)
      .apply()
  }

  fun clearSession(context: Context) {
    prefs(context).edit()
      .remove(KEY_API_TOKEN)
      .remove(KEY_USER_NAME)
      .remove(KEY_USER_ID)
      .apply()
  }

  /**
   * Only the token decides this; a missing name or ID still counts as logged in.
   */
  fun isLoggedIn(context: Context): Boolean = !getApiToken(context).isNullOrBlank()
}
