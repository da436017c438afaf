package net.ixnotix.ledger

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Pay calendar generation. Generates bi-weekly pay dates anchored to a
 * fixed date and tags each with a letter cycle (A/B/S) by its position
 * within its month.
 *
 * Everything here is local arithmetic off a constant anchor date -- no
 * server round-trip needed, so this works even offline.
 */
object PayDates {

  // Anchor pay date. Pay occurs every 14 days from here.
  private val ANCHOR = LocalDate.of(2025, 1, 10)

  val DISPLAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM d")

  /**
   * Takes the first 23 pay dates starting 2 months before [today],
   * tagging which one is "current" (on or before today, with the next
   * one still in the future) and which letter cycle each falls in.
   */
  fun compute(today: LocalDate = LocalDate.now()): List<PayDate> {
    // Precompute 100 bi-weekly pay dates from the anchor, with their cycle letters.
    val payFridays = ArrayList<LocalDate>()
    val cycleGroups = ArrayList<String>()
    var currentGroupMonth = -1
    var payInMonth = 0

    // 100 dates at 14 days apart reach 1386 days past the anchor; a window starting later than
    // that yields fewer than 23 entries, or none.
    for (i in 0 until 100) {
      val d = ANCHOR.plusDays(14L * i)
      payFridays.add(d)

      // Counting restarts whenever the month changes; starting at -1 makes the first date always
      // get "A".
      if (d.monthValue != currentGroupMonth) {
        currentGroupMonth = d.monthValue
        payInMonth = 1
      } else {
        payInMonth++
      }
      // 14-day spacing puts at most three dates in one month (e.g. the 1st, 15th and 29th), so "S"
      // marks the third.
      cycleGroups.add(
        when (payInMonth) {
          1 -> "A"
          2 -> "B"
          else -> "S"
        }
      )
    }

    // Start the calendar from 2 months ago so there's always a recent
    // past pay date in the list.
    val windowStart = today.minusMonths(2)

    // Inclusive of windowStart; at most 23 entries survive.
    val filtered = payFridays.indices
      .filter { payFridays[it] >= windowStart }
      .map { payFridays[it] to cycleGroups[it] }
      .take(23)

    // At most one entry is current: the last one on or before today. The final entry counts as
    // current if it has already passed, since no next date exists.
    return filtered.mapIndexed { i, (date, cycle) ->
      PayDate(
        date = date,
        cycle = cycle,
        isCurrent = date <= today &&
          // confirm the next date (if any) is still in the future
          filtered.getOrNull(i + 1)?.first?.let { today < it } ?: true
      )
    }
  }
}
