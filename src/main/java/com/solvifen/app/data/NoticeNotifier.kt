/*
 * Shows a parsed remote notice as a system notification. On API 26 and newer it first makes sure
 * the update channel exists, then builds a tap action that opens the notice's url, or relaunches
 * the app when the url is empty, and posts the notification. The notice id serves as both the
 * PendingIntent request code and the notification id, so posting the same id again replaces the
 * earlier entry.
 */
package com.solvifen.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.solvifen.app.R

object NoticeNotifier {

    private const val CHANNEL_ID = "solvifen_updates"

    fun post(ctx: Context, notice: NoticeChecker.Notice) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = ctx.getSystemService(NotificationManager::class.java)
                // The channel is only created when it is not yet registered, so later posts skip
                // this step.
                if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                    nm.createNotificationChannel(
                        NotificationChannel(
                            CHANNEL_ID, "SolviFen Updates",
                            NotificationManager.IMPORTANCE_DEFAULT
                        )
                    )
                }
            }
            val tap = if (notice.url.isNotEmpty()) {
                Intent(Intent.ACTION_VIEW, Uri.parse(notice.url))
            } else {
                // If the package has no launch activity, an empty Intent is used so a
                // PendingIntent can still be built.
                ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent()
            }
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code,
            // so a reposted notice id opens the latest tap target.
            val pi = PendingIntent.getActivity(
                ctx, notice.id.toInt(), tap,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notice.title.ifEmpty { "SolviFen" })
                .setContentText(notice.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notice.body))
                .setAutoCancel(true)
                .setContentIntent(pi)
            NotificationManagerCompat.from(ctx).notify(notice.id.toInt(), builder.build())
        } catch (e: Exception) {
            // Notification failures are ignored.
        }
    }
}
