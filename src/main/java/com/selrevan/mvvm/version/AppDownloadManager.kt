/*
 * Downloads an APK update through the system DownloadManager, reports byte progress to a listener,
 * and opens the package installer when the tracked download finishes. A caller gets an instance
 * for a FragmentActivity and calls create() to register a content observer on the downloads
 * provider and a receiver for ACTION_DOWNLOAD_COMPLETE. It then starts the download directly or
 * through showUpdateVersionDialog, and calls destroy() to unregister both. Each provider change
 * runs updateView, which queries the row for mReqId and forwards its byte counts. The completion
 * receiver checks install permission on Android O and later, then installApk builds a URI suited
 * to the OS version.
 */
package com.selrevan.mvvm.version

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import com.selrevan.mvvm.App
import com.selrevan.mvvm.R
import com.selrevan.mvvm.utils.AppManager
import com.selrevan.mvvm.utils.CustomDialog
import com.selrevan.mvvm.utils.LogUtil
import com.selrevan.mvvm.utils.ToastUtil

import java.io.File
import java.lang.ref.WeakReference

class AppDownloadManager private constructor(activity: FragmentActivity) {
    /**
     * Every later use dereferences this with !!, so those calls need the activity to still be
     * reachable.
     */
    private val weakReference: WeakReference<Activity>
    /**
     * Holds the same activity strongly and is used to inflate the dialog and start the ACTION_VIEW
     * intent.
     */
    internal val mContext: Context
    private val mDownloadManager: DownloadManager
    private val mDownLoadChangeObserver: DownloadChangeObserver
    private val mDownloadReceiver: DownloadReceiver
    /**
     * downloadApk and the Android N+ branch of installApk both use this fixed name, so they refer
     * to the same file.
     */
    private val apkName = App.instance.getString(R.string.app_name) + ".apk"

    /**
     * Stays 0 until enqueue returns an id. updateView, cancel and installApk all filter by it, so
     * only the most recent download is tracked.
     */
    private var mReqId: Long = 0
    private var mUpdateListener: OnUpdateListener? = null

    interface OnUpdateListener {
        /**
         * totalByte is -1 while DownloadManager does not yet know the size, and 0 when updateView
         * found no row.
         */
        fun update(currentByte: Int, totalByte: Int)
    }

    fun setUpdateListener(mUpdateListener: OnUpdateListener?) {
        this.mUpdateListener = mUpdateListener
    }

    /**
     * Ignores what changed and re-queries the tracked download on every notification under the
     * watched URI.
     */
    inner class DownloadChangeObserver(handler: Handler?) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            updateView()
        }
    }

    inner class DownloadReceiver : BroadcastReceiver() {
        /**
         * On O and later without install permission, the listener is handed to
         * AndroidOPermissionActivity and installation happens only through permissionSuccess.
         * Otherwise it installs at once.
         */
        override fun onReceive(context: Context, intent: Intent) {
            //    检查是否有安装apk的权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val haveInstallPermission = context.packageManager.canRequestPackageInstalls()
                if (!haveInstallPermission) {
                    val listener = object : AndroidOInstallPermissionListener {
                        override fun permissionSuccess() {
                            //获取到权限，然后去安装
                            installApk(context, intent)
                        }

                        override fun permissionFail() {
                            //显示失败相关消息
                            ToastUtil.showToast("授权失败")
                        }
                    }
                    AndroidOPermissionActivity.setSListener(listener)
                    context.startActivity(Intent(context, AndroidOPermissionActivity::class.java))
                    return
                }
            }
            installApk(context, intent)
        }
    }

    interface AndroidOInstallPermissionListener {
        fun permissionSuccess()
        fun permissionFail()
    }

    init {
        this.mContext = activity
        this.weakReference = WeakReference(activity)
        this.mDownloadManager = weakReference.get()!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Handler() binds to the constructing thread's Looper, so the instance must be built on a
        // looper thread, and observer callbacks arrive there.
        this.mDownLoadChangeObserver = DownloadChangeObserver(Handler())
        this.mDownloadReceiver = DownloadReceiver()
    }

    /**
     * @param apkUrl 下载链接
     * @param title  下载通知的标题
     * @param desc   下载通知的详情
     */
    fun downloadApk(apkUrl: String?, title: String?, desc: String?) {
        // Clears any earlier file so it cannot collide with the destination that installApk's N+
        // branch rebuilds from apkName.
        val apkFile = File(weakReference.get()!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName)
        if (apkFile.exists()) {
            apkFile.delete()
        }
        val request = DownloadManager.Request(Uri.parse(apkUrl))
        request.setTitle(title)
        request.setDescription(desc)
        // The system notification is shown during the download and remains after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalFilesDir(weakReference.get(), Environment.DIRECTORY_DOWNLOADS, apkName)
        request.setMimeType("application/vnd.android.package-archive")
        // enqueue returns immediately. Progress only reaches the listener if create() has
        // registered the observer.
        mReqId = mDownloadManager.enqueue(request)
    }

    //弹出版本更新提示对话框
    fun showUpdateVersionDialog(apkUrl: String, note: String?, isExit: Boolean) {
        val viewDialog = View.inflate(mContext, R.layout.dialog_down_apk, null)
        val pb_update = viewDialog.findViewById<ProgressBar>(R.id.pb_dialog)
        CustomDialog.Builder(mContext)
                .setWrapLp()
                .setView(viewDialog)
                .setViewBtn(viewDialog)
                .setMessage(if (TextUtils.isEmpty(note)) "发现新版本" else note!!)
                .setCancelable(!isExit)
                .setPositiveButton(DialogInterface.OnClickListener { dialog, i ->
                    if (apkUrl.contains(".apk")) {
                        pb_update.visibility = View.VISIBLE
                        setUpdateListener(object : OnUpdateListener {
                            override fun update(currentByte: Int, totalByte: Int) {
                                // 总大小未知时不计算进度
                                if (totalByte > 0) {
                                    // Multiplying as Long avoids Int overflow above about 21 MB.
                                    // For example, 3,000,000 of 12,000,000 bytes gives 300,000,000
                                    // / 12,000,000 = 25.
                                    pb_update.progress = (currentByte * 100L / totalByte).toInt()
                                }
                            }
                        })
                        downloadApk(apkUrl, "版本更新", if (TextUtils.isEmpty(note)) "发现新版本" else note!!)
                    } else {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(apkUrl)
                        mContext.startActivity(intent)
                    }
                })
                .setNegativeButton(DialogInterface.OnClickListener { dialog, i ->
                    if (isExit) {
                        AppManager.getInstance().appExit()
                    }
                })
                .show()
    }

    fun cancel() {
        // Cancels the download with id mReqId and deletes any file it produced. Before any
        // enqueue, the id passed is 0.
        mDownloadManager.remove(mReqId)
    }

    fun create() {
        //注册内容观察者，实时显示进度
        weakReference.get()!!.contentResolver.registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, mDownLoadChangeObserver)
        //注册下载完成广播
        weakReference.get()!!.registerReceiver(mDownloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * This must follow create(), because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    fun destroy() {
        LogUtil.e("mDownLoadManage onDestroy")
        weakReference.get()!!.contentResolver.unregisterContentObserver(mDownLoadChangeObserver)
        weakReference.get()!!.unregisterReceiver(mDownloadReceiver)
    }


    //update进度
    private fun updateView() {
        // The slots hold bytes so far, total bytes and status, and they stay 0 when the query
        // returns no row.
        val bytesAndStatus = intArrayOf(0, 0, 0)
        val query = DownloadManager.Query().setFilterById(mReqId)
        var c: Cursor? = null
        try {
            c = mDownloadManager.query(query)
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
            }
        } finally {
            c?.close()
        }

        if (mUpdateListener != null) {
            mUpdateListener!!.update(bytesAndStatus[0], bytesAndStatus[1])
        }
        LogUtil.e(TAG, "下载进度：" + bytesAndStatus[0] + "/" + bytesAndStatus[1])
    }

    internal fun installApk(context: Context, intent: Intent) {
        // A missing extra yields -1, and comparing the id with mReqId ignores completions of other
        // downloads.
        val completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        LogUtil.e(TAG, "收到广播")
        var uri: Uri
        val intentInstall = Intent()
        intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intentInstall.action = Intent.ACTION_VIEW
        // 由于没有在Activity环境下启动Activity,设置下面的标签
        if (completeDownLoadId == mReqId) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // A null URI ends the install silently.
                uri = mDownloadManager.getUriForDownloadedFile(completeDownLoadId) ?: return
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                val apkFile = queryDownloadedApk(context, completeDownLoadId) ?: return
                uri = Uri.fromFile(apkFile)
            } else {
                val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName)
                // The authority must match a provider declared with packageName + ".FileProvider",
                // or getUriForFile throws.
                uri = FileProvider.getUriForFile(context, context.packageName + ".FileProvider", file)
                // These grants let the installer open the content URI it receives.
                intentInstall.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // 安装应用
            LogUtil.e(TAG, "下载完成了")
            intentInstall.setDataAndType(uri, "application/vnd.android.package-archive")
            context.startActivity(intentInstall)
        }
    }

    /**
     * Returns a file only for a successful download whose row has a non-empty local URI. An id of
     * -1, a missing row, any other status, or an empty URI gives null.
     */
    fun queryDownloadedApk(context: Context, downloadId: Long): File? {
        var targetApkFile: File? = null
        val downloader = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        if (downloadId != -1L) {
            val query = DownloadManager.Query()
            query.setFilterById(downloadId)
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)
            val cur = downloader.query(query)
            if (cur != null) {
                if (cur.moveToFirst()) {
                    val uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    if (!TextUtils.isEmpty(uriString)) {
                        val uri = Uri.parse(uriString)
                        targetApkFile = File(uri.path!!)
                    }
                }
                cur.close()
            }
        }
        return targetApkFile
    }

    companion object {
        const val TAG = "AppDownloadManager"

        /**
         * Each call builds a new manager, so create(), the download and destroy() must all use the
         * same returned instance.
         */
        fun getInstance(activity: FragmentActivity): AppDownloadManager {
            return AppDownloadManager(activity)
        }
    }
}
