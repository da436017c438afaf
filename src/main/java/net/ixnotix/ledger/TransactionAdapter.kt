/*
 * Binds a list of Transaction records to item_transaction rows in a RecyclerView. submitList
 * replaces the whole list and redraws every row. onBindViewHolder fills in each row's category,
 * dollar amount, and date/note line. It also forwards taps to the onClick callback passed in at
 * construction.
 */
package net.ixnotix.ledger

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.util.Locale

class TransactionAdapter(
    private val onClick: (Transaction) -> Unit
) : RecyclerView.Adapter<TransactionAdapter.ViewHolder>() {

    private var items: List<Transaction> = emptyList()
    /**
     * One formatter is shared by all rows and fixed to the US locale, so 12.5 shows as $12.50
     * whatever the device locale is.
     */
    private val currency = NumberFormat.getCurrencyInstance(Locale.US)

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newItems: List<Transaction>) {
        items = newItems
        // Full refresh without diffing, so every visible row is rebound on each submit.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trx = items[position]
        val ctx = holder.itemView.context

        holder.category.text =
            if (trx.categoryName.isNotBlank()) trx.categoryName else "Uncategorized"

        holder.amount.text = currency.format(trx.amount)
        holder.amount.setTextColor(
            ContextCompat.getColor(
                ctx,
                if (trx.amount < 0) R.color.gold else R.color.text_primary
            )
        )

        holder.details.text = buildString {
            append(trx.date)
            // The separator is added only for a non-blank note, so a note of "lunch" gives the
            // date followed by " · lunch".
            if (!trx.note.isNullOrBlank()) {
                append(" · ")
                append(trx.note)
            }
        }

        // Set on every bind because recycled holders would otherwise keep the previous row's
        // transaction.
        holder.itemView.setOnClickListener { onClick(trx) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val category: TextView = view.findViewById(R.id.trxCategory)
        val amount: TextView = view.findViewById(R.id.trxAmount)
        val details: TextView = view.findViewById(R.id.trxDetails)
    }
}
