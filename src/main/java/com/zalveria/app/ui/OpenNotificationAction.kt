package com.zalveria.app.ui

import org.json.JSONObject

internal class OpenNotificationAction(
    private val nav: Nav,
    private val n: JSONObject
) : Function0<Unit> {
    override fun invoke() {
        // A missing or JSON-null url opens nothing (optString would turn null into the text "null").
        nav.openLink(if (n.isNull("url")) null else n.optString("url"))
    }
}
