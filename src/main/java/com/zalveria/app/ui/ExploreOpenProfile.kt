/*
 * A click callback that opens the profile screen for a row's username.
 */
package com.zalveria.app.ui

import org.json.JSONObject

internal class ExploreOpenProfile(
    private val nav: Nav,
    private val row: JSONObject
) : Function0<Unit> {
    override fun invoke() {
        nav.push(Screen.Profile(row.optString("username")))
    }
}
