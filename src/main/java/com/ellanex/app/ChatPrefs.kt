/*
 * Stores muted and hidden flags per conversation, and hidden flags per message, as integer sets
 * kept in memory and saved as string sets in private shared preferences. A list of recent emojis
 * is kept only in preferences. init must run first, because it loads the sets. recentEmojis,
 * bumpEmoji and hideMsg read or write prefs directly, so calling them before init throws.
 */
package com.ellanex.app

import android.content.Context
import android.content.SharedPreferences

// ============= PER-CHAT PREFS =============
object ChatPrefs {
    private const val KEY_MUTED = "muted"
    private const val KEY_HIDDEN = "hidden"
    private const val KEY_HIDDEN_MSGS = "hidden_msgs"
    private lateinit var prefs: SharedPreferences
    private val muted = mutableSetOf<Int>()
    private val hidden = mutableSetOf<Int>()
    private val hiddenMsgs = mutableSetOf<Int>()
    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("ellanex_chat_flags", Context.MODE_PRIVATE)
        // Stored entries that don't parse as integers are dropped. addAll merges into the existing
        // sets, so a repeated init keeps flags already in memory.
        muted.addAll(prefs.getStringSet(KEY_MUTED, emptySet()).orEmpty().mapNotNull { it.toIntOrNull() })
        hidden.addAll(prefs.getStringSet(KEY_HIDDEN, emptySet()).orEmpty().mapNotNull { it.toIntOrNull() })
        hiddenMsgs.addAll(prefs.getStringSet(KEY_HIDDEN_MSGS, emptySet()).orEmpty().mapNotNull { it.toIntOrNull() })
    }
    @Synchronized fun isMuted(convId: Int) = convId in muted
    @Synchronized fun isHidden(convId: Int) = convId in hidden
    @Synchronized fun toggleMuted(convId: Int): Boolean {
        // Returns the new state: true once the conversation is muted, false once it is unmuted.
        val now = if (muted.contains(convId)) { muted.remove(convId); false } else { muted.add(convId); true }
        persist(); return now
    }
    @Synchronized fun hide(convId: Int) { hidden.add(convId); persist() }
    // Recently used emojis, newest first; at most 12 are kept
    private const val KEY_RECENT = "recent_emojis"
    @Synchronized
    fun recentEmojis(): List<String> = prefs.getString(KEY_RECENT, "")
        ?.split(",")?.filter { it.isNotEmpty() }.orEmpty()
    @Synchronized
    fun bumpEmoji(emoji: String) {
        val list = recentEmojis().toMutableList()
        // For example, stored "a,b,c" bumped with "b" gives "b,a,c". A new emoji pushes out the
        // thirteenth and oldest entry.
        list.remove(emoji); list.add(0, emoji)
        prefs.edit().putString(KEY_RECENT, list.take(12).joinToString(",")).apply()
    }
    @Synchronized fun hasHidden() = hidden.isNotEmpty()
    /**
     * Unhides every conversation at once.
     */
    @Synchronized fun restoreHidden() { hidden.clear(); persist() }
    /**
     * Writes only the message set and leaves the muted and hidden keys as they are.
     */
    @Synchronized fun hideMsg(id: Int) { hiddenMsgs.add(id); prefs.edit().putStringSet(KEY_HIDDEN_MSGS, hiddenMsgs.map{it.toString()}.toSet()).apply() }
    @Synchronized fun isMsgHidden(id: Int) = id in hiddenMsgs
    @Synchronized fun clearAll() { muted.clear(); hidden.clear(); hiddenMsgs.clear(); persist() }
    private fun persist() {
        // Before init, changes stay in memory only and are not saved.
        if (!::prefs.isInitialized) return
        prefs.edit()
            .putStringSet(KEY_MUTED, muted.map { it.toString() }.toSet())
            .putStringSet(KEY_HIDDEN, hidden.map { it.toString() }.toSet())
            .putStringSet(KEY_HIDDEN_MSGS, hiddenMsgs.map { it.toString() }.toSet())
            .apply()
    }
}
