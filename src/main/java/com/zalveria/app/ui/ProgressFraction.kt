/*
 * Turns the JSON percent field into a 0–1 fraction: 150 gives 1, and a missing field gives 0.
 */
package com.zalveria.app.ui

import org.json.JSONObject

internal class ProgressFraction(private val progress: JSONObject) : () -> Float {

    override operator fun invoke(): Float =
        (progress.optInt("percent") / 100f).coerceIn(0f, 1f)

}
