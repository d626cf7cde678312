package com.solvifen.app.ui

/**
 * One-shot action chosen on the Settings screen.
 * Settings sets a value then calls finish(); the caller reads it afterwards
 * and performs the action.
 */
object SettingsAction {
    /**
     * NONE means no action is waiting.
     */
    const val NONE = 0
    const val ADD_PLAYLIST = 1
    const val REFRESH = 2
    const val CHECK_UPDATES = 3
    const val HIDDEN_CHANNELS = 4
    const val ABOUT = 5
    const val CUSTOMIZE = 6

    /**
     * Volatile makes a write from one thread visible to a reader on another.
     */
    @Volatile var pending: Int = NONE
}
