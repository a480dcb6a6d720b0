package com.sollavo.v2.activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.SollavoDataStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val activity = buildActivity(TestActivity::class.java).setup().get()
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun assertTint(color: Int) = assertEquals(ContextCompat.getColor(activity, color),
        activity.findViewById<View>(R.id.showBtn).backgroundTintList!!.defaultColor)

    @Test
    fun bannerFloatingAdAndPreroll() {
        for ((button, dp) in listOf(R.id.loadBtn180 to 180, R.id.loadBtn216 to 216)) {
            click(button)
            looper.idle()
            assertTint(R.color.green)
            click(R.id.showBtn)
            val box = content.getChildAt(1) as ViewGroup
            assertEquals((dp * activity.resources.displayMetrics.density).toInt(), box.layoutParams.width)
            box.getChildAt(0).performClick()
            assertTint(R.color.accent)
            assertEquals(1, content.childCount)
        }
        val ads = SollavoDataStore.getInstance().clientFeatures.featureAds!!
        ads.oguryAdModel!!.blackListActivities = arrayOf(TestActivity::class.java)
        click(R.id.loadBtn180)
        looper.idle()
        click(R.id.showBtn)
        assertEquals(1, content.childCount)

        click(R.id.activityTest)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(10, intent.getIntExtra("PREROLL_DURATION_KEY", 0))
        val preroll = buildActivity(PrerollImageActivity::class.java, intent).setup().get()
        val image = preroll.findViewById<SimpleDraweeView>(R.id.prerollImage).controller
        assertTrue("$image".contains("72975551.cms"))
        looper.idleFor(9, SECONDS)
        assertFalse(preroll.isFinishing)
        looper.idleFor(1, SECONDS)
        assertTrue(preroll.isFinishing)

        // The banner fetch ends in the SDK's failure (no network); awaited, as a pending one stalls later loads.
        val banner = activity.findViewById<ViewGroup>(R.id.adView).getChildAt(0) as AdView
        assertEquals(ads.bannerUnitId, banner.adUnitId)
        var failed = false
        banner.adListener = object : AdListener() { override fun onAdFailedToLoad(code: Int) { failed = true } }
        repeat(200) { if (!failed) { looper.idleFor(1, SECONDS); Thread.sleep(10) } }
        assertTrue(failed)
    }
}
