/*
 * A preroll screen that shows the image whose URL its intent carries, then finishes itself after
 * the given number of seconds.
 */
package com.sollavo.v2.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.nobexinc.v2.rc.R

import kotlinx.android.synthetic.main.activity_preroll_image.*

/** Shows the preroll image for its duration in seconds, then closes. */
class PrerollImageActivity : TrackableActivity() {
    // This screen has no scrolling list.
    override fun getScrollView() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preroll_image)
        prerollImage.setImageURI(intent.getStringExtra(PREROLL_IMAGE_URL_KEY))
        // The duration is in seconds, so 5 gives a delay of 5000 ms; a missing extra gives 0, and
        // the screen finishes as soon as the posted call runs.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, intent.getIntExtra(PREROLL_DURATION_KEY, 0) * 1000L)
    }

    companion object {
        const val PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY"
        const val PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY"
    }
}
