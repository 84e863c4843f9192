/*
 * Extensions that start an activity of the reified type T from a FragmentActivity, optionally
 * copying extras and optionally asking for a result.
 */
package com.selrevan.mvvm.ui.base

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity

object StartAct {

    inline fun <reified T : FragmentActivity> FragmentActivity.onStart(context: Context) {
        startActivity(Intent(context, T::class.java))
    }

    inline fun <reified T : FragmentActivity> FragmentActivity.onStart(
        context: Context,
        intents: Intent?
    ) {
        val mIntent = Intent(context, T::class.java)
        // Only the extras of intents are copied, not its action, data or flags; a null intents
        // adds nothing.
        intents?.let { mIntent.putExtras(it) }
        startActivity(mIntent)
    }

    inline fun <reified T : FragmentActivity> FragmentActivity.onStartResult(
        context: Context,
        requestCode: Int
    ) {
        // requestCode is handed back to the calling activity's onActivityResult.
        startActivityForResult(Intent(context, T::class.java), requestCode)
    }

    inline fun <reified T : FragmentActivity> FragmentActivity.onStartResult(
        context: Context,
        requestCode: Int,
        intents: Intent?
    ) {
        val mIntent = Intent(context, T::class.java)
        intents?.let { mIntent.putExtras(it) }
        startActivityForResult(mIntent, requestCode)
    }
}
