/*
 * Immutable row model for one category: its key, display label and count.
 */
package com.solvifen.app.ui

data class Category(val key: String, val label: String, val count: Int)
