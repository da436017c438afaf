package net.ixnotix.ledger

/**
 * One service entry with its billing details, kept as display strings.
 */
data class Service(
  val id: Int,
  val name: String,
  val cycleDue: String,
  val closing: String,
  val dueDate: String,
  val dueAmount: String,
  val lastPayDate: String,
  val cycleCheck: String,
  val url: String?
)
