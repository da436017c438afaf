package net.ixnotix.ledger

/** A link chip on the Home screen. */
data class LinkItem(val text: String, val link: String)
