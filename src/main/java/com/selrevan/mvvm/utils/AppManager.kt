/*
 * Tracks live activities through lifecycle callbacks so the whole app can be closed at once:
 * creation adds an activity, destruction removes it, and appExit finishes each one.
 */
package com.selrevan.mvvm.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Keeps the open activities (App registers it for their lifecycle) */
class AppManager private constructor() : Application.ActivityLifecycleCallbacks {
    private val activities = ArrayList<Activity>()

    /** Leaves the app by finishing every open activity */
    fun appExit() {
        // Iterates over a copy so that removals from onActivityDestroyed cannot disturb the loop.
        for (activity in ArrayList(activities)) {
            activity.finish()
        }
        activities.clear()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        /**
         * Created eagerly, and the constructor is private, so App registers the same instance that
         * getInstance hands out and there is one list.
         */
        private val instance = AppManager()

        fun getInstance(): AppManager = instance
    }
}
