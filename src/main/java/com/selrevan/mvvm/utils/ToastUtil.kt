/*
 * Shows a short toast through App.instance, so it works without an activity at hand.
 */
package com.selrevan.mvvm.utils

import android.widget.Toast
import com.selrevan.mvvm.App

object ToastUtil {
    fun showToast(text: String) {
        Toast.makeText(App.instance, text, Toast.LENGTH_SHORT).show()
    }
}
