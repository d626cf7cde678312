/*
 * Robolectric tests of the periodic notice poll. The first test checks that the application itself
 * schedules a persisted, hourly job and installs a CookieManager. The second runs
 * NoticePollJobService directly: a new notice is posted once, its id and check time are stored,
 * and an offline run asks for a reschedule. StubHosts.start runs before each test, and its offline
 * property is cleared after each.
 */
package com.solvifen.app.data

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.solvifen.stubs.StubHosts
import com.solvifen.stubs.idleUntil
import java.net.CookieHandler
import java.net.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoticePollJobServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access reads the notifications posted so far.
     */
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun routeHosts() { StubHosts.start() }

    @After
    fun backOnline() { System.clearProperty(StubHosts.OFFLINE_PROPERTY) }

    // Runs the job once as JobScheduler does; true when it asked for a reschedule.
    private fun runJob(): Boolean {
        val service = Robolectric.buildService(NoticePollJobService::class.java).create().get()
        // Picks the 13-parameter constructor by reflection; only the job id 2701, the one the
        // scheduling test expects, is given, and every other argument is null, zero or false.
        val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }.newInstance(
            null, null, 2701, null, null, null, 0, false, false, false, null, null, null) as JobParameters
        // true means the work continues asynchronously; idleUntil then waits for the service to
        // report it finished.
        assertTrue(service.onStartJob(params))
        assertTrue(idleUntil { shadowOf(service).isJobFinished })
        return shadowOf(service).isRescheduleNeeded
    }

    @Test
    fun theAppSchedulesThePersistedPollAndInstallsTheCookieStore() {
        // Exactly one pending job exists, though the test scheduled nothing.
        val job = ctx.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(2701, job.id)
        assertTrue(job.isPersisted && job.isPeriodic)
        // One hour, in milliseconds.
        assertEquals(60L * 60_000L, job.intervalMillis)
        assertTrue(CookieHandler.getDefault() is CookieManager)
    }

    @Test
    fun aNewNoticeIsPostedOnceAndAFailedFetchAsksForAReschedule() {
        assertFalse(runJob())
        assertEquals(listOf("New channels"), notifications.map { it.extras.getString("android.title") })
        assertEquals(7L, Prefs.noticeSeenId(ctx))
        assertTrue(Prefs.noticeLastCheck(ctx) > 0)
        // The stored seen id keeps the same notice from being posted a second time.
        assertFalse(runJob())
        assertEquals(1, notifications.size)

        System.setProperty(StubHosts.OFFLINE_PROPERTY, "true")
        // With the offline property set, the failed fetch requests a reschedule.
        assertTrue(runJob())
    }
}
