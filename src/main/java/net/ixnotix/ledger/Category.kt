/*
 * A transaction category, as an id and a display name.
 */
package net.ixnotix.ledger

data class Category(val id: Int, val name: String)
