package net.ixnotix.ledger

/** A failed API call: the HTTP status code and the message to show. */
class ApiException(val code: Int, message: String) : Exception(message)
