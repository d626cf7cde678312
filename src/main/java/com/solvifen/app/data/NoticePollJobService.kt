package com.solvifen.app.data

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * Background poller for remote notices, run by the system JobScheduler.
 * Periodic (~1h, network required, persisted across reboot). The one request per tick returns both an
 * optional new notice and an optional broadcast; a failed fetch finishes the job asking for a
 * reschedule, and never crashes the app.
 */
class NoticePollJobService : JobService() {

    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        val ctx = applicationContext
        Thread {
            var reschedule = true
            try {
                val feed = NoticeChecker.fetchFeed(ctx)
                if (feed != null) {
                    feed.notice?.let { notice ->
                        Prefs.setNoticeLastCheck(ctx, System.currentTimeMillis())
                        // Ids only move forward: a repeated or older id is never posted again.
                        if (notice.id > Prefs.noticeSeenId(ctx)) {
                            Prefs.setNoticeSeenId(ctx, notice.id) // one-shot per notice, even if notifications are blocked
                            NoticeNotifier.post(ctx, notice)
                        }
                    }
                    // Only a feed that arrived clears the flag. A null feed finishes with
                    // reschedule = true, asking the system to retry.
                    reschedule = false
                }
            } catch (e: Exception) {
            }
            // After onStopJob the system has already ended the job, and its return value decides
            // the retry, so jobFinished is skipped.
            if (!stopped) {
                try { jobFinished(params, reschedule) } catch (_: Exception) {}
            }
        }.start()
        // true tells the system the work continues on the thread, and it stays open until
        // jobFinished or onStopJob.
        return true // async work in flight
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        return true // reschedule
    }

    companion object {
        private const val JOB_ID = 2701
        private const val PERIOD_MS = 60L * 60_000L // ~1 hour

        fun schedule(ctx: Context) {
            val scheduler = ctx.getSystemService(JobScheduler::class.java) ?: return
            // Already scheduled? (persisted periodic jobs survive reboots, so check first to
            // avoid re-registering on every call.)
            if (scheduler.allPendingJobs.any { it.id == JOB_ID }) return
            val job = JobInfo.Builder(
                JOB_ID,
                ComponentName(ctx, NoticePollJobService::class.java)
            )
                .setPeriodic(PERIOD_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true) // survive reboot
                .apply {
                    // This replaces the period set above and adds the shortest flex the platform
                    // allows, so each run falls near the end of its hour.
                    setPeriodic(PERIOD_MS, JobInfo.getMinFlexMillis())
                }
                .build()
            scheduler.schedule(job)
        }
    }
}
