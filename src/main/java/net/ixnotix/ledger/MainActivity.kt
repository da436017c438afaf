/*
 * Hosts the signed-in app: one fragment container, a toolbar menu and a bottom navigation bar.
 * Each navigation tap builds a new fragment for its screen and replaces whatever is in the
 * container, so only one screen exists at a time. Logging out tells the server in a coroutine. It
 * then clears the stored session and restarts at LoginActivity in a fresh task.
 */
package net.ixnotix.ledger

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.launch

/** The signed-in screen: a toolbar with Log out, and the five screens behind a bottom navigation. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // Any item id that is not matched falls back to Home.
        bottomNav.setOnItemSelectedListener { item ->
            show(
                when (item.itemId) {
                    R.id.nav_ledgers -> LedgersFragment()
                    R.id.nav_services -> ServicesFragment()
                    R.id.nav_calculator -> CalculatorFragment()
                    R.id.nav_paydates -> PayDatesFragment()
                    else -> HomeFragment()
                }
            )
            // Returning true marks the tapped item as selected in the bar.
            true
        }
        // After recreation the fragment manager restores the shown screen itself, so Home is only
        // added on a first start.
        if (savedInstanceState == null) show(HomeFragment())
    }

    private fun show(fragment: Fragment) {
        // Uses replace with no back stack, so Back leaves the activity instead of stepping through
        // earlier screens.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_logout) return super.onOptionsItemSelected(item)
        // Built before the session is cleared, so the logout call still carries the current token.
        val api = ApiClient(Prefs.requireServerUrl(this), Prefs.getApiToken(this))
        lifecycleScope.launch {
            // The session is dropped on this device even when the server can't be told.
            runCatching { api.logout() }
            Prefs.clearSession(this@MainActivity)
            startActivity(
                Intent(this@MainActivity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
        }
        return true
    }
}
