/*
 * Checks small helpers in this package. The StartAct extensions start an activity by type, with or
 * without a request code, carrying only the extras of a given Intent. The test also covers
 * cornerRadiusBg, a reified Gson fromJson, and the package's toString for nullable values.
 */
package com.selrevan.mvvm.ui.base

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.selrevan.mvvm.bean.HttpResponse
import com.selrevan.mvvm.ui.base.StartAct.onStart
import com.selrevan.mvvm.ui.base.StartAct.onStartResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class TargetActivity : FragmentActivity()

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun startActStartsTargetWithOnlyTheGivenExtras() {
        val given = Intent("some.ACTION").putExtra("id", 3)
        // Only extras are taken from given; its action is not copied, as the null action below
        // shows.
        activity.onStart<TargetActivity>(activity, given)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TargetActivity::class.java.name, started.component!!.className)
        assertEquals(3, started.getIntExtra("id", 0))
        assertNull(started.action)
        activity.onStart<TargetActivity>(activity)
        // Without an Intent, nothing is carried over from the earlier call.
        assertFalse(shadowOf(activity).nextStartedActivity.hasExtra("id"))

        // The request code is passed through to the started-for-result record.
        activity.onStartResult<TargetActivity>(activity, 9, given)
        val forResult = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9, forResult.requestCode)
        assertEquals(TargetActivity::class.java.name, forResult.intent.component!!.className)
        assertEquals(3, forResult.intent.getIntExtra("id", 0))
        activity.onStartResult<TargetActivity>(activity, 4)
        assertEquals(4, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun viewAndJsonHelpers() {
        val view = View(activity)
        // Installs a GradientDrawable background filled with the colour and given the corner
        // radius.
        view.cornerRadiusBg(Color.RED, 8)
        val background = view.background as GradientDrawable
        assertEquals(Color.RED, background.color!!.defaultColor)
        assertEquals(8f, background.cornerRadius)

        // The type comes from the reified parameter, so no Class is passed.
        val parsed = Gson().fromJson<HttpResponse>("""{"errorCode":2,"errorMsg":"x"}""")
        assertEquals(2, parsed.errorCode)
        assertEquals("x", parsed.errorMsg)
        // The package's toString turns null into an empty string and leaves other values as their
        // usual text.
        assertEquals("", (null as Any?).toString())
        assertEquals("5", (5 as Any?).toString())
    }
}
