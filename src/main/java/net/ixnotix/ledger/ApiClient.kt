/*
 * Wraps an HTTP JSON API in suspend calls that each build a request, run it on the IO dispatcher
 * and map the decoded JSON into model objects. Reads go through get, form writes through postForm
 * and the calculator save through postJson, and all three funnel into execute. execute parses the
 * body as an array or object and turns non-success statuses into ApiException. Requests from
 * authedRequest share one OkHttpClient and the bearer token fixed at construction, while login
 * builds its own request against the URL it is given, with no bearer header.
 */
package net.ixnotix.ledger

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin client for the Ledger REST API.
 *
 * Every authenticated request carries `Authorization: Bearer <token>`.
 * Calls are suspend functions that switch to Dispatchers.IO, so call them from a
 * coroutine scope (e.g. a ViewModel). Non-2xx responses throw [ApiException].
 */
class ApiClient(baseUrl: String, private val token: String?) {

    /**
     * Every path handed to authedRequest is appended to this, so a base of "host" plus "/accounts"
     * becomes "host/api/accounts".
     */
    private val apiBase: String = "$baseUrl/api"

    /**
     * One client is built per ApiClient and reused by every call: 15 s to connect, 20 s for each
     * read or write.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun authedRequest(path: String): Request.Builder {
        val b = Request.Builder().url("$apiBase$path")
        // With a null token the request is sent with no Authorization header at all.
        if (token != null) b.addHeader("Authorization", "Bearer $token")
        return b
    }

    /**
     * Runs a GET request and returns the parsed JSON body, either a [JSONArray]
     * or a [JSONObject]; callers cast as needed.
     */
    private suspend fun get(path: String): Any = withContext(Dispatchers.IO) {
        val request = authedRequest(path).get().build()
        // The result is whatever execute parsed, and callers cast it, so a body of the other shape
        // fails with ClassCastException rather than ApiException.
        execute(request)
    }

    /** Posts a form; entries with a null value are left out. */
    private suspend fun postForm(path: String, params: Map<String, String?>): Any =
        withContext(Dispatchers.IO) {
            val form = FormBody.Builder()
            // Iteration order of the map decides the field order in the encoded body.
            params.forEach { (k, v) -> if (v != null) form.add(k, v) }
            val request = authedRequest(path).post(form.build()).build()
            execute(request)
        }

    private suspend fun postJson(path: String, body: JSONObject): Any =
        withContext(Dispatchers.IO) {
            val rb = body.toString().toRequestBody("application/json".toMediaType())
            val request = authedRequest(path).post(rb).build()
            execute(request)
        }

    private fun execute(request: Request): Any {
        // use closes the response even when parsing or the status check throws.
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The body is parsed before the status is checked, so error responses can still supply
            // a message. A missing body becomes an empty string, which fails JSONObject parsing
            // and is reported as ApiException with the response code.
            val parsed: Any = try {
                // Only leading whitespace is skipped when spotting an array; any other body is
                // parsed as an object.
                if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
            } catch (e: Exception) {
                throw ApiException(resp.code, "Unexpected response from server")
            }
            if (!resp.isSuccessful) {
                // An object body's non-blank "error" field becomes the message; otherwise a 404,
                // for example, yields "Request failed (404)".
                val msg = (parsed as? JSONObject)?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "Request failed (${resp.code})"
                throw ApiException(resp.code, msg)
            }
            return parsed
        }
    }

    // ---------------------------------------------------------------- auth

    /** Posts the credentials as JSON and returns the issued API token. */
    suspend fun login(serverUrl: String, username: String, password: String): LoginResult =
        withContext(Dispatchers.IO) {
            // Credentials go as JSON rather than a form, to serverUrl instead of apiBase.
            val body = JSONObject().put("username", username).put("password", password)
                .toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$serverUrl/api/login")
                .post(body)
                .build()
            // The cast throws if the server answers with an array. A missing user_id falls back to
            // -1 and a missing user_name to the username that was sent.
            val obj = execute(request) as JSONObject
            LoginResult(
                token = obj.getString("api_token"),
                userId = obj.optInt("user_id", -1),
                userName = obj.optString("user_name", username)
            )
        }

    /**
     * An empty form is still posted, with the bearer token if one is set.
     */
    suspend fun logout() { postForm("/logout", emptyMap()) }

    // ---------------------------------------------------------------- reads

    suspend fun getAccounts(): List<Account> {
        val arr = get("/accounts") as JSONArray
        // Each element must be an object with an integer id; otherwise getInt throws
        // JSONException, which is not wrapped in ApiException.
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Both flags are true only for "yes" in any letter case; a missing key or any other
            // text gives false.
            Account(
                id = o.getInt("id"),
                name = o.optString("name"),
                showLedger = o.optString("showledger", "").equals("yes", ignoreCase = true),
                active = o.optString("active", "").equals("yes", ignoreCase = true)
            )
        }
    }

    suspend fun getAccountBalances(): List<AccountBalance> {
        val arr = get("/accounts/accountView") as JSONArray
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // The capitalised keys are read first and fall back to "name"; a missing balance shows
            // as the text "$0.00" and a blank url becomes null.
            AccountBalance(
                name = o.optString("Account", o.optString("name")),
                balance = o.optString("Balance", "\$0.00"),
                tooltip = o.optString("", ""),
                url = o.optString("url").takeIf { u -> u.isNotBlank() }
            )
        }
    }

    suspend fun getCategories(): List<Category> {
        val arr = get("/categories") as JSONArray
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Category(id = o.getInt("id"), name = o.optString("name"))
        }
    }

    suspend fun getServices(): List<Service> {
        val arr = get("/services") as JSONArray
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Due and closing fields stay as raw strings, with missing ones becoming empty
            // strings. A blank url becomes null.
            Service(
                id = o.getInt("id"),
                name = o.optString("name"),
                cycleDue = o.optString("cycledue"),
                closing = o.optString("closing"),
                dueDate = o.optString("duedate"),
                dueAmount = o.optString("dueamount"),
                lastPayDate = o.optString("lastpaydate"),
                cycleCheck = o.optString("cyclecheck"),
                url = o.optString("url").takeIf { it.isNotBlank() }
            )
        }
    }

    suspend fun getLinks(): List<LinkItem> {
        val arr = get("/linklist") as JSONArray
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            LinkItem(text = o.optString("text"), link = o.optString("link"))
        }
    }

    suspend fun getMotd(): String {
        val arr = get("/motd") as JSONArray
        // Only the first element's message is used, and an empty array yields the fixed default
        // text.
        return if (arr.length() > 0) arr.getJSONObject(0).optString("message") else "No message today."
    }

    suspend fun getTransactions(account: Int? = null, startDate: String? = null, endDate: String? = null): List<Transaction> {
        val parts = mutableListOf<String>()
        account?.let { parts += "account=$it" }
        if (!startDate.isNullOrBlank()) parts += "startDate=$startDate"
        if (!endDate.isNullOrBlank()) parts += "endDate=$endDate"
        // Values are joined without URL encoding. For example, account 3 plus only an endDate of
        // "x" gives "?account=3&endDate=x", and with no filters the query string is empty.
        val qs = buildString {
            if (parts.isNotEmpty()) append("?").append(parts.joinToString("&"))
        }
        val arr = get("/transactions$qs") as JSONArray
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // A missing amount reads as 0.0 and a missing account or category as 0. A blank note
            // becomes null.
            Transaction(
                id = o.getInt("id"),
                account = o.optInt("account"),
                category = o.optInt("category"),
                categoryName = o.optString("cname"),
                date = o.optString("date"),
                amount = o.optDouble("amount", 0.0),
                note = o.optString("note").takeIf { n -> n.isNotBlank() }
            )
        }
    }

    // ---------------------------------------------------------------- calculator

    /** Fetches discrete calculator rows. */
    suspend fun getCalculator(): List<CalculatorRow> {
        val resp = get("/calculator") as JSONObject
        // A response without "rows" gives an empty list, and non-numeric cells inside "values"
        // read as 0.0.
        val arr = resp.optJSONArray("rows") ?: JSONArray()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val values = o.optJSONArray("values") ?: JSONArray()
            val vs = (0 until values.length()).map { i -> values.optDouble(i, 0.0) }
            CalculatorRow(values = vs, note = o.optString("note", ""))
        }
    }

    /** Saves calculator rows (one request per whole save, not per cell). */
    suspend fun saveCalculator(rows: List<CalculatorRow>) {
        // Rows and their values keep list order, and each note is sent even when empty, all inside
        // one {"rows": [...]} body.
        val arr = JSONArray()
        rows.forEach { r ->
            val values = JSONArray().apply { r.values.forEach { put(it) } }
            arr.put(JSONObject().put("values", values).put("note", r.note))
        }
        val body = JSONObject().put("rows", arr)
        postJson("/calculator/save", body)
    }

    // ---------------------------------------------------------------- writes

    suspend fun addTransaction(account: Int, category: Int, amount: String, date: String, note: String?) {
        // A null note is dropped from the form by postForm. Amount and date are sent as the
        // strings given, unchecked.
        postForm(
            "/transactions/addTransaction",
            mapOf(
                "account" to account.toString(),
                "category" to category.toString(),
                "amount" to amount,
                "date" to date,
                "note" to note
            )
        )
    }

    suspend fun editTransaction(id: Int, account: Int, category: Int, date: String, amount: String, note: String?) {
        // Sends the same fields as addTransaction plus the id of the row being changed.
        postForm(
            "/transactions/editTransaction",
            mapOf(
                "id" to id.toString(),
                "account" to account.toString(),
                "category" to category.toString(),
                "date" to date,
                "amount" to amount,
                "note" to note
            )
        )
    }

    suspend fun deleteTransaction(id: Int) {
        // Only the id is sent, and a failure surfaces as ApiException from execute.
        postForm("/transactions/deleteTransaction", mapOf("id" to id.toString()))
    }

    suspend fun payService(account: Int, service: Int, amount: String, date: String, note: String?) {
        // Carries a service id where addTransaction carries a category.
        postForm(
            "/transactions/payServices",
            mapOf(
                "account" to account.toString(),
                "service" to service.toString(),
                "amount" to amount,
                "date" to date,
                "note" to note
            )
        )
    }

    suspend fun transferFunds(accountSend: Int, accountReceive: Int, amount: String, date: String, note: String?) {
        // Names both sides of the transfer; the amount is a single string and is not split or
        // checked here.
        postForm(
            "/transactions/transferFunds",
            mapOf(
                "accountSend" to accountSend.toString(),
                "accountReceive" to accountReceive.toString(),
                "amount" to amount,
                "date" to date,
                "note" to note
            )
        )
    }
}
