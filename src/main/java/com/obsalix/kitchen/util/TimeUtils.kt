package com.obsalix.kitchen.util

import java.time.OffsetDateTime
import java.util.Date

object TimeUtils {

    /**
     * Parses the server's ISO 8601 createdAt, with or without fractional seconds and with "Z" or
     * a numeric offset, e.g. "2026-12-17T10:15:30.123Z" or "2026-12-17T10:15:30+05:30". Null,
     * blank or unreadable text gives null instead of throwing.
     */
    fun parseDate(value: String?): Date? {
        val text = value?.trim()
        if (text.isNullOrEmpty()) return null
        return try {
            Date.from(OffsetDateTime.parse(text).toInstant())
        } catch (e: Exception) {
            // DateTimeParseException for bad text, IllegalArgumentException for a date out of
            // Date's range.
            null
        }
    }
}
