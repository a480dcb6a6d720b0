package com.sollavo.v2.activities

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.utils.Logger

/**
 * Base of the app's screens. Each screen is logged when shown and tells which list it scrolls, if any.
 */
abstract class TrackableActivity : AppCompatActivity() {

    abstract fun getScrollView(): RecyclerView?

    override fun onResume() {
        super.onResume()
        Logger.logD("Screen shown: ${javaClass.simpleName}")
    }
}
