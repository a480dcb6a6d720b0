package com.sollavo.core.ui.ads

import android.os.Looper
import com.sollavo.core.clients.SollavoDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Records what an ad reports, one word per callback. */
class RecordingCallback : AdLifecycleCallback, ArrayList<String>() {
    override fun onAdLoaded() { add("loaded") }
    override fun onAdDisplayed() { add("displayed") }
    override fun onAdFailedToLoad(adType: InterstitialAdInterface.AdType, errorCode: Int, errMessage: String?) { add("failed $adType") }
    override fun onAdClicked() { add("clicked") }
    override fun onAdClosed() { add("closed") }
    override fun onAdImpression() { add("impression") }
    override fun onError(errorCode: Int, errMessage: String?) { add("error") }

    /** Lets the SDK's threads and timers run (fake time, up to 200 s) until [event] has come [times] times. */
    fun await(event: String, times: Int) {
        repeat(200) {
            if (count { it == event } >= times) return
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            Thread.sleep(10)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class FacebookInterstitialAdTest {
    private val events = RecordingCallback()
    private val ad = FacebookInterstitialAd(RuntimeEnvironment.getApplication(), events)

    @Test
    fun sdkFailureAndCallbacksReachTheListenerAndCloseAsksAgain() {
        ad.setupWithAdsModel(SollavoDataStore.getInstance().clientFeatures.featureAds!!)
        events.await("failed FACEBOOK", 1)
        ad.load()
        assertTrue(ad.isAdLoading())
        events.await("failed FACEBOOK", 2)
        assertFalse(ad.isAdLoading())
        assertFalse(ad.isAdLoaded())
        assertFalse(ad.showWithRecycler(false, null, null))

        ad.onAdLoaded(null)
        ad.onInterstitialDisplayed(null)
        assertTrue(ad.isAdShowing())
        ad.onLoggingImpression(null)
        ad.onAdClicked(null)
        ad.onInterstitialDismissed(null)
        assertFalse(ad.isAdShowing())
        events.await("failed FACEBOOK", 3)
        assertEquals(listOf("failed FACEBOOK", "failed FACEBOOK", "loaded", "displayed", "impression", "clicked",
            "closed", "failed FACEBOOK"), events)
    }
}
