package net.ixnotix.ledger

import java.time.LocalDate

/** One pay date with its cycle letter (A/B/S); [isCurrent] marks the pay period we are in. */
data class PayDate(val date: LocalDate, val cycle: String, val isCurrent: Boolean)
