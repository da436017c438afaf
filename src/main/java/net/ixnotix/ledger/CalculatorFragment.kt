/*
 * Loads a saved grid from the server into a fixed block of editable rows, keeps per-column footer
 * totals in step with edits, and sends the whole grid back on save. onViewCreated builds the
 * client and wires the buttons, then loadData fetches the grid and runs buildRows followed by
 * updateTotals. buildRows replaces the rows list that updateTotals, save and the clear button all
 * read. Totals and saved values both go through columnValue, so a cell that doesn't parse counts
 * as 0 in both. Network errors go to SessionGuard first and are shown here only when it doesn't
 * handle them.
 */
package net.ixnotix.ledger

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

/**
 * The scratch-pad calculator: a 20x4 grid of dollar cells with a final
 * "notes" column, plus a live total row at the bottom. Grid size is fixed.
 * Totals re-compute locally as the user types; "Save" persists the whole grid
 * to the server, and "Clear" wipes everything but only takes effect on
 * the next save.
 */
class CalculatorFragment : Fragment(R.layout.fragment_calculator) {
    /**
     * Built in onViewCreated from the stored server URL and token, so loadData and save must not
     * run before that.
     */
    private lateinit var api: ApiClient
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var errorText: TextView
    private lateinit var rowsContainer: LinearLayout
    /**
     * Footer views indexed by column; updateTotals writes totals[c] for every c below columnCount,
     * so this list needs at least that many entries.
     */
    private lateinit var totals: List<TextView>

    /**
     * buildRows always builds exactly this many rows, whatever the server returns: saved rows past
     * it are dropped and missing ones show blank.
     */
    private val rowCount = 20
    private val columnCount = 4
    /**
     * Formats column sums as US dollars, e.g. 1234.5 renders as "$1,234.50".
     */
    private val currency: NumberFormat = NumberFormat.getCurrencyInstance(Locale.US)

    /** Each row's four numeric cells plus its note cell, in order. */
    private var rows: List<RowViews> = emptyList()

    private class RowViews(val cols: List<EditText>, val note: EditText)

    /** A TextWatcher that only cares about text changes (ignores the rest). */
    private class SimpleWatcher(private val onChanged: () -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // Fires on every keystroke, so totals refresh while the user types rather than on focus
        // loss.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChanged()
        override fun afterTextChanged(s: Editable?) {}
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        api = ApiClient(Prefs.requireServerUrl(ctx), Prefs.getApiToken(ctx))

        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        errorText = view.findViewById(R.id.errorText)
        rowsContainer = view.findViewById(R.id.rowsContainer)
        totals = listOf(
            view.findViewById(R.id.total0),
            view.findViewById(R.id.total1),
            view.findViewById(R.id.total2),
            view.findViewById(R.id.total3),
        )

        view.findViewById<View>(R.id.saveButton).setOnClickListener { save() }
        // Each setText here fires that cell's watcher; the explicit updateTotals after the loop
        // still renders the footer when rows is empty.
        view.findViewById<View>(R.id.clearButton).setOnClickListener {
            for (row in rows) {
                for (cell in row.cols) cell.setText("")
                row.note.setText("")
            }
            updateTotals()
            Toast.makeText(ctx, "Cleared. Tap Save to keep it this way.", Toast.LENGTH_SHORT).show()
        }

        // Refreshing rebuilds every row from the server, so unsaved edits are discarded.
        swipeRefresh.setOnRefreshListener { loadData() }
        loadData()
    }

    private fun loadData() {
        swipeRefresh.isRefreshing = true
        errorText.visibility = View.GONE
        // Runs in the view's lifecycle scope, so the request is cancelled if the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val grid = api.getCalculator()
                buildRows(grid)
                updateTotals()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A true result means SessionGuard dealt with the error; only otherwise is the
                // message shown inline.
                if (!SessionGuard.handle(requireActivity(), e)) {
                    errorText.text = e.message ?: "Couldn't load the calculator."
                    errorText.visibility = View.VISIBLE
                }
            } finally {
                // The finally block can run after the fragment is detached, so the view is touched
                // only while it is still added.
                if (isAdded) swipeRefresh.isRefreshing = false
            }
        }
    }

    /** Inflates [rowCount] blank-or-prefilled rows under the grid. */
    private fun buildRows(saved: List<CalculatorRow>) {
        // Drops the old row views and their watchers so a reload doesn't stack a second grid.
        rowsContainer.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val built = ArrayList<RowViews>(rowCount)
        for (r in 0 until rowCount) {
            val rowView = inflater.inflate(R.layout.item_calculator_row, rowsContainer, false)
            val cols = listOf<EditText>(
                rowView.findViewById(R.id.col0),
                rowView.findViewById(R.id.col1),
                rowView.findViewById(R.id.col2),
                rowView.findViewById(R.id.col3),
            )
            val note: EditText = rowView.findViewById(R.id.noteInput)
            val savedRow = saved.getOrNull(r)
            // A missing or 0.0 value leaves the cell empty; 12.0 shows as "12" and 3.5 as "3.5".
            // The watcher is attached after prefilling, so loading doesn't recompute totals per
            // cell; loadData calls updateTotals once afterwards.
            for ((c, cell) in cols.withIndex()) {
                val value = savedRow?.values?.getOrNull(c) ?: 0.0
                if (value != 0.0) {
                    cell.setText(formatPlain(value))
                }
                cell.addTextChangedListener(SimpleWatcher { updateTotals() })
            }
            savedRow?.note?.takeIf { it.isNotEmpty() }?.let { note.setText(it) }
            rowsContainer.addView(rowView)
            built.add(RowViews(cols, note))
        }
        // Swapped in only after all rows exist, so updateTotals and save never see a half-built
        // grid.
        rows = built
    }

    /**
     * Whitespace is trimmed; blank or unparseable text such as "abc" or "$5" yields 0.0, while
     * "1e3" parses to 1000.0.
     */
    private fun columnValue(cell: EditText): Double =
        cell.text?.toString()?.trim()?.toDoubleOrNull() ?: 0.0

    /** Whole numbers without a trailing ".0", fractions kept as typed/parsed. */
    private fun formatPlain(value: Double): String =
        if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()

    /** Re-computes and renders the footer totals from the current grid state. */
    private fun updateTotals() {
        // Sums one column across every row; with no rows each total shows "$0.00".
        for (c in 0 until columnCount) {
            var sum = 0.0
            for (row in rows) sum += columnValue(row.cols[c])
            totals[c].text = currency.format(sum)
        }
    }

    /**
     * The grid is read from the views before the coroutine starts, so edits made while the request
     * is in flight aren't sent. Each row sends four values, with empty cells as 0.0, and its note
     * as typed.
     */
    private fun save() {
        val ctx = requireContext()
        val grid = rows.map { row ->
            CalculatorRow(
                values = row.cols.map { columnValue(it) },
                note = row.note.text?.toString() ?: "",
            )
        }
        // Same error routing as loadData, but failures appear as a toast instead of the inline
        // error text.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                api.saveCalculator(grid)
                Toast.makeText(ctx, "Saved.", Toast.LENGTH_SHORT).show()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!SessionGuard.handle(requireActivity(), e)) {
                    Toast.makeText(ctx, e.message ?: "Save failed.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
