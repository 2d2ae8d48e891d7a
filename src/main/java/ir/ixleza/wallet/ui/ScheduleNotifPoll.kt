/*
 * Suspending wrapper that passes the given context to NotifPollWorker.schedule and returns its
 * result.
 */
package ir.ixleza.wallet.ui

import android.content.Context

internal suspend fun scheduleNotifPoll(ctx: Context) = ir.ixleza.wallet.data.NotifPollWorker.schedule(ctx)
