/*
 * Keeps the access token in memory and in private "session" preferences: init loads it once, and
 * save and clear update both copies.
 */
package com.zalveria.app.data

import android.content.Context
import android.content.SharedPreferences

/** کلید دسترسی کاربر، با SharedPreferences نگه‌داری می‌شود. */
object Session {
    private var prefs: SharedPreferences? = null

    /**
     * Volatile so that writes become visible to the IO threads where Api.call reads the token.
     */
    @Volatile
    var token: String? = null
        private set

    fun init(context: Context) {
        // Later calls do nothing, so the stored value never overwrites a newer in-memory token.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)
        token = prefs?.getString("token", null)
    }

    fun save(value: String) {
        token = value
        // Before init, prefs is null and only the in-memory token changes.
        prefs?.edit()?.putString("token", value)?.apply()
    }

    fun clear() {
        token = null
        prefs?.edit()?.remove("token")?.apply()
    }
}
