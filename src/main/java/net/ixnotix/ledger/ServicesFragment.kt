/*
 * Shows a pull-to-refresh list of services fetched from the API, and opens a service's URL when it
 * is tapped. onViewCreated builds the ApiClient from stored preferences, wires the views and
 * adapter, then calls loadData, which the swipe gesture also triggers. loadData runs the request
 * in the view's lifecycle scope and either fills the list or shows an error. It then stops the
 * spinner if the fragment is still added.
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class ServicesFragment : Fragment(R.layout.fragment_services) {

    private lateinit var api: ApiClient
    private lateinit var adapter: ServiceAdapter

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var errorText: TextView
    private lateinit var emptyText: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = requireContext()
        // Rebuilt on every view creation, so it uses the server URL and token stored in Prefs at
        // that moment.
        api = ApiClient(Prefs.requireServerUrl(ctx), Prefs.getApiToken(ctx))

        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        errorText = view.findViewById(R.id.errorText)
        emptyText = view.findViewById(R.id.emptyText)

        adapter = ServiceAdapter { service ->
            // Tapping a service opens its URL; any failure to start the
            // activity is silently ignored.
            service.url?.let { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
        }

        view.findViewById<RecyclerView>(R.id.servicesRecycler).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = this@ServicesFragment.adapter
        }

        swipeRefresh.setOnRefreshListener { loadData() }
        loadData()
    }

    private fun loadData() {
        // Shows the spinner and hides any earlier error first, so a retry after a failure starts
        // with a clean screen.
        swipeRefresh.isRefreshing = true
        errorText.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val services = api.getServices()
                adapter.submitList(services)
                emptyText.visibility = if (services.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If this is an expired-session error, bounce the user back to
                // LoginActivity instead of showing a generic message.
                if (!SessionGuard.handle(requireActivity(), e)) {
                    // Uses a fixed message when the exception carries none.
                    errorText.text = e.message ?: "Couldn't load services."
                    errorText.visibility = View.VISIBLE
                }
            } finally {
                // The finally block also runs on cancellation, so the spinner is touched only
                // while the fragment is still added.
                if (isAdded) swipeRefresh.isRefreshing = false
            }
        }
    }
}
