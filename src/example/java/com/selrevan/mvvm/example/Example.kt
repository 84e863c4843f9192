/*
 * Drives a view model end to end under Robolectric the way a screen would. Observers print every
 * LiveData change, and each step bumps apiIndex, fires one request and pumps the main looper until
 * loading ends. The server's answers then land in user, successData or errorData, and a failing
 * step still ends loading because launchBlock dismisses it in a finally. The second half shows the
 * update dialog twice and reads back what its buttons did: a queued download, a started view
 * intent, and whether the activity began finishing.
 */
package com.selrevan.mvvm.example

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.selrevan.mvvm.R
import com.selrevan.mvvm.bean.HttpResponse
import com.selrevan.mvvm.ui.base.BaseViewModel
import com.selrevan.mvvm.version.AppDownloadManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's example: what an app's screen does with this module, run under Robolectric against
 * the stand-in API server (python3 stubs/echo_server.py), whose answers echo what it received.
 */
class UserResponse : HttpResponse() {
    /**
     * Holds whatever payload the server sends, so toString can print it without a type.
     */
    var data: Any? = null
    override fun toString() = "errorCode=$errorCode errorMsg=$errorMsg data=$data"
}

class UserViewModel : BaseViewModel() {
    val user = MutableLiveData<UserResponse>()
}

@RunWith(RobolectricTestRunner::class)
class Example {
    private val vm = UserViewModel()

    /**
     * Runs one request and blocks until it has finished; steps must run one at a time because they
     * share vm and its LiveData.
     */
    private fun step(name: String, request: () -> Unit) {
        println("== $name")
        // A fresh apiIndex per step lets the successData line show which step succeeded.
        vm.apiIndex++
        request()
        // Keeps waiting while the value is still null or true; idling the main looper delivers the
        // results posted from the request's coroutine.
        while (vm.isShowLoading.value != false) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        vm.user.observeForever { println("user <- $it") }
        vm.successData.observeForever { println("successData <- $it") }
        vm.errorData.observeForever { println("errorData <- $it") }
        vm.isShowLoading.observeForever { println("isShowLoading <- $it") }
        step("get user") { vm.get("user", mapOf("id" to "42"), vm.user) }
        step("post user") { vm.post("user", mapOf("name" to "李雷", "age" to "18"), vm.user) }
        step("postForm login") { vm.postForm("login", mapOf("name" to "lilei", "pwd" to "secret"), vm.user) }
        val avatar = File.createTempFile("avatar", ".png").apply { writeBytes(ByteArray(1234)) }
        step("uploadFile avatar") { vm.uploadFile("avatar", avatar, "file", "image/png", mapOf("uid" to "42")) }
        // The echoed errorCode is nonzero, so this answer goes to errorData and user keeps its
        // previous value.
        step("get user, answered with a server-side error") {
            vm.get("user", mapOf("errorCode" to "1001", "errorMsg" to "用户不存在"), vm.user)
        }

        println("== update dialog")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val manager = AppDownloadManager.getInstance(activity)
        manager.showUpdateVersionDialog("http://localhost:8380/app.apk", "", false)
        clickDialog(R.id.btn_positive)
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The last request, at index requestCount - 1, is the one the positive button just queued.
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        println("positive: download \"${request.title}\" of ${request.uri} to ${request.destination}")
        // As the printed output shows, this URL starts a view intent rather than a download, and
        // isExit true makes the negative button finish the activity.
        manager.showUpdateVersionDialog("http://localhost:8380/page", "修复了一些问题", true)
        clickDialog(R.id.btn_positive)
        val started = shadowOf(activity).nextStartedActivity
        println("positive: started ${started.action} ${started.data}")
        clickDialog(R.id.btn_negative)
        println("negative (isExit): activity finishing = ${activity.isFinishing}")
    }

    private fun clickDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }
}
