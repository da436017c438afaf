package net.ixnotix.ledger

/** What a successful login returns: the API token and who it belongs to. */
data class LoginResult(val token: String, val userId: Int, val userName: String)
