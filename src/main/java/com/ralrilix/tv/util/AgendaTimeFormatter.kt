/*
 * Converts an "HH:mm" agenda time from a fixed source offset to the device's current offset,
 * wrapping past midnight, and prints it as 24-hour text or, for a listed set of device offsets, as
 * 12-hour am/pm text.
 */
package com.ralrilix.tv.util

import java.util.Locale
import java.util.TimeZone

object AgendaTimeFormatter {
    /**
     * Device offsets in minutes; only an exact match selects formatAmPm.
     */
    private val amPmOffsets = setOf(600, 570, -300, -420, -480, -540, -600, -660)
    private const val SOURCE_TIMEZONE_OFFSET_MINUTES = 60
    private const val MINUTES_PER_DAY = 24 * 60

    fun format(rawTime: String?): String? {
        if (rawTime.isNullOrBlank()) return rawTime

        val parts = rawTime.split(":", limit = 2)
        // Anything that does not split into two integers comes back unchanged, so "20:30:00" is
        // returned as is because "30:00" fails to parse.
        if (parts.size != 2) return rawTime

        val hours = parts[0].toIntOrNull() ?: return rawTime
        val minutes = parts[1].toIntOrNull() ?: return rawTime
        val sourceMinutes = hours * 60 + minutes
        val deviceOffsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
        // Adding MINUTES_PER_DAY before the second modulo keeps negative sums in 0..1439; e.g.
        // "20:30" at offset -300 gives 1230 - 300 - 60 = 870, so 14:30, shown as "2:30pm".
        val adjustedMinutes = ((sourceMinutes + deviceOffsetMinutes - SOURCE_TIMEZONE_OFFSET_MINUTES) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY
        val adjustedHours = adjustedMinutes / 60
        val adjustedRemainderMinutes = adjustedMinutes % 60

        return if (deviceOffsetMinutes in amPmOffsets) {
            formatAmPm(adjustedHours, adjustedRemainderMinutes)
        } else {
            String.format(Locale.US, "%02d:%02d", adjustedHours, adjustedRemainderMinutes)
        }
    }

    private fun formatAmPm(hours: Int, minutes: Int): String {
        val period = if (hours >= 12) "pm" else "am"
        val displayHour = when {
            // Midnight prints as 12am and noon as 12pm.
            hours == 0 -> 12
            hours > 12 -> hours - 12
            else -> hours
        }
        return String.format(Locale.US, "%d:%02d%s", displayHour, minutes, period)
    }
}
