/*
 * Tests the Ledgers screen: which accounts it offers, how rows are shown and searched, date
 * presets, and editing or deleting a row. The tall qualifier makes the screen hold all three rows
 * at once, since rows() reads only the views the RecyclerView has attached. ledgers opens the
 * screen and waits for rows. reload waits for the request an action causes and for the refresh
 * spinner to stop. The edit and delete tests drive the dialogs that a row tap opens, and check the
 * form each one posts.
 */
package net.ixnotix.ledger

import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.ChipGroup
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 10-12: the Ledgers screen, and editing and deleting a transaction from it. */
@Config(qualifiers = "h1000dp")
class LedgersTest : AppTest() {

    private fun ledgers(): MainActivity {
        signIn()
        val main = start<MainActivity>()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_ledgers
        settle { main.rows().isNotEmpty() }
        return main
    }

    /** Runs [action] and waits until the transactions it asks for are loaded. */
    private fun MainActivity.reload(action: () -> Unit) {
        val asked = server.requestCount
        action()
        // Both conditions are needed: a newer request alone can still be loading, and a stopped
        // spinner alone may be from the earlier load.
        settle { server.requestCount > asked && !findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
    }

    private fun MainActivity.rows(): List<View> {
        // Nullable because the fragment's views may not exist yet while settle is polling.
        val recycler = findViewById<RecyclerView?>(R.id.transactionsRecycler) ?: return emptyList()
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    @Test
    fun ledgersListsTheChosenLedgerAccountsTransactionsAndSearches() {
        val main = ledgers()
        val spinner = main.findViewById<Spinner>(R.id.accountSpinner)
        // Only accounts whose ledger flag is "yes" are offered, in the server's order.
        assertEquals(listOf("Checking", "Savings"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        val startDate = LocalDate.now().minusMonths(3).toString()
        // With no preset chosen, the first load asks for the first ledger account from three
        // months back, with no end date.
        assertEquals("/api/transactions?account=1&startDate=$startDate", requests().last().path)

        val rows = main.rows()
        // An empty category name is shown as "Uncategorized".
        assertEquals(listOf("Rent", "Uncategorized", "Food"), rows.map { it.text(R.id.trxCategory) })
        assertEquals(listOf("-$500.00", "$20.50", "$3.00"), rows.map { it.text(R.id.trxAmount) })
        // The details line adds " · " and the note only when the note is not empty.
        assertEquals("2026-12-01 · December", rows[0].text(R.id.trxDetails))
        assertEquals("2026-12-03", rows[1].text(R.id.trxDetails))
        val gold = ContextCompat.getColor(main, R.color.gold)
        // The negative amount is drawn in gold and the positive one is not.
        assertEquals(listOf(true, false), rows.take(2).map { it.findViewById<TextView>(R.id.trxAmount).currentTextColor == gold })

        // Search ignores case and matches the category name.
        main.type(R.id.searchInput, "FOOD")
        settle()
        assertEquals(listOf("Food"), main.rows().map { it.text(R.id.trxCategory) })
        // It also matches the note, which is how the Rent row is found.
        main.type(R.id.searchInput, "decem")
        settle()
        assertEquals(listOf("Rent"), main.rows().map { it.text(R.id.trxCategory) })
        main.type(R.id.searchInput, "nothing like it")
        settle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyText).visibility)
    }

    @Test
    fun anEarlierSlowerLoadDoesNotOverwriteTheNewerChoice() {
        val routed = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            // Only the first account's loads are slowed. The second account's loads still reach
            // the normal routes.
            override fun dispatch(request: RecordedRequest) =
                if ("account=1" !in request.path!!) routed.dispatch(request)
                else ok("""[{"id":21,"account":1,"category":5,"cname":"Food","date":"2026-12-02","amount":-7.0,"note":"lunch"}]""")
                    .setHeadersDelay(400, TimeUnit.MILLISECONDS)
        }
        signIn()
        val main = start<MainActivity>()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_ledgers
        settle { main.findViewById<Spinner?>(R.id.accountSpinner)?.adapter != null }
        // Choosing the second account starts a fast load while the first account's slow one is
        // still pending.
        main.findViewById<Spinner>(R.id.accountSpinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        // Long enough for the 400 ms reply to arrive after the faster one, so the check sees any
        // late overwrite.
        Thread.sleep(800)
        settle()
        // These are the second account's rows from the normal route, not the single delayed row.
        assertEquals(listOf("Rent", "Uncategorized", "Food"), main.rows().map { it.text(R.id.trxCategory) })
    }

    @Test
    fun presetsSetBothDatesAndBlankDatesSendNoBound() {
        val main = ledgers()
        requests()
        // The first preset chip sets a one-month range ending today and reloads.
        main.reload { main.findViewById<ChipGroup>(R.id.presetChipGroup).getChildAt(0).performClick() }
        val today = LocalDate.now()
        assertEquals(today.minusMonths(1).toString() to today.toString(), main.text(R.id.startDateInput) to main.text(R.id.endDateInput))
        assertEquals("/api/transactions?account=1&startDate=${today.minusMonths(1)}&endDate=$today", requests().last().path)

        main.type(R.id.startDateInput, "")
        // Whitespace counts as blank, so neither date is sent.
        main.type(R.id.endDateInput, " ")
        main.reload { main.findViewById<Spinner>(R.id.accountSpinner).setSelection(1) }
        assertEquals("/api/transactions?account=2", requests().last().path)
    }

    @Test
    fun withNoLedgerAccountsTheErrorTextShows() {
        routes["GET /api/accounts"] = ok("""[{"id":3,"name":"Cash","showledger":"no","active":"yes"}]""")
        signIn()
        val main = start<MainActivity>()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_ledgers
        settle { main.findViewById<View?>(R.id.accountSpinner) != null && main.text(R.id.errorText).isNotEmpty() }
        assertEquals("No accounts are configured to show a ledger.", main.text(R.id.errorText))
        // With no ledger account the screen never asks for transactions.
        assertTrue(requests().none { it.path!!.startsWith("/api/transactions") })
    }

    @Test
    fun editStartsOnTheTransactionsOwnValuesAndSaves() {
        routes["POST /api/transactions/editTransaction"] = ok("""{"success":true}""")
        val main = ledgers()
        main.rows()[0].performClick()
        settle()
        val dialog = latestDialog() as AlertDialog
        // The dialog starts on the row's own account and category (ids 2 and 6), not on the first
        // entries.
        assertEquals("Savings", dialog.findViewById<Spinner>(R.id.spinner1)!!.selectedItem)
        assertEquals("Rent", dialog.findViewById<Spinner>(R.id.spinner2)!!.selectedItem)
        assertEquals("2026-12-01", dialog.findViewById<TextView>(R.id.dateInput)!!.text.toString())
        // The amount is prefilled from the number as parsed, so -500 shows as "-500.0".
        assertEquals("-500.0", dialog.findViewById<TextView>(R.id.amountInput)!!.text.toString())
        dialog.findViewById<TextView>(R.id.amountInput)!!.text = "-450"
        requests()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { !dialog.isShowing }

        assertEquals(
            mapOf("id" to "11", "account" to "2", "category" to "6", "date" to "2026-12-01", "amount" to "-450", "note" to "December"),
            form(requests().first { it.path == "/api/transactions/editTransaction" })
        )
        assertEquals("Transaction updated.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteAsksForConfirmationThenDeletes() {
        routes["POST /api/transactions/deleteTransaction"] = ok("""{"success":true}""")
        val main = ledgers()
        main.rows()[0].performClick()
        settle()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        settle()
        val confirm = latestDialog() as AlertDialog
        assertEquals("Delete this transaction? This cannot be undone.", confirm.findViewById<TextView>(android.R.id.message)!!.text)
        requests()
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { ShadowToast.getTextOfLatestToast() == "Transaction deleted." }

        // Deleting sends only the id.
        assertEquals(mapOf("id" to "11"), form(requests().first { it.path == "/api/transactions/deleteTransaction" }))
        assertEquals("Transaction deleted.", ShadowToast.getTextOfLatestToast())
    }
}
