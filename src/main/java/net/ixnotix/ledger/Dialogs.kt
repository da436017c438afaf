/*
 * Builds the ledger's entry dialogs on one shared form layout, relabelling its two spinners and
 * filling them from the caller's lists. Each dialog's positive button gets its click listener in
 * setOnShowListener, which replaces AlertDialog's default auto-dismiss, so the dialog stays open
 * on a validation error or a failed call and closes only after the API call returns. Spinner
 * positions map straight back to list indexes because spinnerAdapter keeps the items' order. Dates
 * are written and read as ISO local dates through wireDatePicker. The edit dialog hands off to the
 * delete confirmation, passing along the same scope and onDone.
 */
package net.ixnotix.ledger

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The format ledger dates cross the wire in. */
internal val ISO_DATE: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

/**
 * Dialog builders for adding a transaction, transferring funds, paying a bill, and editing/deleting an
 * existing transaction. Each builds a dialog from `dialog_form.xml` and wires save/delete through
 * [ApiClient], reporting the result via a Toast and calling `onDone` on success.
 */
object Dialogs {

    /**
     * Uses the device's default clock and zone, giving a year-month-day string in ISO form.
     */
    private fun todayString(): String = LocalDate.now().format(ISO_DATE)

    /** Sets [field] to today and opens a date picker on click. */
    private fun wireDatePicker(context: Context, field: TextInputEditText) {
        // Prefills today, so a caller wanting another date must set it after this call, as
        // showEditTransaction does.
        field.setText(todayString())
        field.setOnClickListener {
            // Text that doesn't parse as an ISO date makes the picker open on today instead of
            // throwing.
            val current = runCatching { LocalDate.parse(field.text.toString(), ISO_DATE) }
                .getOrDefault(LocalDate.now())
            // DatePickerDialog months run 0 to 11 while LocalDate's run 1 to 12; March arrives
            // from the picker as 2 and is stored as 3, hence the +1 and -1.
            DatePickerDialog(
                context,
                { _, year, month, day -> field.setText(LocalDate.of(year, month + 1, day).format(ISO_DATE)) },
                current.year,
                current.monthValue - 1,
                current.dayOfMonth
            ).show()
        }
    }

    /** An ArrayAdapter of display labels for the given items, for a Spinner. */
    private fun <T> spinnerAdapter(context: Context, items: List<T>, label: (T) -> String): ArrayAdapter<String> {
        // Labels are mapped in list order, so spinner position i always names items[i].
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items.map(label))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }

    /**
     * @param context the context to build the dialog in
     * @param scope the coroutine scope for the network call
     * @param api the shared ApiClient
     * @param accounts the loaded accounts
     * @param categories the loaded categories
     * @param onDone invoked after a successful add
     */
    fun showAddTransaction(
        context: Context,
        scope: CoroutineScope,
        api: ApiClient,
        accounts: List<Account>,
        categories: List<Category>,
        onDone: () -> Unit
    ) {
        // An empty list would leave a spinner with no selection, and indexing by
        // selectedItemPosition at save time would then fail.
        if (accounts.isEmpty() || categories.isEmpty()) {
            Toast.makeText(context, "Accounts or categories not loaded yet.", Toast.LENGTH_SHORT).show()
            return
        }

        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_form, null)
        view.findViewById<TextView>(R.id.spinner1Label).text = "Account"
        view.findViewById<TextView>(R.id.spinner2Label).text = "Category"
        val accountSpinner = view.findViewById<Spinner>(R.id.spinner1)
        val categorySpinner = view.findViewById<Spinner>(R.id.spinner2)
        accountSpinner.adapter = spinnerAdapter(context, accounts) { it.name }
        categorySpinner.adapter = spinnerAdapter(context, categories) { it.name }

        val amount = view.findViewById<TextInputEditText>(R.id.amountInput)
        val note = view.findViewById<TextInputEditText>(R.id.noteInput)
        val date = view.findViewById<TextInputEditText>(R.id.dateInput)
        wireDatePicker(context, date)

        // The positive button gets a null listener here; its real handler is attached once the
        // dialog is shown.
        val dialog = AlertDialog.Builder(context)
            .setTitle("Log Transaction")
            .setView(view)
            .setPositiveButton("Add", null)
            .setNegativeButton("Cancel", null)
            .create()
        // getButton only returns the button after the dialog is shown, which is why the click
        // handler is attached in this listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Only emptiness is checked; the trimmed text is sent as typed, so any check on
                // the number's format is left to the server.
                val amountText = amount.text?.toString()?.trim()
                if (amountText.isNullOrEmpty()) {
                    Toast.makeText(context, "Enter an amount.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Selections are read at click time, so the last choice before tapping Add is the
                // one sent.
                val account = accounts[accountSpinner.selectedItemPosition]
                val category = categories[categorySpinner.selectedItemPosition]
                scope.launch {
                    try {
                        api.addTransaction(account.id, category.id, amountText, date.text.toString(), note.text?.toString())
                        Toast.makeText(context, "Transaction added.", Toast.LENGTH_SHORT).show()
                        // Dismissed only after success; on failure the dialog stays open with its
                        // inputs intact for a retry.
                        dialog.dismiss()
                        onDone()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "Failed to add transaction.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * @param context the context to build the dialog in
     * @param scope the coroutine scope for the network call
     * @param api the shared ApiClient
     * @param accounts the loaded accounts
     * @param onDone invoked after a successful transfer
     */
    fun showTransferFunds(
        context: Context,
        scope: CoroutineScope,
        api: ApiClient,
        accounts: List<Account>,
        onDone: () -> Unit
    ) {
        // A transfer needs two distinct accounts; with fewer, the second spinner couldn't be
        // preset at position 1.
        if (accounts.size < 2) {
            Toast.makeText(context, "Need at least two accounts to transfer between.", Toast.LENGTH_SHORT).show()
            return
        }

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_form, null)
        view.findViewById<TextView>(R.id.spinner1Label).text = "From Account"
        view.findViewById<TextView>(R.id.spinner2Label).text = "To Account"
        val fromSpinner = view.findViewById<Spinner>(R.id.spinner1)
        val toSpinner = view.findViewById<Spinner>(R.id.spinner2)
        fromSpinner.adapter = spinnerAdapter(context, accounts) { it.name }
        toSpinner.adapter = spinnerAdapter(context, accounts) { it.name }
        toSpinner.setSelection(1)  // Default the "to" account to the second so from != to

        val amount = view.findViewById<TextInputEditText>(R.id.amountInput)
        val note = view.findViewById<TextInputEditText>(R.id.noteInput)
        val date = view.findViewById<TextInputEditText>(R.id.dateInput)
        wireDatePicker(context, date)

        val dialog = AlertDialog.Builder(context)
            .setTitle("Transfer Funds")
            .setView(view)
            .setPositiveButton("Transfer", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val amountText = amount.text?.toString()?.trim()
                val fromAccount = accounts[fromSpinner.selectedItemPosition]
                val toAccount = accounts[toSpinner.selectedItemPosition]
                if (amountText.isNullOrEmpty()) {
                    Toast.makeText(context, "Enter an amount.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Compared by id, so picking the same account on both spinners is rejected before
                // any network call.
                if (fromAccount.id == toAccount.id) {
                    Toast.makeText(context, "From and To accounts must be different.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                scope.launch {
                    try {
                        // Arguments go in from, to, amount, date, note order.
                        api.transferFunds(
                            fromAccount.id,
                            toAccount.id,
                            amountText,
                            date.text.toString(),
                            note.text?.toString()
                        )
                        Toast.makeText(context, "Transfer completed.", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        onDone()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "Transfer failed.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * @param context the context to build the dialog in
     * @param scope the coroutine scope for the network call
     * @param api the shared ApiClient
     * @param accounts the loaded accounts
     * @param services the loaded services
     * @param onDone invoked after a successful payment
     */
    fun showPayBill(
        context: Context,
        scope: CoroutineScope,
        api: ApiClient,
        accounts: List<Account>,
        services: List<Service>,
        onDone: () -> Unit
    ) {
        // Same guard as for transactions: both spinners must have an item for the index lookups
        // below.
        if (accounts.isEmpty() || services.isEmpty()) {
            Toast.makeText(context, "Accounts or services not loaded yet.", Toast.LENGTH_SHORT).show()
            return
        }

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_form, null)
        view.findViewById<TextView>(R.id.spinner1Label).text = "Account"
        view.findViewById<TextView>(R.id.spinner2Label).text = "Service"
        val accountSpinner = view.findViewById<Spinner>(R.id.spinner1)
        val serviceSpinner = view.findViewById<Spinner>(R.id.spinner2)
        accountSpinner.adapter = spinnerAdapter(context, accounts) { it.name }
        serviceSpinner.adapter = spinnerAdapter(context, services) { it.name }

        val amount = view.findViewById<TextInputEditText>(R.id.amountInput)
        val note = view.findViewById<TextInputEditText>(R.id.noteInput)
        val date = view.findViewById<TextInputEditText>(R.id.dateInput)
        wireDatePicker(context, date)

        val dialog = AlertDialog.Builder(context)
            .setTitle("Pay Bill")
            .setView(view)
            .setPositiveButton("Pay", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val amountText = amount.text?.toString()?.trim()
                if (amountText.isNullOrEmpty()) {
                    Toast.makeText(context, "Enter an amount.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val account = accounts[accountSpinner.selectedItemPosition]
                val service = services[serviceSpinner.selectedItemPosition]
                scope.launch {
                    try {
                        // The chosen service's id is sent together with the paying account's id.
                        api.payService(account.id, service.id, amountText, date.text.toString(), note.text?.toString())
                        Toast.makeText(context, "Bill paid.", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        onDone()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "Payment failed.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * @param context the context to build the dialog in
     * @param scope the coroutine scope for the network call
     * @param api the shared ApiClient
     * @param transaction the transaction to edit
     * @param accounts the loaded accounts
     * @param categories the loaded categories
     * @param onDone invoked after a successful save or delete
     */
    fun showEditTransaction(
        context: Context,
        scope: CoroutineScope,
        api: ApiClient,
        transaction: Transaction,
        accounts: List<Account>,
        categories: List<Category>,
        onDone: () -> Unit
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_form, null)
        view.findViewById<TextView>(R.id.spinner1Label).text = "Account"
        view.findViewById<TextView>(R.id.spinner2Label).text = "Category"
        val accountSpinner = view.findViewById<Spinner>(R.id.spinner1)
        val categorySpinner = view.findViewById<Spinner>(R.id.spinner2)
        accountSpinner.adapter = spinnerAdapter(context, accounts) { it.name }
        categorySpinner.adapter = spinnerAdapter(context, categories) { it.name }
        // Preselects the transaction's current account and category; if an id isn't in the list,
        // that spinner keeps its first entry, and Save sends that entry.
        accounts.indexOfFirst { it.id == transaction.account }.takeIf { it >= 0 }?.let { accountSpinner.setSelection(it) }
        categories.indexOfFirst { it.id == transaction.category }.takeIf { it >= 0 }?.let { categorySpinner.setSelection(it) }

        val amount = view.findViewById<TextInputEditText>(R.id.amountInput)
        val note = view.findViewById<TextInputEditText>(R.id.noteInput)
        val date = view.findViewById<TextInputEditText>(R.id.dateInput)
        amount.setText(transaction.amount.toString())
        note.setText(transaction.note)
        // wireDatePicker sets today first, so the transaction's own date has to be written after
        // it or it would be overwritten.
        wireDatePicker(context, date)
        date.setText(transaction.date)

        val dialog = AlertDialog.Builder(context)
            .setTitle("Edit Transaction")
            .setView(view)
            .setPositiveButton("Save", null)
            .setNeutralButton("Delete") { edit, _ ->
                edit.dismiss()
                // onDone therefore runs only after a confirmed delete succeeds, not when the edit
                // dialog closes.
                showDeleteTransaction(context, scope, api, transaction, onDone)
            }
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val amountText = amount.text?.toString()?.trim()
                if (amountText.isNullOrEmpty()) {
                    Toast.makeText(context, "Enter an amount.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val account = accounts[accountSpinner.selectedItemPosition]
                val category = categories[categorySpinner.selectedItemPosition]
                scope.launch {
                    try {
                        // editTransaction takes the date before the amount, unlike the add,
                        // transfer and pay calls.
                        api.editTransaction(
                            transaction.id, account.id, category.id,
                            date.text.toString(), amountText, note.text?.toString()
                        )
                        Toast.makeText(context, "Transaction updated.", Toast.LENGTH_SHORT).show()
                        // Closes the edit dialog only when the update succeeds; a failure leaves
                        // the edited values in place.
                        dialog.dismiss()
                        onDone()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "Update failed.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * @param context the context to build the dialog in
     * @param scope the coroutine scope for the network call
     * @param api the shared ApiClient
     * @param transaction the transaction to delete
     * @param onDone invoked after a successful delete
     */
    fun showDeleteTransaction(
        context: Context,
        scope: CoroutineScope,
        api: ApiClient,
        transaction: Transaction,
        onDone: () -> Unit
    ) {
        // These buttons keep the default auto-dismiss, so the confirmation closes right away and
        // the delete's outcome is reported only by a toast.
        AlertDialog.Builder(context)
            .setTitle("Delete Transaction")
            .setMessage("Delete this transaction? This cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                scope.launch {
                    try {
                        api.deleteTransaction(transaction.id)
                        Toast.makeText(context, "Transaction deleted.", Toast.LENGTH_SHORT).show()
                        // Runs only after the server call succeeds; a failed delete leaves the
                        // caller's data untouched and shows the error instead.
                        onDone()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "Delete failed.", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
