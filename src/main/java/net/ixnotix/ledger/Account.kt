package net.ixnotix.ledger

/** An account; only those with [showLedger] appear in the Ledgers spinner. */
data class Account(val id: Int, val name: String, val showLedger: Boolean, val active: Boolean)
