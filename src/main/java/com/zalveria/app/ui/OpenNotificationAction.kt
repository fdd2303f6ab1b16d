package com.zalveria.app.ui

import org.json.JSONObject

internal class OpenNotificationAction(
    private val nav: Nav,
    private val n: JSONObject
) : Function0<Unit> {
    override fun invoke() {
        // optString never throws on a missing key; the result goes straight to openLink.
        nav.openLink(n.optString("url"))
    }
}
