/*
 * Checks SettingsActivity on its own: a row tap records the chosen action in
 * SettingsAction.pending and finishes the activity. pending is shared across activities, so it is
 * reset to NONE first.
 */
package com.solvifen.app.ui

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.solvifen.app.R

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun tappingARowSetsThePendingActionAndFinishes() {
        SettingsAction.pending = SettingsAction.NONE
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.rowRefresh).performClick()
        assertEquals(SettingsAction.REFRESH, SettingsAction.pending)
        assertTrue(activity.isFinishing)
    }
}
