/*
 * Turns numbers, distances, durations and elapsed times into text with Persian digits. Each
 * formatter first builds ASCII text with Locale.US so the digits and separators are predictable.
 * It then passes that text through String.fa, which swaps only the characters 0 to 9. The
 * plain-call functions just forward to the extension forms.
 */
package com.zalveria.app.ui

import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.max

private val DIGITS = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')

/**
 * Signs, separators and letters pass through unchanged.
 */
fun String.fa(): String =
    map { c -> if (c in '0'..'9') DIGITS[c - '0'] else c }
        .joinToString("")

fun Int.fa(): String = toString().fa()
fun Long.fa(): String = toString().fa()

// The same helpers in the plain-call form that the screens use: fa(x), fa1(x), km2(x)...
@JvmName("faOf") fun fa(s: String): String = s.fa()
@JvmName("faOf") fun fa(n: Int): String = n.fa()
@JvmName("faOf") fun fa(n: Long): String = n.fa()
@JvmName("faGroupedOf") fun faGrouped(n: Int): String = n.faGrouped()
@JvmName("fa1Of") fun fa1(d: Double): String = d.fa1()
@JvmName("km2Of") fun km2(m: Int): String = m.km2()
@JvmName("durationTextOf") fun durationText(sec: Int): String = sec.durationText()

fun Int.faGrouped(): String {
    // 1234567 becomes "1,234,567" before the digits are converted, and the commas are kept.
    return String.format(Locale.US, "%,d", this).fa()
}

fun Double.fa1(): String =
    String.format(Locale.US, "%.1f", this).replace('.', '\u066b').fa()

fun Int.km2(): String =
    String.format(Locale.US, "%.2f", this / 1000.0).replace('.', '\u066b').fa()

/**
 * Seconds are truncated: 3725 gives h = 1 and m = "02". With less than an hour, 30 seconds still
 * shows 1 minute because of max.
 */
fun Int.durationText(): String {
    val h = this / 3600
    val m = (this % 3600) / 60
    return if (h > 0) "${h.fa()}:${m.toString().padStart(2, '0').fa()} \u0633\u0627\u0639\u062a"
    else "${max(1, m).fa()} \u062f\u0642\u06cc\u0642\u0647"
}

fun timeAgo(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        val t = OffsetDateTime.parse(iso)
        val now = OffsetDateTime.now()
        // A future time gives a negative count and takes the first branch. A count of 90 shows as
        // 1 in the hour bucket, and text that does not parse returns "".
        val d = ChronoUnit.MINUTES.between(t, now)
        when {
            d < 1 -> "\u0627\u06a9\u0646\u0648\u0646"
            d < 60 -> "${d.fa()} \u062f\u0642\u06cc\u0642\u0647 \u067e\u06cc\u0634"
            d < 1440 -> "${(d / 60).fa()} \u0633\u0627\u0639\u062a \u067e\u06cc\u0634"
            else -> "${(d / 1440).fa()} \u0631\u0648\u0632 \u067e\u06cc\u0634"
        }
    } catch (e: Exception) {
        ""
    }
}
