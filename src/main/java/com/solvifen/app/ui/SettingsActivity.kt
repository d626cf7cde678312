/*
 * Builds the settings screen from fixed rows, each with an icon, title, subtitle and optional
 * value text. Most rows store a SettingsAction code in pending and finish; the caller then acts on
 * it. The Telegram row opens a link instead. onResume refreshes the hidden-channel count and
 * version text and puts focus on the first row.
 */
package com.solvifen.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.solvifen.app.R
import com.solvifen.app.data.Prefs
import com.solvifen.app.data.appVersionName

/**
 * Settings screen. Tapping a row sets a [SettingsAction] and finishes; the
 * caller carries the action out.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Set in onCreate; onResume reads it to give this row focus.
     */
    private var firstRow: View? = null
    /**
     * The value views returned by bindRow for the hidden and update rows, kept so onResume can
     * rewrite their text.
     */
    private var valueHidden: TextView? = null
    private var valueUpdate: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val back = findViewById<View>(R.id.btnSettingsBack)
        // Finishing here leaves pending untouched, so no action is chosen.
        back.setOnClickListener { finish() }

        bindRow(R.id.rowPlaylist, R.drawable.ic_set_playlist,
            "My Playlists", "Add up to 3 of your own M3U playlists") {
            choose(SettingsAction.ADD_PLAYLIST)
        }
        // The row itself (bindRow returns its value text) is kept so onResume can give it focus.
        firstRow = findViewById(R.id.rowPlaylist)
        bindRow(R.id.rowRefresh, R.drawable.ic_set_refresh,
            "Refresh Channel List", "Reload the latest channel list") {
            choose(SettingsAction.REFRESH)
        }
        // Rows given a value show it at once; keeping the returned view lets onResume refresh it
        // later.
        valueUpdate = bindRow(R.id.rowUpdate, R.drawable.ic_set_update,
            "Check for Updates", "Get the newest SolviFen version",
            value = "v" + appVersionName(this)) {
            choose(SettingsAction.CHECK_UPDATES)
        }
        valueHidden = bindRow(R.id.rowHidden, R.drawable.ic_set_hidden,
            "Hidden Channels", "Channels you hid from the lists",
            value = hiddenValue()) {
            choose(SettingsAction.HIDDEN_CHANNELS)
        }
        // Reorder channels and favorites.
        bindRow(R.id.rowCustomize, R.drawable.ic_menu_sort,
            "Customize Channels", "Reorder All Channels & Favorites your way") {
            choose(SettingsAction.CUSTOMIZE)
        }
        bindRow(R.id.rowTelegram, R.drawable.ic_set_telegram,
            "Join Telegram", "t.me/examplechannel") {
            // Opens the link through openLink and keeps this screen open, unlike the rows that
            // call choose.
            openLink("https://t.me/examplechannel")
        }
        bindRow(R.id.rowAbout, R.drawable.ic_set_about,
            "About SolviFen", "Version, developer & website") {
            choose(SettingsAction.ABOUT)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Runs on every return to the screen, so a hidden count changed elsewhere appears. Any
            // exception is swallowed, leaving the earlier text.
            valueHidden?.text = hiddenValue()
            valueUpdate?.text = "v" + appVersionName(this)
        } catch (_: Exception) {}
        // post so focus lands after the window is laid out.
        firstRow?.post { firstRow?.requestFocus() }
    }

    private fun hiddenValue(): String {
        // Counts the hidden channels from Prefs; for example, 3 gives "3 hidden" and 0 gives "0
        // hidden".
        val n = Prefs.hiddenChannels(this).size
        return if (n == 1) "1 hidden" else "$n hidden"
    }

    private fun bindRow(rowId: Int, iconRes: Int, title: String, subtitle: String,
                        value: String? = null, onClick: () -> Unit): TextView {
        val row = findViewById<View>(rowId)
        row.findViewById<ImageView>(R.id.ivSettingIcon).setImageResource(iconRes)
        row.findViewById<TextView>(R.id.tvSettingTitle).text = title
        row.findViewById<TextView>(R.id.tvSettingSub).text = subtitle
        val valView = row.findViewById<TextView>(R.id.tvSettingValue)
        // Only a non-null value makes the value view visible; otherwise it keeps the visibility
        // the layout gives it. The view is returned either way.
        if (value != null) { valView.text = value; valView.visibility = View.VISIBLE }
        row.setOnClickListener { onClick() }
        return valView
    }

    private fun choose(action: Int) {
        // Writes the code before finish, so it is in place when the caller reads it.
        SettingsAction.pending = action
        finish()
    }
}

/** Opens [url] in the app that views it; also used by MainActivity for the banner and About. */
fun Activity.openLink(url: String) {
    try {
        // Asks the system for an app that can view the URI. If startActivity throws, for example
        // because no app handles it, a toast is shown instead.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) {
        Toast.makeText(this, "Unable to open the link on this device.", Toast.LENGTH_LONG).show()
    }
}
