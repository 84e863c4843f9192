/*
 * Opens the system screen where the user lets this package install apps. On returning, it tells
 * the listener set by setSListener whether that permission is now granted, then finishes.
 */
package com.selrevan.mvvm.version

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

/** Asks the user to let this app install packages (Android O+), then tells the listener */
class AndroidOPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
        startActivityForResult(intent, INSTALL_PERMISSION_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INSTALL_PERMISSION_CODE) {
            // Decides by the permission itself and ignores resultCode, so a cancelled result still
            // counts as success if installs are allowed.
            if (packageManager.canRequestPackageInstalls()) {
                listener?.permissionSuccess()
            } else {
                listener?.permissionFail()
            }
            finish()
        }
    }

    companion object {
        private const val INSTALL_PERMISSION_CODE = 1
        /**
         * Static, so it must be set before this activity starts; while it is null, the result only
         * leads to finish.
         */
        private var listener: AppDownloadManager.AndroidOInstallPermissionListener? = null

        fun setSListener(listener: AppDownloadManager.AndroidOInstallPermissionListener) {
            this.listener = listener
        }
    }
}
