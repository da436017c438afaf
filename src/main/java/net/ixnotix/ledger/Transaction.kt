/*
 * Plain record of one transaction, displayed row by row by TransactionAdapter.
 */
package net.ixnotix.ledger

data class Transaction(
    val id: Int,
    val account: Int,
    val category: Int,
    val categoryName: String,
    val date: String,
    val amount: Double,
    val note: String?
)
