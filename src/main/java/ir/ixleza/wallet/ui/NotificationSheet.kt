/*
 * Builds the notification list behind the top bar's bell and the sheet that shows it.
 * loadNotifications merges server rows with announcements kept in AnnouncementStore, whose items
 * carry ids starting with "local-", and fills three shared states: the list, the unread count and
 * whether older pages exist. NotificationBell owns those states and reloads them whenever
 * bellPulse or the Home banner changes. It also fetches older rows from the history call on
 * demand. openItem marks an item read in the list at once, leaves the server or store update to
 * run in the background, then hands the item to overlayShow.
 */
package ir.ixleza.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import ir.ixleza.wallet.data.AnnouncementStore
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.NotificationItem
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * `GET notifications` merged with the stored announcements, newest first; [unread] counts both. A
 * broadcast stored as an announcement (its `serverId`) shows once, as the stored copy.
 */
internal suspend fun loadNotifications(notifs: MutableState<List<NotificationItem>>, unread: MutableState<Int>, hasMore: MutableState<Boolean>) {
    // Every outcome is handled. Only Ok replaces the server rows; on failure the list falls back
    // to what is already shown.
    val r = callApi { ServiceLocator.api.notifications() }
    // On failure the server rows already listed are kept, minus the "local-" ones, because those
    // are rebuilt from the store on the next line and would otherwise appear twice.
    val server = if (r is ApiOutcome.Ok) r.data.notifications else notifs.value.filterNot { it.id.startsWith("local-") }
    // The store is read on the IO dispatcher, and each stored announcement becomes a list item
    // through toItem.
    val local = withContext(Dispatchers.IO) { AnnouncementStore.list().map(AnnouncementStore::toItem) }
    // Dates are compared as strings, so a null createdAt sorts as empty and lands at the end. A
    // server row whose id is stored as an announcement's serverId is dropped here, which keeps
    // only the stored copy.
    notifs.value = (local + server.filterNot { AnnouncementStore.hasServerId(it.id) }).sortedByDescending { it.createdAt.orEmpty() }
    unread.value = notifs.value.count { !it.isRead }
    // Only a successful call touches hasMore. A first page of 50 or more rows is taken as full, so
    // older ones may exist: 50 rows gives true, 49 gives false.
    if (r is ApiOutcome.Ok) hasMore.value = server.size >= 50
}

/**
 * The top bar's bell: the unread count, and the sheet of notifications (more through
 * `notifications/history`, mark one or all read). An opened item shows in [overlayShow]. Each
 * [bellPulse] value reloads the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NotificationBell(bellPulse: MutableState<Int>, overlayShow: MutableState<NotificationItem?>, banner: MutableState<NotificationItem?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val notifs = remember { mutableStateOf<List<NotificationItem>>(emptyList()) }
    val unread = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf(false) }
    // The banner changes when an announcement arrives or is read, so the list follows it too.
    LaunchedEffect(bellPulse.value, banner.value) { loadNotifications(notifs, unread, hasMore) }

    // Setting bellPulse to 0 changes it if it was nonzero, which restarts the effect above and
    // reloads the list as the sheet opens. If it was already 0, no reload happens.
    IconButton(onClick = { bellPulse.value = 0; open.value = true }) {
        BadgedBox(badge = { if (unread.value > 0) Badge { Text(Fmt.fa(unread.value)) } }, content = notificationBellIcon)
    }
    // The sheet is composed only while open, and the list states stay remembered between openings.
    if (!open.value) return
    ModalBottomSheet(onDismissRequest = { open.value = false }) {
        // This is read on each composition of the sheet. Nothing here observes the system setting,
        // so the row changes only when the sheet recomposes.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) NotificationsOffRow(ctx)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("اعلان\u200cها", Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // After all items are marked read, refreshBanner picks the Home banner again. A
            // changed banner value also restarts the effect above and reloads the list.
            if (unread.value > 0) TextButton(onClick = {
                scope.launch { markAllNotificationsRead(notifs, unread); refreshBanner(banner) }
            }) { Text("خواندن همه") }
        }
        Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
            if (notifs.value.isEmpty()) Text("اعلانی ندارید", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            notifs.value.forEach { n -> NotificationRow(n) { openItem(n, notifs, unread, overlayShow, scope) } }
            if (hasMore.value) TextButton(onClick = {
                scope.launch {
                    // Stored announcements are not part of the server's history, so only server
                    // rows count toward the offset: 12 listed rows of which 3 are "local-" give
                    // offset 9.
                    val offset = notifs.value.count { !it.id.startsWith("local-") }
                    val r = callApi { ServiceLocator.api.notificationsHistory(20, offset) }
                    // A failed call changes nothing, so the button stays for another try.
                    if (r is ApiOutcome.Ok) {
                        // Hidden broadcasts leave the offset short, so rows already listed come again.
                        notifs.value = notifs.value + r.data.notifications.filter { n -> notifs.value.none { it.id == n.id } && !AnnouncementStore.hasServerId(n.id) }
                        hasMore.value = r.data.hasMore
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("اعلان\u200cهای قدیمی\u200cتر") }
        }
    }
}

/** Opening an unread item marks it read (a stored announcement locally and, if broadcast, on the server). */
private fun openItem(
    n: NotificationItem,
    notifs: MutableState<List<NotificationItem>>,
    unread: MutableState<Int>,
    overlayShow: MutableState<NotificationItem?>,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    // Items already read skip the update and just open.
    if (!n.isRead) {
        // Stored announcements go through markAnnouncementRead; server rows are marked read by
        // markRowRead in a new coroutine.
        if (n.id.startsWith("local-")) markAnnouncementRead(scope, n) else scope.launch { markRowRead(n.id) }
        // The row and the badge change at once, without waiting for either call to finish.
        notifs.value = notifs.value.map { if (it.id == n.id) it.copy(isRead = true) else it }
        unread.value = notifs.value.count { !it.isRead }
    }
    overlayShow.value = n
}

/**
 * One sheet row. The dot is the primary colour when unread and the surface colour, so invisible,
 * when read. The title is bold only while unread, the cleaned body is cut to two lines, and the
 * relative time follows.
 */
@Composable
private fun NotificationRow(n: NotificationItem, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Box(Modifier.padding(top = 6.dp).size(8.dp).background(if (n.isRead) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.primary, CircleShape))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(n.title, fontSize = 13.sp, fontWeight = if (n.isRead) FontWeight.Normal else FontWeight.Bold)
            n.cleanBody?.let { Text(it, fontSize = 11.sp, maxLines = 2, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Text(Fmt.timeAgo(n.createdAt), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
