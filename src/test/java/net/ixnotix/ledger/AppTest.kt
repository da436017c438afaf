/*
 * Base class for the Robolectric tests, giving each test a local MockWebServer and helpers to
 * drive the app. A test may overwrite entries in routes before starting the app, and the
 * dispatcher looks each request up by method and path. start follows the activity chain from
 * LoginActivity to the wanted screen. settle pumps the main looper until a condition holds or the
 * app and server go quiet. requests drains what the server received, so a test usually calls it
 * once to discard load traffic and again to read what its own action sent. Uncaught main-thread
 * exceptions are collected and rethrown after the test, which makes a background crash fail it.
 */
package net.ixnotix.ledger

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** Shared set-up: a MockWebServer answering the ledger API with small JSON, and the app's start. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A new server for each test instance, started in startServer and shut down in stopServer.
     */
    val server = MockWebServer()

    /** "METHOD /path" (no query) to the answer; a missing route answers 404. */
    val routes = mutableMapOf(
        "GET /api/motd" to ok("""[{"message":"Pay the rent"}]"""),
        "GET /api/accounts/accountView" to ok("""[{"Account":"Checking","Balance":"$90.00","url":"https://bank.test/c"}]"""),
        "GET /api/accounts" to ok(
            """[{"id":1,"name":"Checking","showledger":"yes","active":"yes"},
               {"id":2,"name":"Savings","showledger":"yes","active":"yes"},
               {"id":3,"name":"Cash","showledger":"no","active":"yes"}]"""
        ),
        "GET /api/categories" to ok("""[{"id":5,"name":"Food"},{"id":6,"name":"Rent"}]"""),
        "GET /api/services" to ok(
            """[{"id":4,"name":"Power","cycledue":"Monthly","closing":"2026-12-20","duedate":"2026-12-28",
               "dueamount":"$84.20","lastpaydate":"2026-11-27","cyclecheck":"A","url":"https://power.test"}]"""
        ),
        "GET /api/linklist" to ok("""[{"text":"Bank","link":"https://bank.test"}]"""),
        "GET /api/transactions" to ok(
            """[{"id":11,"account":2,"category":6,"cname":"Rent","date":"2026-12-01","amount":-500.0,"note":"December"},
               {"id":12,"account":2,"category":5,"cname":"","date":"2026-12-03","amount":20.5,"note":""},
               {"id":13,"account":2,"category":5,"cname":"Food","date":"2026-12-05","amount":3.0,"note":"market"}]"""
        ),
        "GET /api/calculator" to ok("""{"rows":[{"values":[10,0,2.5,0],"note":"rent"}]}"""),
    )

    fun ok(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    /** What the app threw on the main thread outside any caller, as a crash would. */
    private val crashes = mutableListOf<Throwable>()

    @Before
    fun startServer() {
        // Catches exceptions that escape a coroutine on the main thread, which Robolectric would
        // otherwise not report against the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes["${request.method} ${request.path!!.substringBefore('?')}"] ?: ok("""{"error":"No route"}""", 404)
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.shutdown()
        Thread.currentThread().uncaughtExceptionHandler = null
        // Rethrown only after shutdown and handler reset, so one crashing test cannot leak its
        // state into the next.
        crashes.firstOrNull()?.let { throw it }
    }

    /**
     * The trailing slash is trimmed so the app can append "/api/..." paths to the URL.
     */
    val serverUrl: String get() = server.url("/").toString().trimEnd('/')

    fun signIn() {
        Prefs.setServerUrl(app, serverUrl)
        // The tests that check requests expect the token "tok-1" in the Authorization header.
        Prefs.saveSession(app, "tok-1", "Ann", 7)
    }

    /** Builds the launcher and each activity it starts, as the system would, up to the first [T]. */
    inline fun <reified T : Activity> start(): T {
        // Every activity in the chain must start another one until a T is reached.
        var activity: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        while (activity !is T) {
            val next = shadowOf(activity).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
        }
        settle()
        return activity
    }

    /** Runs the main looper until [done] holds, or else until it and the server have been quiet a while. */
    fun settle(done: () -> Boolean = { false }) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 5000
        var quietSince = System.currentTimeMillis()
        var seen = -1
        while (System.currentTimeMillis() < deadline) {
            // The server answers on its own thread, so the looper is idled repeatedly until the
            // coroutines waiting on those answers resume.
            looper.idle()
            if (done()) return
            // Any new request restarts the quiet timer. For example, a load that issues three
            // requests 100 ms apart returns about 300 ms after the last one, or at the 5 s
            // deadline.
            if (server.requestCount != seen) {
                seen = server.requestCount
                quietSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - quietSince > 300) return
            Thread.sleep(20)
        }
    }

    /** The requests the server took since the last call, in order. */
    fun requests(): List<RecordedRequest> =
        generateSequence { server.takeRequest(100, TimeUnit.MILLISECONDS) }.toList()

    /**
     * Decodes an application/x-www-form-urlencoded body into a map. Reading consumes the request's
     * body buffer, so each request is parsed once.
     */
    fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split("&").filter { it.isNotEmpty() }
            .associate { java.net.URLDecoder.decode(it.substringBefore("="), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()
}
