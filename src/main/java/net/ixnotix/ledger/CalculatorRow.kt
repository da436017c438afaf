package net.ixnotix.ledger

/**
 * One row of the calculator grid: the dollar values of its cost columns,
 * plus a free-text note.
 */
data class CalculatorRow(val values: List<Double>, val note: String)
