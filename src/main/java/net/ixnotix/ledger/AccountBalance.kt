package net.ixnotix.ledger

/** One row of the Home screen's balances, already formatted by the server. */
data class AccountBalance(val name: String, val balance: String, val tooltip: String, val url: String?)
