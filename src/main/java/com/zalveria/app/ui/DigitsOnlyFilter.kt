package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class DigitsOnlyFilter(private val value: MutableState<String>) : (String) -> Unit {

    override operator fun invoke(v: String) {
        // Persian digits become ASCII digits, then only digits and '.' are kept
        val s =
            v.map { if (it in '۰'..'۹') it - 1776 + 48 else it }
                .joinToString("")
                .filter { it.isDigit() || it == '.' }
        // The 9-character cap applies after filtering, so "۱۲a.5" becomes "12.5".
        value.value = s.take(9)
    }

}
