/*
 * Tests the Services, Calculator and Pay Dates screens, and the bottom navigation between them.
 * open signs in, selects a navigation item and waits for a screen-specific condition. screen reads
 * whichever fragment the container holds. One test leaves screens while their requests are still
 * in flight, relying on AppTest's crash collection to catch a late callback that touches a
 * departed fragment. The calculator test traces typed values into the totals and into the saved
 * JSON.
 */
package net.ixnotix.ledger

import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 13-16: Services, Calculator, Pay Dates and the bottom navigation between the screens. */
class ScreensTest : AppTest() {

    /** Opens the screen behind [item] and waits until [loaded] holds. */
    private fun open(item: Int, loaded: MainActivity.() -> Boolean = { true }): MainActivity {
        signIn()
        val main = start<MainActivity>()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = item
        settle { main.loaded() }
        return main
    }

    /**
     * Throws if the container is empty, which the tests treat as a failure.
     */
    private fun MainActivity.screen(): Fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!

    @Test
    fun bottomNavigationShowsEachScreen() {
        val main = open(R.id.nav_home)
        assertTrue(main.screen() is HomeFragment)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        for ((item, screen) in listOf(
            R.id.nav_ledgers to LedgersFragment::class, R.id.nav_services to ServicesFragment::class,
            R.id.nav_calculator to CalculatorFragment::class, R.id.nav_paydates to PayDatesFragment::class,
            R.id.nav_home to HomeFragment::class,
        )) {
            // The loop ends on Home, so every move is also checked from a screen other than the
            // first.
            nav.selectedItemId = item
            settle()
            assertEquals(screen, main.screen()::class)
        }
    }

    @Test
    fun leavingAScreenMidRequestNeitherCrashesNorShowsAnError() {
        val main = open(R.id.nav_paydates)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Pay Dates is computed on the device, so going there starts no new request that could
        // mask the one left behind.
        val leave = {
            nav.selectedItemId = R.id.nav_paydates
            Thread.sleep(600)
            settle()
        }
        for ((item, path) in listOf(R.id.nav_home to "/api/motd", R.id.nav_services to "/api/services", R.id.nav_calculator to "/api/calculator")) {
            // Delays each screen's load by 300 ms so its reply arrives after the 600 ms leave has
            // begun.
            routes["GET $path"]!!.setHeadersDelay(300, TimeUnit.MILLISECONDS)
            nav.selectedItemId = item
            // Idling once starts the request before the screen is left.
            shadowOf(Looper.getMainLooper()).idle()
            leave()
        }

        routes["POST /api/transactions/addTransaction"] = ok("{}").setHeadersDelay(300, TimeUnit.MILLISECONDS)
        nav.selectedItemId = R.id.nav_home
        settle { main.text(R.id.motdText).isNotEmpty() }
        main.click(R.id.addTransactionButton)
        settle()
        (latestDialog() as AlertDialog).run {
            findViewById<TextView>(R.id.amountInput)!!.text = "5"
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        leave()
        // Neither a success nor an error toast may appear once the screen has gone.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun servicesListDueAmountsAndDetailsAndOpenTheirUrl() {
        val main = open(R.id.nav_services) { findViewById<RecyclerView?>(R.id.servicesRecycler)?.childCount == 1 }
        val row = main.findViewById<RecyclerView>(R.id.servicesRecycler).getChildAt(0)
        assertEquals("Power" to "$84.20", row.text(R.id.serviceName) to row.text(R.id.serviceDueAmount))
        // The details join the due, closing and last-paid dates with " · ".
        assertEquals("Due 2026-12-28 · Closes 2026-12-20 · Last paid 2026-11-27", row.text(R.id.serviceDetails))
        row.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://power.test", opened.action to opened.dataString)
    }

    @Test
    fun calculatorLoadsTotalsSavesAndClears() {
        routes["POST /api/calculator/save"] = ok("""{"success":true}""")
        // The screen always shows 20 rows, whatever number of rows the server returned.
        val main = open(R.id.nav_calculator) { findViewById<LinearLayout?>(R.id.rowsContainer)?.childCount == 20 }
        val rows = main.findViewById<LinearLayout>(R.id.rowsContainer)
        val cells = (0 until rows.childCount).map { r -> listOf(R.id.col0, R.id.col1, R.id.col2, R.id.col3, R.id.noteInput).map { rows.getChildAt(r).findViewById<EditText>(it) } }
        val totals = { listOf(R.id.total0, R.id.total1, R.id.total2, R.id.total3).map { main.text(it) } }
        assertEquals(20, cells.size)
        // Zeros from the server are shown as empty cells, and other numbers without a trailing
        // ".0".
        assertEquals(listOf("10", "", "2.5", "", "rent"), cells[0].map { it.text.toString() })
        assertEquals(listOf("$10.00", "$0.00", "$2.50", "$0.00"), totals())

        cells[1][1].setText("1234.5")
        // Text that is not a plain number counts as 0. Column 1 therefore totals 0 + 1234.5 + 0 =
        // 1,234.50.
        cells[2][1].setText("$5")
        // Totals recompute as cells change, without a save or a load.
        assertEquals(listOf("$10.00", "$1,234.50", "$2.50", "$0.00"), totals())

        requests()
        main.click(R.id.saveButton)
        settle { ShadowToast.getTextOfLatestToast() == "Saved." }
        val saved = JSONObject(requests().single().body.readUtf8()).getJSONArray("rows")
        // All 20 rows are saved, including empty ones.
        assertEquals(20, saved.length())
        // Dropping ".0" lets the comparison accept numbers written either as integers or as
        // doubles.
        assertEquals("""{"values":[0,1234.5,0,0],"note":""}""", saved.getJSONObject(1).toString().replace(".0,", ",").replace(".0]", "]"))
        assertEquals("""{"values":[0,0,0,0],"note":""}""", saved.getJSONObject(2).toString().replace(".0,", ",").replace(".0]", "]"))

        // Clearing empties every cell and zeroes the totals without sending anything.
        main.click(R.id.clearButton)
        settle()
        assertTrue(cells.flatten().all { it.text.isEmpty() })
        assertEquals(List(4) { "$0.00" }, totals())
        assertTrue(requests().isEmpty())
    }

    @Test
    fun payDatesListsTwentyThreeDatesWithTheCurrentOneInBoldGold() {
        val main = open(R.id.nav_paydates) { findViewById<LinearLayout?>(R.id.payDatesContainer) != null }
        val container = main.findViewById<LinearLayout>(R.id.payDatesContainer)
        val rows = (0 until container.childCount).map { container.getChildAt(it) as TextView }
        assertEquals(23, rows.size)
        val current = rows.filter { it.currentTextColor == ContextCompat.getColor(main, R.color.gold) }
        assertEquals(1, current.size)
        // The current row is the only bold one, as well as the only gold one.
        assertEquals(listOf(current[0]), rows.filter { it.typeface?.style == Typeface.BOLD })
        val expected = PayDates.compute().single { it.isCurrent }
        // Each row shows the display-formatted date, then "  ·  Cycle " and the letter.
        assertEquals("${expected.date.format(PayDates.DISPLAY_FORMAT)}  ·  Cycle ${expected.cycle}", current[0].text.toString())
        assertTrue(rows.all { it.text.contains("Cycle ") })
    }
}
