/*
 * Tests the Home screen: its message of the day, date line, balances and link chips, plus the
 * add-transaction, transfer and pay-bill dialogs. Each test signs in, opens MainActivity on Home
 * and waits for the message text before acting. The dialog tests first drain the load requests
 * with requests(), so the next call returns only what the dialog sent. The posted form fields are
 * then compared against the spinner positions chosen and the test routes' data.
 */
package net.ixnotix.ledger

import android.content.Intent
import android.view.View
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.ChipGroup
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 6-9: the Home screen and its three dialogs. */
class HomeTest : AppTest() {

    private fun home(): MainActivity {
        signIn()
        // The message of the day arrives last to matter, so its text marks the screen as loaded.
        return start<MainActivity>().also { settle { it.text(R.id.motdText).isNotEmpty() } }
    }

    /** Opens the dialog behind [button] and fills in the amount. */
    private fun MainActivity.dialog(button: Int, amount: String): AlertDialog {
        click(button)
        settle()
        // Sets the amount without pressing any button, so each test chooses between confirm and a
        // raw click.
        return (latestDialog() as AlertDialog).apply { findViewById<android.widget.TextView>(R.id.amountInput)!!.text = amount }
    }

    private fun AlertDialog.confirm() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for dismissal, which happens only after the server answers successfully.
        settle { !isShowing }
    }

    @Test
    fun homeShowsMotdDateBalancesAndLinksThatOpenTheirUrls() {
        val main = home()
        assertEquals("Pay the rent", main.text(R.id.motdText))
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, MMM d, yyyy")), main.text(R.id.dateText))

        val row = main.findViewById<RecyclerView>(R.id.accountsRecycler).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Checking" to "$90.00", row.text(R.id.accountName) to row.text(R.id.accountBalance))
        row.performClick()
        // A balance row opens its own url, not the link chips' ones.
        assertEquals("https://bank.test/c", shadowOf(main).nextStartedActivity.dataString)

        val chip = main.findViewById<ChipGroup>(R.id.linksChipGroup).getChildAt(0)
        assertEquals("Bank", (chip as android.widget.TextView).text.toString())
        chip.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://bank.test", opened.action to opened.dataString)
    }

    @Test
    fun aFailedLoadShowsTheErrorText() {
        routes["GET /api/services"] = ok("""{"error":"Database is down"}""", 500)
        val main = home().also { settle { it.findViewById<View>(R.id.errorText).visibility == View.VISIBLE } }
        assertEquals("Database is down", main.text(R.id.errorText))
        // A server error on one load shows on screen but leaves the session in place.
        assertTrue(Prefs.isLoggedIn(app))
    }

    @Test
    fun addTransactionPostsTheFormAndReloads() {
        routes["POST /api/transactions/addTransaction"] = ok("""{"success":true}""")
        val main = home()
        requests()
        val dialog = main.dialog(R.id.addTransactionButton, " -12.50 ")
        dialog.findViewById<android.widget.TextView>(R.id.noteInput)!!.text = "lunch"
        dialog.confirm()
        settle { !main.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }

        val sent = requests()
        val post = sent.first()
        assertEquals("/api/transactions/addTransaction" to "Bearer tok-1", post.path to post.getHeader("Authorization"))
        assertEquals(
            mapOf("account" to "1", "category" to "5", "amount" to "-12.50", "date" to LocalDate.now().toString(), "note" to "lunch"),
            form(post)
        )
        assertEquals("Transaction added.", ShadowToast.getTextOfLatestToast())
        // A fresh message-of-the-day request after the POST shows that Home reloaded.
        assertTrue(sent.any { it.path == "/api/motd" })
    }

    @Test
    fun anEmptyAmountOrAFailedRequestKeepsTheDialogOpen() {
        routes["POST /api/transactions/addTransaction"] = ok("""{"error":"Amount must be a number."}""", 400)
        val main = home()
        requests()
        // Whitespace alone counts as empty, so no request is sent.
        val dialog = main.dialog(R.id.addTransactionButton, "  ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("Enter an amount.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertTrue(requests().isEmpty())

        // This text is not rejected locally; it reaches the server, and the server's 400 error
        // message becomes the toast.
        dialog.findViewById<android.widget.TextView>(R.id.amountInput)!!.text = "1e"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the toast to change from the local warning to the server's reply.
        settle { ShadowToast.getTextOfLatestToast() != "Enter an amount." }
        assertEquals("Amount must be a number.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun transferMovesFundsBetweenTwoDifferentAccounts() {
        routes["POST /api/transactions/transferFunds"] = ok("""{"success":true}""")
        val main = home()
        requests()
        val dialog = main.dialog(R.id.transferButton, "25")
        // Index 0 matches the From spinner's default, so the dialog refuses before any request.
        dialog.findViewById<Spinner>(R.id.spinner2)!!.setSelection(0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("From and To accounts must be different.", ShadowToast.getTextOfLatestToast())
        assertTrue(requests().isEmpty())

        // Index 2 is the third account, whose ledger flag is "no", so the transfer spinners list
        // all accounts, not only ledger ones.
        dialog.findViewById<Spinner>(R.id.spinner2)!!.setSelection(2)
        dialog.confirm()
        val sent = form(requests().first())
        assertEquals("1" to "3", sent["accountSend"] to sent["accountReceive"])
        assertEquals("25", sent["amount"])
        assertEquals("Transfer completed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun payBillPaysTheChosenServiceFromTheChosenAccount() {
        routes["POST /api/transactions/payServices"] = ok("""{"success":true}""")
        val main = home()
        requests()
        val dialog = main.dialog(R.id.payBillsButton, "84.20")
        // Index 1 picks account id 2. The only service in the routes has id 4, and the note is
        // sent as empty.
        dialog.findViewById<Spinner>(R.id.spinner1)!!.setSelection(1)
        dialog.confirm()

        val post = requests().first()
        assertEquals("/api/transactions/payServices", post.path)
        assertEquals(
            mapOf("account" to "2", "service" to "4", "amount" to "84.20", "date" to LocalDate.now().toString(), "note" to ""),
            form(post)
        )
        assertFalse(dialog.isShowing)
        assertEquals("Bill paid.", ShadowToast.getTextOfLatestToast())
    }
}
