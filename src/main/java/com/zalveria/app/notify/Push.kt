package com.zalveria.app.notify

import android.content.Context
import android.content.Context.MODE_PRIVATE
import com.zalveria.app.data.Api
import com.zalveria.app.data.Session
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

// FCM is only initialised once Firebase credentials are available from the
// backend (or cached from an earlier fetch).
object Push {

    /**
     * SupervisorJob keeps one failed request from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Initialise FCM from cached credentials; no-op when push isn't configured. */
    fun initFromCache(context: Context) {
        val raw = context.getSharedPreferences("notify", MODE_PRIVATE).getString("fcm", null) ?: return
        // A malformed cached block is ignored rather than failing startup.
        runCatching { start(context, JSONObject(raw)) }
    }

    /** Build the FirebaseApp instance from a credentials block. Returns true when ready. */
    internal fun start(context: Context, cfg: JSONObject): Boolean {
        // Only the first configuration wins: once any FirebaseApp exists, a new credentials block
        // is not applied until the process restarts.
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        val appId = cfg.optString("app_id")
        val apiKey = cfg.optString("api_key")
        if (appId.isBlank() || apiKey.isBlank()) return false
        val options = FirebaseOptions.Builder()
            .setApplicationId(appId)
            .setApiKey(apiKey)
            .setProjectId(cfg.optString("project_id"))
            .setGcmSenderId(cfg.optString("sender_id"))
            .build()
        FirebaseApp.initializeApp(context.applicationContext, options)
        return true
    }

    /**
     * Fetch the credentials from the server, cache them, initialise FCM and
     * register this device's token.
     */
    fun register(context: Context) {
        // The coroutine outlives the caller, so keep the application context rather than an
        // activity.
        val app = context.applicationContext
        scope.launch {
            runCatching {
                val cfg = Api.get("push/config").json?.optJSONObject("data")
                val prefs = app.getSharedPreferences("notify", MODE_PRIVATE)
                if (cfg == null) {
                    // Push stopped being configured — forget any stale credentials.
                    prefs.edit().remove("fcm").apply()
                    return@launch
                }
                prefs.edit().putString("fcm", cfg.toString()).apply()
                // Credentials without app_id or api_key are cached but never fetch a token.
                if (!start(app, cfg)) return@launch
                FirebaseMessaging.getInstance().token.addOnSuccessListener { send(app, it) }
            }
        }
    }

    /** Register this device's FCM token against the current session. */
    fun send(context: Context, token: String) {
        // Without a session the token is neither stored nor sent.
        Session.init(context)
        if (Session.token == null) return
        // Stored before the post so unregister can still name this token if the request fails.
        context.getSharedPreferences("notify", MODE_PRIVATE).edit().putString("fcm_token", token).apply()
        scope.launch {
            Api.post("push/token", JSONObject().put("token", token).put("platform", "android"))
        }
    }

    /** Remove this device's stored token from the server. */
    suspend fun unregister(context: Context) {
        val token = context.getSharedPreferences("notify", MODE_PRIVATE).getString("fcm_token", null) ?: return
        runCatching { Api.post("push/token/remove", JSONObject().put("token", token)) }
    }
}
