/*
 * Shows the home screen. It builds an API client from saved preferences, loads a message, account
 * balances, lookup lists and links in parallel, and renders them. The three action buttons open
 * dialogs that receive the cached accounts, categories and services, and call loadData when they
 * finish, so the screen reloads after each action. Pull-to-refresh runs the same load. A failure
 * goes to SessionGuard first and is shown inline only if SessionGuard does not handle it.
 */
package net.ixnotix.ledger

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class HomeFragment : Fragment(R.layout.fragment_home) {

    private lateinit var api: ApiClient
    private lateinit var accountsAdapter: AccountBalanceAdapter

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var errorText: TextView
    private lateinit var motdText: TextView
    private lateinit var dateText: TextView
    private lateinit var linksChipGroup: ChipGroup

    // Cached lookup data for the action dialogs.
    private var accounts: List<Account> = emptyList()
    /**
     * These lists are assigned one after another inside loadData. If an await fails, the lists
     * after it keep their previous values, which stay empty until a load succeeds.
     */
    private var categories: List<Category> = emptyList()
    private var services: List<Service> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = requireContext()
        // The server URL and token are read once each time the view is created, so changed
        // preferences apply only after the view is recreated.
        api = ApiClient(Prefs.requireServerUrl(ctx), Prefs.getApiToken(ctx))

        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        errorText = view.findViewById(R.id.errorText)
        motdText = view.findViewById(R.id.motdText)
        dateText = view.findViewById(R.id.dateText)
        linksChipGroup = view.findViewById(R.id.linksChipGroup)

        // Tapping an account whose url is null does nothing.
        accountsAdapter = AccountBalanceAdapter { account -> account.url?.let { openUrl(it) } }
        view.findViewById<RecyclerView>(R.id.accountsRecycler).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = accountsAdapter
        }

        view.findViewById<View>(R.id.addTransactionButton).setOnClickListener {
            // The dialog receives the lists cached at the moment of the click, and its callback
            // reloads the whole screen.
            Dialogs.showAddTransaction(ctx, viewLifecycleOwner.lifecycleScope, api, accounts, categories) { loadData() }
        }
        view.findViewById<View>(R.id.transferButton).setOnClickListener {
            Dialogs.showTransferFunds(ctx, viewLifecycleOwner.lifecycleScope, api, accounts) { loadData() }
        }
        view.findViewById<View>(R.id.payBillsButton).setOnClickListener {
            Dialogs.showPayBill(ctx, viewLifecycleOwner.lifecycleScope, api, accounts, services) { loadData() }
        }

        swipeRefresh.setOnRefreshListener { loadData() }
        loadData()
    }

    private fun openUrl(url: String) {
        // runCatching swallows launch failures, such as when no app can handle the URL, so a bad
        // link does not crash the fragment.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    private fun loadData() {
        swipeRefresh.isRefreshing = true
        errorText.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Fire all requests in parallel for the home screen.
                coroutineScope {
                    // Inside coroutineScope, a failure in any request cancels the others and is
                    // rethrown to the catch below, so the screen is updated fully or only up to
                    // the first failed await.
                    val motd = async { api.getMotd() }
                    val balances = async { api.getAccountBalances() }
                    val acctList = async { api.getAccounts() }
                    val cats = async { api.getCategories() }
                    val svcs = async { api.getServices() }
                    val links = async { api.getLinks() }

                    motdText.text = motd.await()
                    // The pattern gives the full weekday, the abbreviated month, an unpadded day
                    // and a four-digit year, using the device clock and default locale.
                    dateText.text = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, MMM d, yyyy"))
                    accountsAdapter.submitList(balances.await())
                    accounts = acctList.await()
                    categories = cats.await()
                    services = svcs.await()
                    renderLinks(links.await())
                }
            } catch (e: CancellationException) {
                // Rethrowing lets the scope's cancellation, for example when the view is
                // destroyed, end quietly instead of showing an error.
                throw e
            } catch (e: Exception) {
                if (!SessionGuard.handle(requireActivity(), e)) {
                    errorText.text = e.message ?: "Couldn't load your ledger. Pull down to try again."
                    errorText.visibility = View.VISIBLE
                }
            } finally {
                // The isAdded check skips the spinner update after the fragment has been detached.
                if (isAdded) swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun renderLinks(links: List<LinkItem>) {
        // Old chips are cleared first so that repeated loads do not stack duplicate links.
        linksChipGroup.removeAllViews()
        links.forEach { item ->
            val chip = Chip(requireContext()).apply {
                text = item.text
                isClickable = true
                setOnClickListener { openUrl(item.link) }
            }
            linksChipGroup.addView(chip)
        }
    }
}
