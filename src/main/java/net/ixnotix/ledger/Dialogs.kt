package net.ixnotix.ledger

import java.time.format.DateTimeFormatter

/** The format ledger dates cross the wire in. */
internal val ISO_DATE: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
