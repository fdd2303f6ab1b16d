/*
 * Sends JSON and multipart requests to the versioned API under root, attaching the session bearer
 * token when one is held, and folds every outcome into a Result. get, post, put, delete and upload
 * all end in call, which runs the request on the IO dispatcher and parses the reply. A 401
 * received while Session still has a token posts onUnauthorized to the main thread. Transport
 * failures and unreadable files never throw to callers; they come back as Result with code 0.
 */
package com.zalveria.app.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * حداقلِ شبکهٔ برنامه: فراخوانی‌ها را با هدر Authorization: Bearer توکن سشن انجام می‌دهد.
 */
object Api {
    /** فراخوانی در پاسخ ۴۰۱ وقتی توکن سشن وجود دارد. */
    var onUnauthorized: (() -> Unit)? = null

    /**
     * One client is shared by all requests: connect waits 15 s, each read 60 s, each write 120 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /** The server; the system property zalveria.api points runs and tests at another one. */
    private val root: String get() = System.getProperty("zalveria.api") ?: "https://api.zalveria.example"

    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * Posting through this main-looper handler makes onUnauthorized always run on the main thread,
     * whatever thread call finished on.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * code 0 means no HTTP response arrived; json is null whenever the body is not a JSON object.
     */
    class Result(val code: Int, val json: JSONObject?) {
        val ok: Boolean get() = code in 200..299
        fun message(): String {
            // A non-blank server "message" wins; otherwise the text depends only on whether code
            // is 0.
            json?.optString("message")?.let { if (it.isNotBlank()) return it }
            return if (code == 0) "ارتباط با سرور برقرار نشد؛ اینترنت را بررسی کنید." else "خطایی رخ داد (کد $code)."
        }
    }

    suspend fun get(path: String) = call("GET", path, null)
    suspend fun post(path: String, body: JSONObject = JSONObject()) =
        call("POST", path, body.toString().toRequestBody(json))
    suspend fun put(path: String, body: JSONObject) =
        call("PUT", path, body.toString().toRequestBody(json))
    /**
     * DELETE is sent with an empty JSON object as its body.
     */
    suspend fun delete(path: String) = call("DELETE", path, "{}".toRequestBody(json))

    /**
     * بارگذاری چندبخشیِ فیلدها و فایل‌ها.
     * هر فایل از یک Uri خوانده می‌شود؛ نوع محتوا از ContentResolver گرفته می‌شود.
     */
    suspend fun upload(
        context: Context,
        path: String,
        fields: List<Pair<String, String>>,
        files: List<Pair<String, Uri>>,
    ): Result = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> body.addFormDataPart(k, v) }
        try {
            files.forEachIndexed { index, (field, uri) ->
                val mime = resolver.getType(uri)
                    ?: when {
                        // Only file: URIs ending in .jpg or .mp4 get a guessed type; anything else
                        // the resolver cannot type is sent as application/octet-stream.
                        uri.scheme == "file" && (uri.path ?: "").endsWith(".jpg") -> "image/jpeg"
                        uri.scheme == "file" && (uri.path ?: "").endsWith(".mp4") -> "video/mp4"
                        else -> "application/octet-stream"
                    }
                // A null stream skips just this file, but an exception thrown while reading aborts
                // the whole upload with code 0 and a local message.
                val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@forEachIndexed
                // اگر نام فایل پسوند نداشته باشد، پسوند از نوع محتوا ساخته می‌شود.
                var name = if (uri.scheme == "file") (uri.lastPathSegment ?: "file$index") else "file$index"
                // Non-file URIs take the provider's display name, keeping file<index> if the
                // provider has none.
                if (uri.scheme != "file") resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                    if (c.moveToFirst()) name = c.getString(0) ?: name
                }
                // For example, file0 with image/jpeg becomes file0.jpeg, and text/plain;
                // charset=utf-8 gives file0.plain.
                if (!name.contains('.')) name += "." + mime.substringAfter('/').substringBefore(';')
                body.addFormDataPart(field, name, bytes.toRequestBody(mime.toMediaTypeOrNull()))
            }
        } catch (_: Exception) { return@withContext Result(0, JSONObject().put("message", "خواندن فایل انتخاب‌شده ممکن نشد.")) }
        // OkHttp refuses to build a multipart body with no parts, so a placeholder field is added
        // when both lists are empty.
        if (fields.isEmpty() && files.isEmpty()) body.addFormDataPart("_", "1")
        call("POST", path, body.build())
    }

    private suspend fun call(method: String, path: String, body: RequestBody?): Result =
        withContext(Dispatchers.IO) {
            try {
                // Leading slashes are stripped, so "/activity/sync" and "activity/sync" both give
                // root/api/v1/activity/sync.
                val url = root + "/api/v1/" + path.trimStart('/')
                val builder = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("User-Agent", "ZalveRiaApp/2.9.1 (Android)")
                // The token is read on every call, so Session.save or clear affects the next
                // request.
                Session.token?.let { builder.header("Authorization", "Bearer $it") }
                if (body != null) builder.method(method, body)

                client.newCall(builder.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // An empty or non-JSON body leaves parsed null but keeps the status code.
                    val parsed = try { JSONObject(text) } catch (_: Exception) { null }
                    // A 401 with no token held, such as an anonymous request, does not trigger
                    // onUnauthorized.
                    if (resp.code == 401 && Session.token != null) {
                        main.post { onUnauthorized?.invoke() }
                    }
                    Result(resp.code, parsed)
                }
            } catch (_: Exception) {
                // Timeouts, DNS errors and bad URLs all end here as code 0.
                Result(0, null)
            }
        }
}
