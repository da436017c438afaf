/*
 * Shows one account's transactions for a date range as a list that can be searched. On view
 * creation it builds the API client and wires the date pickers, preset chips, search box and
 * pull-to-refresh, then loads accounts and categories. Once those arrive, the account spinner is
 * filled, and every change of account, date or chip calls loadTransactions. That call fetches the
 * range for the selected account into allTransactions. applyFilter then narrows that list locally
 * by the search text, without another request.
 */
package net.ixnotix.ledger

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LedgersFragment : Fragment(R.layout.fragment_ledgers) {

    private lateinit var api: ApiClient
    private lateinit var accountSpinner: Spinner
    private lateinit var startDateInput: TextInputEditText
    private lateinit var endDateInput: TextInputEditText
    private lateinit var searchInput: TextInputEditText
    private lateinit var presetChipGroup: ChipGroup
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var errorText: TextView
    private lateinit var emptyText: TextView
    private lateinit var adapter: TransactionAdapter

    /**
     * Holds only accounts with showLedger set, and spinner positions index into this list;
     * allAccounts keeps every account for the edit dialog.
     */
    private var ledgerAccounts: List<Account> = emptyList()
    private var allAccounts: List<Account> = emptyList()
    private var categories: List<Category> = emptyList()
    /**
     * The last unfiltered result for the current account and range, which applyFilter reads again
     * on every keystroke.
     */
    private var allTransactions: List<Transaction> = emptyList()
    /**
     * Kept so that starting a new load can cancel the one still running.
     */
    private var transactionsJob: Job? = null
    private val isoDate = DateTimeFormatter.ISO_LOCAL_DATE

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        api = ApiClient(Prefs.requireServerUrl(ctx), Prefs.getApiToken(ctx))

        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        errorText = view.findViewById(R.id.errorText)
        emptyText = view.findViewById(R.id.emptyText)
        accountSpinner = view.findViewById(R.id.accountSpinner)
        startDateInput = view.findViewById(R.id.startDateInput)
        endDateInput = view.findViewById(R.id.endDateInput)
        searchInput = view.findViewById(R.id.searchInput)
        presetChipGroup = view.findViewById(R.id.presetChipGroup)

        // The start defaults to the same day three months back, while the end stays blank, so the
        // range has no upper bound.
        startDateInput.setText(LocalDate.now().minusMonths(3).format(isoDate))

        // Picking a date in either field reloads at once.
        wireDatePicker(startDateInput) { loadTransactions() }
        wireDatePicker(endDateInput) { loadTransactions() }

        // A tapped row opens the edit dialog with all accounts, not only ledger ones, and
        // loadTransactions is passed as its callback.
        adapter = TransactionAdapter { transaction ->
            Dialogs.showEditTransaction(
                ctx, viewLifecycleOwner.lifecycleScope, api, transaction,
                allAccounts, categories
            ) { loadTransactions() }
        }
        val recycler: RecyclerView = view.findViewById(R.id.transactionsRecycler)
        recycler.layoutManager = LinearLayoutManager(ctx)
        recycler.adapter = adapter

        setupPresetChips()

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filtering runs locally on each text change and makes no network call.
                applyFilter()
            }
        })
        swipeRefresh.setOnRefreshListener { loadTransactions() }

        // Transactions can't load until this fills ledgerAccounts, because loadTransactions
        // returns early while the spinner has no matching account.
        loadAccountsAndCategories()
    }

    private fun wireDatePicker(field: TextInputEditText, onPicked: () -> Unit) {
        field.setOnClickListener {
            // Opens the picker at the field's date, or at today when the field is blank or not in
            // ISO format.
            val current = runCatching { LocalDate.parse(field.text.toString(), isoDate) }
                .getOrDefault(LocalDate.now())
            DatePickerDialog(
                requireContext(),
                { _, y, m, d -> field.setText(LocalDate.of(y, m + 1, d).format(isoDate)); onPicked() },
                current.year,
                current.monthValue - 1,
                current.dayOfMonth
            ).show()
        }
    }

    private fun setupPresetChips() {
        // Each label pairs with a month offset, so "1Y" starts twelve months before today.
        val presets = listOf("1M" to 1L, "3M" to 3L, "6M" to 6L, "1Y" to 12L, "2Y" to 24L)
        for ((label, months) in presets) {
            val chip = Chip(requireContext())
            chip.text = label
            chip.isClickable = true
            chip.setOnClickListener {
                val today = LocalDate.now()
                // A chip sets both ends, so the end becomes today and replaces any end picked
                // earlier.
                startDateInput.setText(today.minusMonths(months).format(isoDate))
                endDateInput.setText(today.format(isoDate))
                loadTransactions()
            }
            presetChipGroup.addView(chip)
        }
    }

    private fun loadAccountsAndCategories() {
        errorText.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                allAccounts = api.getAccounts()
                ledgerAccounts = allAccounts.filter { it.showLedger }
                categories = api.getCategories()

                // With no ledger accounts the spinner never gets an adapter, so loadTransactions
                // keeps returning early.
                if (ledgerAccounts.isEmpty()) {
                    errorText.text = "No accounts are configured to show a ledger."
                    errorText.visibility = View.VISIBLE
                    return@launch
                }

                val ctx = requireContext()
                val adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, ledgerAccounts.map { it.name })
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                accountSpinner.adapter = adapter
                // If the spinner also reports its first selection, that load and the explicit call
                // below overlap, and the cancel in loadTransactions keeps only the newer one.
                accountSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        loadTransactions()
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
                loadTransactions()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // When SessionGuard.handle returns true, it has dealt with the error itself, so no
                // message is shown here.
                if (SessionGuard.handle(requireActivity(), e)) return@launch
                errorText.text = e.message ?: "Couldn't load accounts."
                errorText.visibility = View.VISIBLE
            }
        }
    }

    private fun loadTransactions() {
        // getOrNull turns a position of -1 (nothing selected) into null, so the load stops before
        // touching the indicator or the job.
        val account = ledgerAccounts.getOrNull(accountSpinner.selectedItemPosition) ?: return
        swipeRefresh.isRefreshing = true
        errorText.visibility = View.GONE
        // A newer selection replaces the load in flight, so an older answer can't overwrite it.
        transactionsJob?.cancel()
        transactionsJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Blank date fields mean no bound on that side
                val start = startDateInput.text?.toString()?.trim()?.ifEmpty { null }
                val end = endDateInput.text?.toString()?.trim()?.ifEmpty { null }
                // The server applies the date bounds; the search text is applied afterwards in
                // applyFilter.
                allTransactions = api.getTransactions(account.id, start, end)
                applyFilter()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (SessionGuard.handle(requireActivity(), e)) return@launch
                errorText.text = e.message ?: "Couldn't load transactions."
                errorText.visibility = View.VISIBLE
            } finally {
                // The finally block also runs when the coroutine is cancelled, as the view goes
                // away or a newer load replaces it, so the indicator is left alone then.
                if (isAdded && isActive) swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun applyFilter() {
        // The query is trimmed and lowercased, and a blank query shows the whole list.
        val q = searchInput.text?.toString()?.trim()?.lowercase() ?: ""
        val filtered = if (q.isEmpty()) allTransactions
        else allTransactions.filter {
            // A row matches on its category name or its note, ignoring case; a null note never
            // matches.
            it.categoryName.lowercase().contains(q) ||
                    (it.note?.lowercase()?.contains(q) == true)
        }
        adapter.submitList(filtered)
        // The empty message also appears when a search excludes every row, not only when the fetch
        // returned nothing.
        emptyText.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
    }
}
