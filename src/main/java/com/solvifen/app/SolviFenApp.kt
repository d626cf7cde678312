/*
 * Installs a process-wide default cookie store that accepts all cookies, then schedules the notice
 * poll job, ignoring failures from either step.
 */
package com.solvifen.app

import android.app.Application
import com.solvifen.app.data.NoticePollJobService
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

class SolviFenApp : Application() {
    override fun onCreate() {
        super.onCreate()
        try { CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL)) } catch (_: Exception) {}
        try { NoticePollJobService.schedule(this) } catch (_: Exception) {}
    }
}
