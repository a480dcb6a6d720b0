package com.sollavo.core.push

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.os.Process

object GcmRegisterUtils {

    /** Key of the GCM registration id in the push preferences. */
    const val PROPERTY_REG_ID = "registration_id"

    /** True when this app's process runs in the foreground. */
    @JvmStatic
    fun checkAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.runningAppProcesses.orEmpty().any {
            it.pid == Process.myPid() && it.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    /** Removes the stored GCM registration id. */
    @JvmStatic
    fun clearRegId(context: Context) {
        PushUtils.preferences(context).edit().remove(PROPERTY_REG_ID).apply()
    }
}
