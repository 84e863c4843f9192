/*
 * Publishes the running Application as App.instance, which HttpUtil and ToastUtil use as their
 * context; reading it before onCreate throws.
 */
package com.selrevan.mvvm

import android.app.Application
import com.selrevan.mvvm.utils.AppManager

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // AppManager keeps every open activity, so that appExit() can finish them all
        registerActivityLifecycleCallbacks(AppManager.getInstance())
    }

    companion object {
        lateinit var instance: App
    }
}
