package com.solvifen.app.ui

import com.bumptech.glide.RequestBuilder

// Por ahora no fuerza ningun tamano: devuelve el mismo RequestBuilder.
fun <T> RequestBuilder<T>.liteLogoSize(): RequestBuilder<T> = this
