// Stand-in for the Ogury floating-ad SDK, not the real SDK: no Ogury SDK is served, so this plain
// placeholder holds only what com.sollavo.core.ui.ads.OguryFloatingAd calls. It loads on the main
// Handler, shows a coloured box with a close button over the activity's content and calls back.
package com.ogury.floating

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

interface FloatingAdListener {
    fun onAdLoaded()
    fun onAdFailed(errorCode: Int, message: String)
    fun onAdDisplayed()
    fun onAdClosed()
}

class FloatingAd(private val assetKey: String, private val adUnitId: String, private val listener: FloatingAdListener) {
    private var loaded = false
    private var size = 0

    fun isLoaded() = loaded

    /** Loads an ad of sizePx pixels square; fails when the asset key or the ad unit id is empty. */
    fun load(sizePx: Int) {
        Handler(Looper.getMainLooper()).post {
            if (assetKey.isEmpty() || adUnitId.isEmpty()) {
                listener.onAdFailed(NO_AD_UNIT, "Missing asset key or ad unit id")
            } else {
                size = sizePx
                loaded = true
                listener.onAdLoaded()
            }
        }
    }

    fun show(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val box = FrameLayout(activity).apply { setBackgroundColor(Color.DKGRAY) }
        val close = Button(activity).apply {
            text = "X"
            setOnClickListener {
                content.removeView(box)
                listener.onAdClosed()
            }
        }
        box.addView(close, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        content.addView(box, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END))
        loaded = false
        listener.onAdDisplayed()
    }

    companion object {
        const val NO_AD_UNIT = 1
    }
}
