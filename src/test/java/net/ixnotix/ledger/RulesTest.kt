/*
 * Tests ApiClient's error mapping against the shared mock server, and the PayDates arithmetic
 * directly. failure overrides the motd route with a given body and status, calls getMotd
 * synchronously and returns the ApiException it threw. The pay date test pins the reference day,
 * so the results do not depend on the clock.
 */
package net.ixnotix.ledger

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the jobs: ApiClient's error handling and the pay date arithmetic. */
class RulesTest : AppTest() {

    private fun failure(body: String, code: Int): ApiException {
        routes["GET /api/motd"] = ok(body, code)
        // The cast makes the test fail if any other exception type is thrown.
        return runCatching { runBlocking { ApiClient(serverUrl, "t").getMotd() } }.exceptionOrNull() as ApiException
    }

    @Test
    fun apiErrorsCarryTheServersMessageOrAFallback() {
        // A JSON body with an error field gives that message and keeps the status code.
        assertEquals(422 to "Bad date", failure("""{"error":"Bad date"}""", 422).let { it.code to it.message })
        // JSON without an error field falls back to a message built from the status.
        assertEquals("Request failed (500)", failure("{}", 500).message)
        // A body that is not JSON is reported as unexpected, even with a 200 status.
        assertEquals("Unexpected response from server", failure("<html>oops</html>", 200).message)
        assertEquals("Unexpected response from server", failure("", 502).message)
    }

    @Test
    fun payDatesStartTwoMonthsBackWithCyclesByPositionInTheMonth() {
        val dates = PayDates.compute(LocalDate.of(2025, 7, 1))
        // The list always holds 23 dates, starting two months before the reference day.
        assertEquals(23, dates.size)
        assertEquals(
            listOf("2025-05-02 A", "2025-05-16 B", "2025-05-30 S", "2025-06-13 A", "2025-06-27 B", "2025-07-11 A"),
            dates.take(6).map { "${it.date} ${it.cycle}" }
        )
        // The current date is the latest pay date on or before the reference day.
        assertEquals(listOf(LocalDate.of(2025, 6, 27)), dates.filter { it.isCurrent }.map { it.date })
        val onPayDay = PayDates.compute(LocalDate.of(2025, 7, 11))
        // On a pay day itself, that day is the current one.
        assertEquals(listOf(LocalDate.of(2025, 7, 11)), onPayDay.filter { it.isCurrent }.map { it.date })
        assertTrue(onPayDay.first().date >= LocalDate.of(2025, 5, 11))
    }
}
