package com.sollavo.v2.activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdView
import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.SollavoDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun tint() = activity.findViewById<View>(R.id.showBtn).backgroundTintList!!.defaultColor

    @Test
    fun floatingAdLoadsAtBothSizesShowsAndClosesThenPrerollRunsItsDuration() {
        val banner = activity.findViewById<ViewGroup>(R.id.adView).getChildAt(0) as AdView
        assertEquals(SollavoDataStore.getInstance().clientFeatures.featureAds!!.bannerUnitId, banner.adUnitId)
        for ((button, dp) in listOf(R.id.loadBtn180 to 180, R.id.loadBtn216 to 216)) {
            click(button)
            looper.idle()
            assertEquals(ContextCompat.getColor(activity, R.color.green), tint())
            click(R.id.showBtn)
            val box = content.getChildAt(1) as ViewGroup
            assertEquals((dp * activity.resources.displayMetrics.density).toInt(), box.layoutParams.width)
            box.getChildAt(0).performClick()
            assertEquals(ContextCompat.getColor(activity, R.color.accent), tint())
            assertEquals(1, content.childCount)
        }

        click(R.id.activityTest)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(10, intent.getIntExtra(PrerollImageActivity.PREROLL_DURATION_KEY, 0))
        val preroll = Robolectric.buildActivity(PrerollImageActivity::class.java, intent).setup().get()
        val image = preroll.findViewById<SimpleDraweeView>(R.id.prerollImage)
        assertTrue(image.controller.toString().contains(intent.getStringExtra(PrerollImageActivity.PREROLL_IMAGE_URL_KEY)!!))
        looper.idleFor(9, TimeUnit.SECONDS)
        assertFalse(preroll.isFinishing)
        looper.idleFor(1, TimeUnit.SECONDS)
        assertTrue(preroll.isFinishing)
    }

    @Test
    fun floatingAdIsNotShownOverBlacklistedActivity() {
        SollavoDataStore.getInstance().clientFeatures.featureAds!!.oguryAdModel!!.blackListActivities =
            arrayOf(TestActivity::class.java)
        click(R.id.loadBtn180)
        looper.idle()
        click(R.id.showBtn)
        assertEquals(1, content.childCount)
    }
}
