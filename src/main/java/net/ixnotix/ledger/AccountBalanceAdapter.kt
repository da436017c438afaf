/*
 * Displays the Home screen's balance rows from a list that is swapped in whole. submitList
 * replaces the list and redraws every row. Each bound row shows the name and the server-formatted
 * balance, and passes its own AccountBalance to onClick when tapped. The row layout supplies the
 * two TextViews that ViewHolder looks up once.
 */
package net.ixnotix.ledger

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The Home screen's account balances; a tap reports the row's account.
 */
class AccountBalanceAdapter(
    private val onClick: (AccountBalance) -> Unit
) : RecyclerView.Adapter<AccountBalanceAdapter.ViewHolder>() {

    private var items: List<AccountBalance> = emptyList()

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newItems: List<AccountBalance>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_account, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.balance.text = item.balance
        // The listener is set again on every bind, so a recycled view always reports the item now
        // at its position.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.accountName)
        val balance: TextView = view.findViewById(R.id.accountBalance)
    }
}
