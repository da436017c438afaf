/*
 * Shows a list of Service entries as rows with name, due amount and a one-line summary of due,
 * closing and last-paid dates. Tapping a row hands that Service to the onClick callback. The list
 * is replaced wholesale through submitList.
 */
package net.ixnotix.ledger

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ServiceAdapter(
  private var items: List<Service> = emptyList(),
  private val onClick: (Service) -> Unit,
) : RecyclerView.Adapter<ServiceAdapter.ViewHolder>() {

  /**
   * Swaps in the whole list and redraws every row, since no per-item difference is computed.
   */
  fun submitList(newItems: List<Service>) {
    items = newItems
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.item_service, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val item = items[position]
    holder.name.text = item.name
    holder.dueAmount.text = item.dueAmount
    holder.details.text =
      "Due ${item.dueDate} · Closes ${item.closing} · Last paid ${item.lastPayDate}"
    // The listener is set again on each bind, so a recycled row reports the item now at its
    // position rather than an earlier one.
    holder.itemView.setOnClickListener { onClick(item) }
  }

  override fun getItemCount(): Int = items.size

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val name: TextView = view.findViewById(R.id.serviceName)
    val dueAmount: TextView = view.findViewById(R.id.serviceDueAmount)
    val details: TextView = view.findViewById(R.id.serviceDetails)
  }
}
