/*
 * Holds the in-app back stack of screens as Compose state, so reading it recomposes the UI.
 * Screens are added with push or go and removed with pop or back. tab replaces the whole stack,
 * and openLink turns a URL path into a screen before pushing it.
 */
package com.zalveria.app.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue

class Nav {
    /**
     * Starts with Feed as the root. pop never removes the last entry, so current can always read
     * last().
     */
    val stack = mutableStateListOf<Screen>(Screen.Feed)
    /**
     * Counter that only tab increments, when the user re-selects the tab that is already the sole
     * root; observers can react to the change.
     */
    var refresh by mutableIntStateOf(0)
    val current: Screen get() = stack.last()
    /**
     * Skips the push when the same screen is already on top, so repeated taps don't stack
     * duplicates.
     */
    fun push(s: Screen) { if (stack.last() != s) stack.add(s) }
    /**
     * Returns false without changing anything when only the root remains, letting the caller
     * handle back itself.
     */
    fun pop(): Boolean { if (stack.size <= 1) return false; stack.removeAt(stack.lastIndex); return true }
    fun go(s: Screen) = push(s)
    fun back() = pop()
    fun tab(s: Screen) {
        // Otherwise the stack is reset to just this screen, dropping all history.
        if (stack.size == 1 && stack[0] == s) refresh++ else { stack.clear(); stack.add(s) }
    }
    // Resolve a web URL path (deep link or tapped link) to an in-app screen.
    fun openLink(url: String?) {
        // A null URL or one without a path does nothing; a trailing slash is dropped, so
        // "/posts/42/" becomes "/posts/42".
        val path = Uri.parse(url ?: return).path?.trimEnd('/') ?: return
        // Each segment is URL-decoded, so "/posts/42" gives ["posts", "42"]; the path "/" gives
        // [""].
        val seg = path.trim('/').split('/').map { Uri.decode(it) }
        // The first matching branch wins, so specific routes like "diet/plans/5" must come before
        // the bare "diet" catch-all. A non-numeric id returns without navigating.
        val screen = when {
            seg.size == 2 && (seg[0] == "" || seg[0] == "posts") -> Screen.Post(seg[1].toIntOrNull() ?: return)
            seg.size == 2 && seg[0] == "" -> Screen.Profile(seg[1])
            seg.size == 2 && seg[0] == "messages" -> Screen.Chat(seg[1])
            seg.size == 2 && seg[0] == "stories" -> Screen.Stories(seg[1])
            seg.size == 2 && seg[0] == "challenges" && seg[1] == "create" -> Screen.NewChallenge
            seg.size == 2 && seg[0] == "challenges" && seg[1] == "mine" -> Screen.Challenges
            seg.size == 2 && seg[0] == "challenges" -> Screen.Challenge(seg[1])
            seg.size == 2 && seg[0] == "tags" -> Screen.Tag(seg[1])
            seg.size == 3 && seg[0] == "diet" && seg[1] == "plans" -> Screen.DietPlan(seg[2].toIntOrNull() ?: return)
            seg.firstOrNull() == "health" -> Screen.Web("/health", "سلامت و وزن")
            seg.firstOrNull() == "create" -> Screen.NewPost
            seg.firstOrNull() == "saved" -> Screen.Saved
            seg.firstOrNull() == "notifications" -> Screen.Notifications
            // Feed and Activity switch tabs instead of pushing, and exit the function here.
            seg.firstOrNull() == "feed" -> return tab(Screen.Feed)
            path.contains("follow") && path.contains("request") -> Screen.Users("", "requests")
            seg.firstOrNull() == "wallet" -> Screen.Wallet
            seg.size == 3 && seg[0] == "workout" && seg[1] == "plans" -> Screen.WorkoutPlan(seg[2].toIntOrNull() ?: return)
            seg.firstOrNull() == "workout" -> Screen.Workout
            seg.firstOrNull() == "diet" -> Screen.Diet
            seg.firstOrNull() == "activity" -> return tab(Screen.Activity)
            seg.firstOrNull() == "messages" -> Screen.Messages
            // Any other single segment is a profile name; [""] from "/" falls to null and nothing
            // happens.
            seg.size == 1 && seg[0].isNotEmpty() -> Screen.Profile(seg[0])
            else -> null
        }
        if (screen != null) push(screen)
    }
}
