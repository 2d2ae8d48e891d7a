package ir.ixleza.wallet.data

import android.content.Context
import java.io.File
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Local store for incoming admin announcements.
 * Persists up to 20 entries in `filesDir/announcements.json`, deduplicated by id.
 */
object AnnouncementStore {
    // Unread entries older than this (48h) can be expired via [expireOlderThan],
    // which marks them read while keeping them in the list.
    const val BANNER_TTL_MS = 48 * 60 * 60 * 1000L

    @Serializable
    data class Entry(
        val id: String,
        val title: String,
        val body: String,
        val image: String?,
        val ts: Long,
        val read: Boolean = false,
        // Server broadcast id, if the entry came from one.
        val serverId: String? = null,
    )

    private var appCtx: Context? = null
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var entries: MutableList<Entry> = mutableListOf()
    private var loaded = false

    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    private fun file(): File? = appCtx?.let { File(it.filesDir, "announcements.json") }

    @Synchronized
    private fun ensureLoaded() {
        if (loaded) return
        // Set before reading, so a failed, corrupt or pre-init load is never retried. The list
        // then stays empty and the next persist overwrites the file.
        loaded = true
        runCatching {
            // runCatching is inline, so this return leaves ensureLoaded, not just the lambda.
            val f = file() ?: return
            if (f.exists()) {
                entries = json.decodeFromString<List<Entry>>(f.readText()).toMutableList()
            }
        }
    }

    @Synchronized
    private fun persist() {
        runCatching {
            val f = file() ?: return
            f.parentFile?.mkdirs()
            f.writeText(json.encodeToString<List<Entry>>(entries.toList()))
        }
    }

    /** Adds a new entry if its id isn't already present. Returns true if newly added. */
    @Synchronized
    fun add(entry: Entry): Boolean {
        ensureLoaded()
        if (entries.any { it.id == entry.id }) return false
        // Newest first, so trimming from the tail drops the oldest. An evicted id can be added
        // again later.
        entries.add(0, entry)
        while (entries.size > 20) entries.removeAt(entries.size - 1)
        persist()
        return true
    }

    @Synchronized
    fun list(): List<Entry> { ensureLoaded(); return entries.toList() }

    @Synchronized
    fun latestUnread(): Entry? { ensureLoaded(); return entries.firstOrNull { !it.read } }

    @Synchronized
    fun markRead(id: String) {
        ensureLoaded()
        val i = entries.indexOfFirst { it.id == id }
        if (i >= 0) { entries[i] = entries[i].copy(read = true); persist() }
    }

    @Synchronized
    fun markAllRead() {
        ensureLoaded()
        // Skips the file write when nothing would change.
        if (entries.all { it.read }) return
        entries = entries.map { it.copy(read = true) }.toMutableList()
        persist()
    }

    /** Expire unread entries older than [maxAgeMs] by marking them read.
     *  Returns how many were expired. */
    @Synchronized
    fun expireOlderThan(maxAgeMs: Long): Int {
        ensureLoaded()
        // With BANNER_TTL_MS, the cutoff is now minus 172,800,000 ms. An entry whose ts equals the
        // cutoff is kept unread.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        var n = 0
        for (i in entries.indices) {
            val e = entries[i]
            if (!e.read && e.ts < cutoff) { entries[i] = e.copy(read = true); n++ }
        }
        if (n > 0) persist()
        return n
    }

    /** Whether an entry with the given server broadcast id is stored. */
    @Synchronized
    fun hasServerId(serverId: String): Boolean {
        ensureLoaded()
        return entries.any { it.serverId == serverId }
    }

    /** Convert a local entry into a NotificationItem. */
    fun toItem(e: Entry): NotificationItem = NotificationItem(
        id = "local-${e.id}",
        title = e.title,
        body = e.body,
        type = "ADMIN_BROADCAST",
        isRead = e.read,
        createdAt = Instant.ofEpochMilli(e.ts).toString(),
        image = e.image,
    )
}
