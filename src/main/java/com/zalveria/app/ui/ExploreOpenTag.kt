/*
 * A click callback that opens the tag screen named by a row's name field.
 */
package com.zalveria.app.ui

import org.json.JSONObject

internal class ExploreOpenTag(
    private val nav: Nav,
    private val row: JSONObject
) : Function0<Unit> {
    override fun invoke() {
        nav.push(Screen.Tag(row.optString("name")))
    }
}
