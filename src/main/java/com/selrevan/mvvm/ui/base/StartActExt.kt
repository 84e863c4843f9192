/*
 * Extensions for rounded backgrounds, typed Gson parsing and null-tolerant strings.
 */
@file:JvmName("StartActKt")

package com.selrevan.mvvm.ui.base

import android.graphics.drawable.GradientDrawable
import android.view.View
import com.google.gson.Gson

/**
 * The radius is in pixels, not dp, so the default is 15px.
 */
fun View.cornerRadiusBg(color: Int = android.graphics.Color.WHITE, cornerRadius: Int = 15) {
    val drawable = GradientDrawable()
    drawable.setColor(color)
    drawable.cornerRadius = cornerRadius.toFloat()
    background = drawable
}

inline fun <reified T> Gson.fromJson(json: String): T {
    return fromJson(json, T::class.java)
}

fun Any?.toString(): String {
    // Null yields an empty string; non-null uses the member toString.
    return if (this == null) "" else toString()
}
