/*
 * Exercises AppDownloadManager's update flow under Robolectric. It covers the version dialog and
 * its buttons, the download it queues, and progress read from DownloadManager after a content
 * change. It also covers the completion broadcast that leads to the install-permission screen or
 * to an install intent, and the lookup of a finished apk. A shadow replaces DownloadManager.query
 * where progress is read, and Build.VERSION.SDK_INT is rewritten to reach older API levels.
 */
package com.selrevan.mvvm.version

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.selrevan.mvvm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Robolectric's own cursor reads sizes only with getLong; a platform cursor answers getInt too. */
@Implements(DownloadManager::class)
class IntCursorDownloadManager : ShadowDownloadManager() {
    @Implementation
    public override fun query(query: DownloadManager.Query): Cursor {
        // Just the two size columns and the status, each copied from Robolectric's cursor.
        val columns = arrayOf(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS)
        val cursor = MatrixCursor(columns)
        // MatrixCursor stores the longs and converts them when they are read with getInt.
        super.query(query).use { c ->
            while (c.moveToNext()) cursor.addRow(columns.map { c.getLong(c.getColumnIndex(it)) })
        }
        return cursor
    }
}

@RunWith(RobolectricTestRunner::class)
class AppDownloadManagerTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val manager = AppDownloadManager.getInstance(activity)
    private val downloads = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Where a started download must land; a stale file there is deleted first.
     */
    private val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mvvm.apk")

    /**
     * The dialog's root view, reached from its message view, so the buttons and progress bar can
     * be looked up in it.
     */
    private fun dialogView(): View = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_message).rootView

    private fun click(id: Int) = dialogView().findViewById<View>(id).performClick()

    private fun startDownload(): Long {
        // This URL makes the positive button queue a download, as the first test checks.
        manager.showUpdateVersionDialog("http://localhost/new.apk", "修复问题", false)
        click(R.id.btn_positive)
        return shadowOf(downloads).requestCount - 1L // ids count from 0
    }

    @Test
    fun dialogShowsNoteAndItsButtonsDownloadOpenOrExit() {
        // An old file at the destination must be gone once the download starts.
        apk.parentFile!!.mkdirs()
        apk.writeText("old")
        manager.showUpdateVersionDialog("http://localhost/new.apk", "", false)
        assertEquals("发现新版本", dialogView().findViewById<TextView>(R.id.tv_message).text.toString())
        // The progress bar stays hidden until the positive button is pressed.
        assertEquals(View.GONE, dialogView().findViewById<View>(R.id.pb_dialog).visibility)
        click(R.id.btn_positive)
        assertEquals(View.VISIBLE, dialogView().findViewById<View>(R.id.pb_dialog).visibility)
        // The dialog stays open while the download runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(apk.exists())
        val request = shadowOf(shadowOf(downloads).getRequest(0))
        assertEquals("版本更新", request.title)
        assertEquals(Uri.fromFile(apk), request.destination)

        // A page URL is opened with ACTION_VIEW instead, and the note replaces the default
        // message.
        manager.showUpdateVersionDialog("http://localhost/page", "修复问题", false)
        assertEquals("修复问题", dialogView().findViewById<TextView>(R.id.tv_message).text.toString())
        click(R.id.btn_positive)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("http://localhost/page"), view.data)
        // With isExit false, the negative button only closes the dialog.
        click(R.id.btn_negative)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)

        // With isExit true, the dialog can't be cancelled and the negative button finishes the
        // activity.
        manager.showUpdateVersionDialog("http://localhost/new.apk", "", true)
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        click(R.id.btn_negative)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [IntCursorDownloadManager::class])
    fun progressFollowsTheDownloadAndCancelRemovesIt() {
        // create is needed before a content change or a completion can reach the manager.
        manager.create()
        val id = startDownload()
        // 50 of 200 bytes, so the bar should read 50 * 100 / 200 = 25.
        shadowOf(shadowOf(downloads).getRequest(id)).apply { totalSize = 200; bytesSoFar = 50 }
        // A change on the download's own URI makes the manager query it again.
        activity.contentResolver.notifyChange(Uri.parse("content://downloads/my_downloads/$id"), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(25, dialogView().findViewById<ProgressBar>(R.id.pb_dialog).progress)
        // cancel removes the queued download from DownloadManager.
        manager.cancel()
        assertEquals(0, shadowOf(downloads).getRequestCount())
        manager.destroy()
    }

    @Test
    fun completedDownloadIsInstalledAfterThePermission() {
        manager.create()
        val id = startDownload()
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        // Android hands a receiver the context it was registered with, the activity here
        val receiver = shadowOf(activity.application).getReceiversForIntent(complete).single()
        receiver.onReceive(activity, complete)
        // Without install permission, the completion opens AndroidOPermissionActivity first.
        assertEquals(AndroidOPermissionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val asking = Robolectric.buildActivity(AndroidOPermissionActivity::class.java).setup().get()
        val settings = shadowOf(asking).nextStartedActivityForResult
        assertEquals(Uri.parse("package:com.selrevan.mvvm"), settings.intent.data)
        // A cancelled settings screen, with installs still not allowed, shows the failure toast
        // and finishes.
        shadowOf(asking).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast())
        assertTrue(asking.isFinishing)

        // Once installs are allowed, the same broadcast opens the apk through the FileProvider
        // with the package-archive type.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        receiver.onReceive(activity, complete)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.selrevan.mvvm.FileProvider/download/mvvm.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun aBroadcastForARemovedDownloadBeforeNougatInstallsNothing() {
        manager.create()
        val id = startDownload()
        manager.cancel()
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        val receiver = shadowOf(activity.application).getReceiversForIntent(complete).single()
        // Kept so SDK_INT can be restored after each pass and later code sees the real level.
        val sdk = Build.VERSION.SDK_INT
        // Both levels predate Nougat, and on neither may the removed download start anything.
        for (old in intArrayOf(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.M)) {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", old)
            try {
                receiver.onReceive(activity, complete)
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            }
        }
        // No install intent or permission screen was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun queryDownloadedApkFindsOnlyAKnownDownload() {
        val id = startDownload()
        // A known id gives the apk file; an id that was never queued gives null.
        assertEquals(apk, manager.queryDownloadedApk(activity, id))
        assertNull(manager.queryDownloadedApk(activity, id + 1))
    }
}
