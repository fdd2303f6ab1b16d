/*
 * Records post impressions and sends them in the background: seen drops repeat ids through sent,
 * parks each new id in queue, and the first call starts an endless IO loop that calls flush.
 */
package com.zalveria.app.ui

import com.zalveria.app.data.Api
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Batches impressions: seen post ids are queued once each and flushed
 * every five seconds to posts/views, grouped by source.
 */
object ViewTracker {
    private val queue = ConcurrentHashMap<Int, String>() // id -> source
    private val sent = Collections.synchronizedSet(LinkedHashSet<Int>())
    private var started = false

    fun seen(id: Int, source: String) {
        // sent is never cleared, so an id seen again with another source keeps only its first
        // source.
        if (sent.add(id)) queue[id] = source
        if (!started) {
            started = true
            CoroutineScope(Dispatchers.IO).launch {
                while (true) {
                    delay(5000)
                    flush()
                }
            }
        }
    }

    private suspend fun flush() {
        if (queue.isEmpty()) return
        val snapshot = HashMap(queue)
        // Removing only the copied keys leaves ids queued after the copy for the next flush.
        snapshot.keys.forEach { queue.remove(it) }
        snapshot.entries.groupBy { it.value }.forEach { (src, entries) ->
            val body = JSONObject()
                .put("source", src)
                .put("ids", JSONArray(entries.map { it.key }))
            Api.post("posts/views", body)
        }
    }
}
