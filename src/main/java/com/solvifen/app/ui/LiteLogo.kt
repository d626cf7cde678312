package com.solvifen.app.ui

import com.bumptech.glide.RequestBuilder

// For now it forces no size: it returns the same RequestBuilder.
fun <T> RequestBuilder<T>.liteLogoSize(): RequestBuilder<T> = this
